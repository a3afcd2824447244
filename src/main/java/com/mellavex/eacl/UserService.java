package com.mellavex.eacl;

import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.QueryList;
import com.mellavex.util.exp.Expression;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * User storage and cache contract; implementations are picked by org type in
 * UserOrgServiceFactory.
 */
public interface UserService {

	/**
	 * 初始化工作。
	 */
	public void init();

	/**
	 * 重置缓存。
	 */
	public void cacheInit();

	/**
	 * 销毁相关对象。
	 */
	public void destroy();

	/**
	 * 获取实体描述。
	 * @return
	 */
	public UserEntityInfoBean getEntityInfo();

	/**
	 * 修复表。
	 * @throws Exception
	 */
	public void repairTable() throws Exception;

	/**
	 * 增加新用户，组织信息被忽略。
	 * @param user
	 */
	public void add(User user);
	/**
	 * Adds one user-to-org link; the link's isprime marks it as the main org.
	 */
	public void addUserOrg(UserOrg userorg);
	
	/**
	 * 删除指定用户和组织的关联关系。
	 * @param userid
	 */
	public void delete(String userid, String orgid);

	public void modify(User user);

	/**
	 * With isFillOrgs the returned user also carries its org links.
	 */
	public User query(String userid, boolean isFillOrgs);

	/**
	 * where 支持root表达式。如：$root.currentUser.userid == 'admin'
	 * 
	 * @see com.mellavex.eacl.UserService#findAll(com.mellavex.ecore.repository.PageRequest,
	 *      com.mellavex.ecore.repository.QueryList,
	 *      com.mellavex.util.exp.Expression, java.lang.Object<br>
	 */
	public PageResult<User> findAll(PageRequest page, QueryList order, Expression where, Object... root);

	/**
	 * currentUser is the actor performing the change, which may differ from userid.
	 */
	public void changePassword(Login currentUser, String userid, String oldpwd, String newpwd) throws Exception;

	/**
	 * 导出用户
	 * @param userid
	 * @param os
	 * @throws Exception
	 */
	public void exportUsers(String userid, OutputStream os) throws Exception;
	/**
	 * Options tune the import; keys are defined by the implementation.
	 */
	public void importUsers(InputStream is, Map<String, Object> options) throws Exception;

	/**
	 * 校验用户密码是否正确。
	 * @param user
	 * @param password 明文
	 * @return
	 */
	public boolean checkPassword(User user, String password);

	/**
	 * 清除所有用户信息
	 */
	void clear();

	/**
	 * 模糊查询用户。
	 * @param caption
	 * @param page
	 * @return
	 */
	public PageResult<User> find(String caption, PageRequest page);

	/**
	 * 查询所有用户信息
	 * @param isFillOrgs
	 * @return
	 */
	public PageResult<User> find(boolean isFillOrgs, PageRequest page);
	
	public PageResult<User> findAll(PageRequest page);

	/**
	 * 查询用户所有关联的组织。
	 * @param userid
	 * @param isPrime 是否为主关联。
	 * @return
	 */
	public Map<String, String> getOrgs(String userid, boolean isPrime);

	/**
	 * Looks up the user bound to a ukey number.
	 */
	public User getUserByUkeyNo(String ukeyno);

	//  *************************************************** APIs of cache  ********************************************************

	/**
	 * 清缓存
	 */
	public void cleanCache();

	/**
	 * Drops cached data for one user only, unlike cleanCache.
	 */
	public void cleanCacheByUserid(String userid);

}
