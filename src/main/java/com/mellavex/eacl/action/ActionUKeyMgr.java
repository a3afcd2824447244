/*
 * Manages the current user's UKey under eacl/ukey. toPage renders the key page with the bound key
 * number and two flags. modifyPin records an operation log for a PIN change. binduKey stores a new
 * key number on the login's record. Binding validates the key first, then writes admins through
 * AdminsManager and ordinary users through the user service under a cluster lock. Success and
 * failure each produce a log entry, and a failure is rethrown to the caller.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EperModuleOperationRegistory;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("eacl/ukey")
public class ActionUKeyMgr {

	@Autowired
	private LogService log;
	
	@Autowired
	private UserOrgServiceFactory servicefactory;
	
	@Autowired
	private UkeyService us;
	
	@Autowired
	private AdminsManager am;
	
	@Autowired
	private Cluster cluster;
	
	@RequestMapping
	public String toPage(HttpServletRequest req){
		Login login = WebUtils.getLogin();  
		req.setAttribute("ukeyno", login.getUserInfo().getUkey());
		// Both flags are stored as the strings "true" or "false".
		req.setAttribute("isAdmin",String.valueOf(login.isAdmin()));
		req.setAttribute("canBindUkey",String.valueOf(canBindUkey(login)));
		return "eacl/userset/ukey/ukeypage";
	}
	
	@RequestMapping("/modifypin")
	@ResponseBody
	public void modifyPin(HttpServletRequest req){
		// Nothing is changed here; the method only writes a log entry naming the login id and the
		// serial number from the request.
		long start = System.currentTimeMillis();
		String serialNo = req.getParameter("serialNo");
		Login login = WebUtils.getLogin(req);
		String desc =I18N.getString(
				"com.mellavex.eacl.action.actionukeymgr.editukeydesc"
				, "修改Ukey密码"
				);
		String detail =I18N.getString(
				"com.mellavex.eacl.action.actionukeymgr.editdetail"
				, "用户“{0}”修改ukey代号为“{1}”的密码成功！"
				, I18N.getDefaultLocale()
				, new String[]{login.getId(),serialNo}
				);
		log.create().start(start).end().detail(detail).op(EperModuleOperationRegistory.EperLogOperation.OP_MODIFYUKEYPW).desc(desc).add();
	}
	
	/**
	 * Returns false only when organizations come from a third-party database and the login has
	 * user info; every other case, including null user info, returns true.
	 */
	private boolean canBindUkey(Login login){
		// 机构第三方为true
		boolean isThirdDb = servicefactory.getOrgConfig().isThirdDb();
		if (isThirdDb){
			UserInfo userInfo = login.getUserInfo();
			if (userInfo != null){
				return false;
			}
		}
		return true;
	}
	
	@RequestMapping("/bindukey")
	@ResponseBody
	public void binduKey(HttpServletRequest req) throws Exception{
		long start = System.currentTimeMillis(); 
		Login login = WebUtils.getLogin(req);
		String ukeyNo = req.getParameter("ukeyno");
		// The key number is XSS-checked before it reaches checkUkey or any record.
		SecurityFunc.checkXSSParam(ukeyNo);
		String id = login.getId();
		try {
			// checkUkey runs before any write, so if it throws, no record is modified and the
			// catch logs the failure.
			us.checkUkey(ukeyNo,id);
			String caption;
			String detail;
			if (login.isAdmin()){
				AdminUser au = am.getAdmin(id);
				au.setUkeyNo(ukeyNo);
				au.setLastModityTime(System.currentTimeMillis());
				// The admin change is persisted only by writing the whole admin list back to VFS.
				am.writeToVfs();
				caption =I18N.getString("com.mellavex.eacl.action.actionukeymgr.adminbindukey", "管理员用户“{0}”绑定Ukey",I18N.getDefaultLocale(),new String[]{id});
			}else{
				// The cast assumes a non-admin login's user info is a User.
				User user = (User)login.getUserInfo();
				UserService userService = servicefactory.getUserService();
				user.setUkey(ukeyNo);
				user.setLastmodifytime(Calendar.getInstance());
					
				ResLockManager lockManager =cluster.getResLockManager();
				// 添加字符资源
				String lockdesc = I18N.getString("com.mellavex.eacl.action.actionukeymgr.edituserlockpersonal", "添加用户给机构用户上锁");
				// 上锁资源
				String lockrid = "EACL$16$userorg";
				// The lock is taken under the login id, and the finally block releases it even if
				// modify throws, so a failed edit does not leave the lock held.
				lockManager.lock(lockrid, lockdesc, login.getId()); 
				try{
					userService.modify(user);
				}finally{
					lockManager.unlock(lockrid, login.getId());
				}
				caption =I18N.getString("com.mellavex.eacl.action.actionukeymgr.userbindukey", "用户“{0}”绑定Ukey",I18N.getDefaultLocale(),new String[]{id});
			}
			// The success detail is shared by the admin and user paths.
			detail =I18N.getString("com.mellavex.eacl.action.actionukeymgr.userbindukeysess", "用户“{0}”绑定Ukey成功",I18N.getDefaultLocale(),new String[]{id});
			//用户A绑定Ukey成功
			log.create().info().start(start).end().op(EperModuleOperationRegistory.EperLogOperation.OP_USERBINDUKEY)
					.desc(caption)
					.detail(detail).add();
		} catch (Exception e){
			// The catch covers every step, including the success log. It rebuilds the caption,
			// logs an error with the exception, then rethrows the original exception.
			String caption =I18N.getString("com.mellavex.eacl.action.actionukeymgr.userbindukey", "用户“{0}”绑定Ukey",I18N.getDefaultLocale(),new String[]{id});
			String detail =I18N.getString("com.mellavex.eacl.action.actionukeymgr.userbindukeyfail", "用户“{0}”绑定Ukey失败",I18N.getDefaultLocale(),new String[]{id});
			//用户A绑定Ukey失败
			log.create().error().exception(e)
			.desc(caption)
			.op(EperModuleOperationRegistory.EperLogOperation.OP_USERBINDUKEY)
			.detail(detail)
			.start(start).end().add();
			throw e;
		}
	}
}
