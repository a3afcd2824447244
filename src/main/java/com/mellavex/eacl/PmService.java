package com.mellavex.eacl;

import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecore.repository.PropertySetter;
import com.mellavex.util.exp.Expression;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Storage and lookup of permissions keyed by host (user, role or org), permission id and resource
 * id.
 */
public interface PmService {

	/**
	 * 保存用户权限集
	 * 
	 * @param user
	 *            用户
	 * @param permissions
	 *            要保存的权限集
	 */
	public void savePm(PmHost user, Collection<Permission> permissions);

	/**
	 * 保存用户权限以及用户所属组织权限
	 * @param userid
	 * @param permissions
	 * @param oldUserids 存在不同的工程，oldUserids 有值得时候，表明用户改名
	 */
	public void savePm(String userid, Collection<Permission> permissions, Collection<String> oldUserids);

	/**
	 * 获取指定权限的所有环境集
	 * 
	 * @param pmid
	 *            指定的权限
	 * @return 所有环境
	 */
	public Collection<PmHost> listPmHosts(String pmid);

	/**
	 * Lists every permission with this pmid across all hosts, without the per-host merge of the
	 * overload taking a type.
	 */
	public Collection<Permission> listPms(String pmid);

	/**
	 * 取该模块权限，每一个环境下一种权限只是map中一项
	 * 
	 * @param pmid
	 *            权限ID，如功能权限为pm_function
	 * @return 该模块权限集合
	 */
	public Collection<Permission> listPms(String pmid, int type);

	/**
	 * 判断是否包含管理员角色
	 * 
	 * @param userid
	 *            用户ID
	 * @return 是否包含有管理员角色
	 */
	public boolean containsAdminRole(String userid);

	/**
	 * 清缓存
	 */
	public void removeCache();

	/**
	 * 获得用户权限集。用户权限集包括用户自己的权限和用户所属角色的权限。
	 * 
	 * @param userid
	 *            用户ID
	 * @return 用户权限集
	 */
	public PmCollection getPmSet(String userid);

	/**
	 * 获得指定对象的权限集合
	 * 
	 * @param pmhost
	 *            权限宿主
	 * @return 对象的权限集合
	 */
	public Collection<Permission> getPmSet(PmHost pmhost);

	/**
	 * 获得用户或角色的权限集
	 * 
	 * @param hosts
	 *            用户和角色集合
	 * @return 权限集
	 */
	public PmCollection getOwnPmSet(Collection<PmHost> hosts);

	/**
	 * 获取用户的权限集（不包括角色）
	 * 
	 * @param userid
	 *            用户ID
	 * @return 用户权限集
	 */
	public PmCollection getOwnPmSet(String userid);

	/**
	 * 取所有权限宿主对象
	 * 
	 * @param pmhost
	 *            权限宿主类型
	 * @return 所有权限宿主
	 */
	public Collection<PmHost> listHosts(PmHost pmhost);

	/**
	 * 删除指定宿主的指定资源的一条权限记录
	 * 
	 * @param pmhost
	 *            指定的宿主
	 * @param rsid
	 *            指定的资源ID
	 */
	void deletePmByResouceId(PmHost pmhost, String rsid) throws Exception;

	/**
	 * 修改指定权限状态
	 * 
	 * @param pmid
	 *            权限ID
	 * @param rsid
	 *            资源ID
	 * @param enabled
	 *            是否有效
	 */
	public void updatePm(String pmid, String rsid, boolean enabled);

	/**
	 * 对所有服务的权限做更新
	 * 
	 * @param tn
	 *            权限类型
	 * @param where
	 *            where表达式
	 * @param properties
	 */
	public void updatePm(PropertySetter tn, Expression where, Object... properties);

	/**
	 * 新增权限
	 * 
	 * @param pmhost
	 *            权限宿主
	 * @param permission
	 *            权限
	 */
	public void addPm(PmHost pmhost, Collection<Permission> permission) throws Exception;

	/**
	 * 导出权限
	 * 
	 * @param userid
	 *            权限宿主
	 * @return 权限文件
	 */
	public File exportPm(List<String> userid, File dir) throws Exception;

	/**
	 * Adds or removes permissions in bulk; the cover semantics are decided by the implementation.
	 */
	public void addCoverPms(Collection<Permission> permissions);

	public void removeCoverPms(Collection<Permission> permissions);
}
