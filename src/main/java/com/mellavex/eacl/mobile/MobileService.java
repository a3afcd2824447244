package com.mellavex.eacl.mobile;

/**
 * Stores mobile device records.
 */
public interface MobileService {

	/**
	 * 保存设备信息
	 * @param entity
	 * @return
	 */
	public MobileEntity add(MobileEntity entity);

}
