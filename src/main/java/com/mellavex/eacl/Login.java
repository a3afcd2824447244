package com.mellavex.eacl;

import com.mellavex.eacl.agent.UserAgentInfo;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.eacl.login.settings.UserSettings;
import com.mellavex.eacl.permission.ExtendPmChecker;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.util.exp.ExpressionAccessable;

/**
 * 登录信息接口
 * 
 */
public interface Login extends LoginId, ExpressionAccessable{
	
	/**
	 * 由后台服务完成登录校验。输入的账号和密码都不允许为空值。(该方法支持USBKEY登录)
	 * @param user
	 * @param pass
	 * @return 只有当状态为登录成功时才允许登录
	 */
	public LoginState loginServer(String user, String pass);
	
	/**
	 * 使用USBKEY进行登录校验。
	 * 参考{@link #loginServer(String, String) } 方法
	 * @param ukey
	 * @param pass
	 * @return
	 */
	public LoginState loginServerByUkey(String ukey, String pass);

	/**
	 * 直接完成登录，不做登录校验
	 * @return
	 */
	public LoginState loginWithOutPwd(String orgId);

	/**
	 * Account and organization of the session; callers should use them only after a successful
	 * login state.
	 */
	public UserInfo getUserInfo();
	
	public Org getOrg();
	
	/**
	 * 注销用户
	 * @param status  当status > 0  的时候做会话找回
	 */
	public void loginOut(int status);
	
	
	/**
	 * 检查用户是否已经登录，如果没有登录会抛一个登录超时异常
	 */
	public void checkLogined();
	
	public UserSettings getUserSettings();
	
	
	public UserAgentInfo getUserAgent();
	
	/**
	 * 是否是用户创建的登录session，是则返回true;否则返回false
	 * 
	 * @return
	 */
	public boolean isCreateByUser();
	
	
	
	/**
	 * Resource permission checker for this login; getDataLevelPmChecker gives the separate
	 * data-level one.
	 */
	public PmChecker getPmChecker();

	public DataLevelPmChecker getDataLevelPmChecker();
	
	
	/**
	 * 获取扩展的权限校验工具
	 * @param name  获取属性值时，会拼接以.show .edit的权限码，判断是否有权限，
	 * 因此在初始化权限时需要考虑 XXX.key、XXX.show、XXX.edit
	 * @param pmcheckerClass实现类
	 * @return
	 */
	public <T> T getExtendPmChecker(String name, Class<? extends ExtendPmChecker> pmcheckerClass);
	
	/**
	 * 是否是UKEY登录
	 */
	public boolean isUKeyLogin();
}
