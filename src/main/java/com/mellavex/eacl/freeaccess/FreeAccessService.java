package com.mellavex.eacl.freeaccess;

import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;

/**
 * 
 * @Description: 免登录用户业务类
 *  
 */
public interface FreeAccessService {
	
	/**
	 * 新增免登录用户
	 * @param userId 用户唯一id
	 * @param ips ip 多ip以逗号分隔
	 * @return 实体FreeAccessUserEntity
	 */
	FreeAccessUserEntity addFreeAccessUser(String userId,String ips);
	
	/**
	 * 根据ip获取用户id
	 * @param ip ip
	 * @return 用户id
	 */
	String getUserIdByIp(String ip);
	
	/**
	 * 删除免登录用户
	 * @param id 唯一id
	 */
	void deleteFreeAccessUser(String id);
	
	/**
	 * 根据用户删除免登用户
	 * @param userId 用户编号
	 */
	public void deleteFreeAccessUserByUser(String userId);
	
	/**
	 * 分页查询
	 */
	PageResult<FreeAccessUserEntity> listFreeAccessUsers(PageRequest req);

	/**
	 * 修改免登录用户
	 * @param id 唯一id
	 * @param userId 用户唯一id
	 * @param ips ip 多ip以逗号分隔
	 * @return 实体FreeAccessUserEntity
	 */
	FreeAccessUserEntity updateFreeAccessUsers(String id,String userId,String ips);
}
