package com.mellavex.eacl;

import com.mellavex.ecore.dim.IDimensionRef;
import com.mellavex.ecore.resource.ResourceId;

import java.util.List;

/**
 * Data-level scope of a user; getDim, getDimItems index from 0 up to getDimCount() minus one.
 */
public interface DataPermission {

	/**
	 * 有效维度的个数
	 * @return
	 */
	public int getDimCount();
	
	/**
	 * 有效维度的id
	 * @param i
	 * @return
	 */
	public String getDim(int i);
	
	/**
	 * 有效维度的维码
	 * @param i
	 * @return
	 */
	public String[] getDimItems(int i);
	
	/**
	 * 放回可以通用的sql片段
	 * @return
	 */
	public String getFilter();
	
	/**
	 * 获取当前登录用户和机构下构件的最大权限
	 * @return  	0  未分配权限，或分配权限为0 
		> 0    授权的最大权限（用于取消隐藏创建新权限）
	 */
	public int getDataLevelMaxLevel();

	/**
	 * 获取所有corpids的权限合集
	 * @return
	 */
	public List<ResourceId> getDataLevelItemResIds();

	/**
	 * 根据给定的维度获取所有对应的有效的维度，如果和权限配置的维度不一致，能否将corpids权限转换成层级唯一的corp权限
	 * @return
	 */
	public List<ResourceId> getDataLevelItemResIdsByDim(IDimensionRef dim);
	
}
