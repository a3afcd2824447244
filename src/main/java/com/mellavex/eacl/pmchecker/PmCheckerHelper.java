package com.mellavex.eacl.pmchecker;

import com.mellavex.ecore.resource.ResourceId;

/**
 * 权限检查辅助接口
 * <li>检查该资源是否需要进行辅助检查
 * 
 *
 */
public interface PmCheckerHelper {
	/**
	 * 得到一个辅助检查类型
	 * 
	 * @return
	 */
	public String getModuleType();

	/**
	 * 判断是否需要辅助检查
	 * 
	 * @param resource
	 * @param operation
	 * @return
	 */
	public boolean checkFilter(ResourceId resource, String operation);
}
