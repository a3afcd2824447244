/*
 * Contract through which each REST module supplies its module id, name, name key and interface
 * URLs.
 */
package com.mellavex.eacl.api.token;

import java.util.List;

/**
 * 用Rest接口方式的模块实现该接口来被初始化相关注册信息
 */
public interface TokenRestInitListener {
	
	public String getMoudleId();
	
	public String getMoudleName();
	
	public String getMoudleNameKey();
	
	public List<InterfaceUrl> listInterfaceUrls();
}
