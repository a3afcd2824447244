/*
 * Shared EACL constants: registration property keys, the permission cache name and the suffix that
 * marks virtual org nodes.
 */
package com.mellavex.eacl.constant;

public class EaclConst {
	/** 注册密钥的属性名 */
	public static String REGISTER_KEY = "anthorkey";
	/** 是否没有注册 */
	public static String SHOWPAY_KEY = "isShowPay";
	//权限缓存的名字
	public static final String PERMISSION_CACHE_NAME = "eacl_pmservice";
	public static final String VIRTUALORG_SUFF = "_vorg";//虚拟节点的后缀
}
