/*
 * Serves the page where a signed-in user changes their password and contact details, and handles
 * that page's asynchronous commands. A request with no cmd, or with cmd "security", goes to
 * resoureForward. It puts the password policy, the preloaded email, phone and head image, display
 * flags and any password-expiry message into request attributes, then forwards to the page.
 * jsexecute dispatches save, cancel, close and upload. savePwd either updates contact details
 * under a cluster resource lock or changes the password and writes an audit entry. uploadImg
 * stores an image in VFS and answers with JSON.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EperModuleOperationRegistory;
import com.mellavex.eacl.login.settings.UserSetService;
import com.mellavex.eacl.login.settings.UserSettings;
import com.mellavex.eacl.user.LoginPwdStateService;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.ecore.util.VfsUtils;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.upload.UploadChecker;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.vfs2.VfsFile2;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/eacl/userset/setpw")
@ResourcePath(value = "EACL$9$security")
public class ActionUserSecurity extends Action_Js {
	@Autowired
	private UserOrgServiceFactory usf;
	@Autowired
	private UserSetService usService;
	@Autowired
	private LogService logService;
	@Autowired
	private Cluster         cluster;
	/**
	 * Supplies the current password policy, which is read afresh on every page render and every
	 * expiry check.
	 */
	@Autowired
	private UserPwdSecurityMgr userpwd;
	@Autowired
	private LoginPwdStateService lgService;

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String cmd = req.getParameter("cmd");
		// Both an empty cmd and "security" (in any case) render the page; any other value goes to
		// the inherited handling, and null is returned, so no forward happens here.
		if (!StrFunc.isNull(cmd)) {
			if (!"security".equalsIgnoreCase(cmd)) {
				super.execute(req, res);
				return null;
			}
		}
		return resoureForward(null, null, null, req, res);
	}
	
	/**
	 * oper, resourceid and parameters are not used; everything comes from the request and the
	 * login.
	 */
	protected String resoureForward(String oper, String resourceid,
			Map<String, Object> parameters, HttpServletRequest req,
			HttpServletResponse res) {
		Login login = WebUtils.getLogin(req);
		UserPwdSecurity userPwdSecurity = userpwd.getCurrentpwd();
		
		req.setAttribute("pwdlength", userPwdSecurity.getPwdlength());
		req.setAttribute("pwdcontent", userPwdSecurity.getPwdcontent());
		req.setAttribute("pwdstrength", userPwdSecurity.getPwdstrength());

		String showUserSet = req.getParameter("showUserSet");
		String showHead = req.getParameter("showHead");
		// Contact fields are preloaded only for a user who belongs to an org when the caller
		// passed no showUserSet, and showUserSet is then forced to "true"; otherwise the caller's
		// value, possibly null, is passed through.
		if (login.getOrg() != null && StrFunc.isNull(showUserSet)) {
			req.setAttribute(
					"firstmail",
					usf.getUserService().query(login.getId(), true)
							.getEmail());
			req.setAttribute("firsttel", usf.getUserService()
					.query(login.getId(), true).getTel());
			req.setAttribute("firstimg",login.getUserSettings().getProperty("headimg") );
			req.setAttribute("showUserSet", "true");
		} else {
			req.setAttribute("showUserSet", showUserSet);
		}
			
		if (login.isAdmin()) {
			req.setAttribute("isAdmin", "1");
		}
		if (!StrFunc.isNull(showHead)) {
			req.setAttribute("showHead", showHead);
		}
		// The boolean result is ignored; only the setpwddesc attribute it may set matters to the
		// page.
		isForwar2Setpwd(WebUtils.getLogin(req), req);
		return this.getInputForward();
	}

	public String getInputForward() {
		return "/eacl/userset/setpw";
	}

	private boolean isForwar2Setpwd(Login lg, HttpServletRequest req) {
		UserPwdSecurity userPwdSecurity = userpwd.getCurrentpwd();
		// 密码过期天数,0表示永不过期
		long pwdexpired = userPwdSecurity.getPwdexpired() * 24L * 60L * 60L * 1000L;
		if (pwdexpired > 0) {
			Calendar lastPw = lg.getUserInfo().getLastpwdmodifytime();
			if (lastPw != null
					&& (System.currentTimeMillis() - lastPw.getTimeInMillis()) > pwdexpired) {
				// The overage is counted in whole days plus one. For example, an expiry of 30 days
				// with a last change 31.5 days ago gives an overage of 1.5 days, which the integer
				// division truncates to 1, and 1 + 1 = 2.
				long day = (System.currentTimeMillis() - lastPw
						.getTimeInMillis() - pwdexpired)
						/ (24 * 60 * 60 * 1000) + 1;
				req.setAttribute(
						"setpwddesc",
								I18N.getString(
										"com.mellavex.eacl.action.actionusersecurity.pwdovertime",
										"当前密码已过期{0}天，请修改！",
										new Object[]{Long.valueOf(day)})
						);
				return true;
			} else {
				// Also reached when no last-change time is recorded, so that case shows no
				// message.
				req.setAttribute("setpwddesc", "");
			}
		}
		return false;
	}

	protected String jsexecute(HttpServletRequest req, ClientResult result)
			throws Exception {
		String cmd = req.getParameter("cmd");
		if ("save".equalsIgnoreCase(cmd)) {
			savePwd(req, result);
		} else if ("cancel".equalsIgnoreCase(cmd)) {
			// Setting a session attribute to null acts as removal under the servlet API, so cancel
			// and close end up with the same session state.
			req.getSession().setAttribute("eacl_shouldsetpwd", null);
		} else if ("close".equalsIgnoreCase(cmd)) {
			req.getSession().removeAttribute("eacl_shouldsetpwd");
		} else if ("upload".equalsIgnoreCase(cmd)) {
			uploadImg(req, result);
		}
		return null;
	}
	
	private void savePwd(HttpServletRequest req, ClientResult result)
			throws Exception {
		long start = System.currentTimeMillis();
		String oldpwd = req.getParameter("oldpwd");
		SecurityFunc.checkXSSParam(oldpwd);
		
		String pwd = req.getParameter("pwd");
		SecurityFunc.checkXSSParam(pwd);

		String tel = req.getParameter("tel");
		SecurityFunc.checkXSSParam(tel);
		String mail = req.getParameter("mail");
		SecurityFunc.checkXSSParam(mail);

		String headImg = req.getParameter("headimg");
		SecurityFunc.checkXSSParam(headImg);
		String showUserSet = req.getParameter("showUserSet");
		SecurityFunc.checkXSSParam(showUserSet);
		
		// showUserSet is required on both paths. index defaults to 0, and only index 0 insists on
		// both passwords being present.
		if(showUserSet==null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusersecurity.showusersetisnull", "是否显示用户设置不能为空！");
		}
		int index = StrFunc.str2int(req.getParameter("index"),0);
		if(index==0){
			if (oldpwd == null) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusersecurity.oldpwdisnull", "旧密码不能为空！");
			}
			if (pwd == null) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusersecurity.pwdisnull", "新密码不能为空！");
			}
		}
		

		Login login = WebUtils.getLogin(req);
		// The failure is audited before throwing; no desc is passed, so loginfo falls back to its
		// default caption.
		if (!login.isLogined()) {
			String caption = I18N.getString(
					"com.mellavex.eacl.action.actionusersecurity.modicodefailnotlogin", "修改密码失败， 当前用户没有登录",
					I18N.getDefaultLocale(), null);
			loginfo(req, start,
					null, null, EperModuleOperationRegistory.EperLogOperation.OP_EDITUSERPW, null, caption);
			throw new RuntimeException4I18N(
					"com.mellavex.eacl.action.actionusersecurity.modicodefailnotlogin",
					"修改密码失败， 当前用户没有登录");
		}
		
		UserInfo userNow = login.getUserInfo();
		//机构用户修改电话邮箱
		if(StrFunc.compareStr(showUserSet, "true")&&index==1){
			
			if (login.getOrg() != null) {
				UserService service = usf.getUserService();
				String userNowId = userNow.getId();
				User user = service.query(userNowId, true);
				user.setEmail(mail);
				user.setTel(tel);
				
				//改密码时，给机构用户上个锁
				ResLockManager lockManager = cluster.getResLockManager();
				String lockdesc = I18N
						.getString(
								"com.mellavex.eacl.action.actionuserstyle.savepswlockpersonal",
								"修改密码给机构用户上锁");
			
				//用户给用户自身原密码产生的数据上锁，所以原文id 是 login.getId()
				lockManager.lock("EACL$16$userorg", lockdesc, login.getId());
				try{
				service.modify(user);
				
				UserSettings userset = new UserSettings(userNowId);
				userset.setProperty("headimg", headImg);
				usService.save(userset);
				}finally{
					lockManager.unlock("EACL$16$userorg", login.getId());
				}
				
				result.getWriter().print("successuserset");
				
			} 
			
			return;
		}
		
		// The cluster sync for users without an org runs before the result is checked, so it
		// happens even when the old password was wrong.
		boolean check = userNow.changePwd(oldpwd, pwd); // 修改密码
	    if(login.getOrg()==null&&cluster.isCluster()){
	    	cluster.syncResource("EACL", "", "changepw0d", null);
        }
		
		// A wrong password is audited and then thrown so the client sees an error. On success the
		// password state is reset to normal, audited, and "success" is printed.
		if (!check) {
			String detail = I18N.getString(
					"com.mellavex.eacl.action.actionusersecurity.passworderror",
					"修改密码失败， 密码错误", I18N.getDefaultLocale(),
					null);
			loginfo(req, start,  null, null, EperModuleOperationRegistory.EperLogOperation.OP_EDITUSERPW, 
					I18N.getString("com.mellavex.eacl.action.actionusersecurity.passwordfail","修改密码失败"), detail);
			throw new RuntimeException4I18N(
					"com.mellavex.eacl.action.actionusersecurity.passworderror","修改密码失败，密码错误。");
		} else {
			String caption = I18N.getString(
					"com.mellavex.eacl.action.actionusersecurity.changepw", "修改密码",
					I18N.getDefaultLocale(), null);
			String detail = I18N
					.getString("com.mellavex.eacl.action.actionusersecurity.sess", "修改密码成功");
			
			lgService.setPwdNormal(login.getId());
			loginfo(req, start,  null, null, EperModuleOperationRegistory.EperLogOperation.OP_EDITUSERPW, caption,
					detail);
			result.getWriter().print("success");
		}
	}
	



	/**
	 * req, userid and userCaption are unused. The start time comes from the caller, so the entry
	 * spans the whole operation, and an empty desc falls back to the change-password caption.
	 */
	private void loginfo(HttpServletRequest req, long curtime, String userid, String userCaption, Operation oper, String desc, String detail) {
		String caption = I18N.getString(
				"com.mellavex.eacl.action.actionusersecurity.changepw", "修改密码",
				I18N.getDefaultLocale(), null);
		logService
			.create()
			.start(curtime)
			.desc(StrFunc.isNull(desc)?caption:desc)
			.op(oper)
			.detail(detail)
			.info()
			.end(System.currentTimeMillis())
			.add();
	}
	private void uploadImg(HttpServletRequest req, ClientResult result) throws Exception {
		Login login = WebUtils.getLogin(req);
		
		HttpServletRequestEx upload = new  HttpServletRequestEx(req); 
		// Every exception in this block, including the empty-selection check, is caught below and
		// returned as a JSON error instead of propagating.
		try {
			FileItem[] fileItems = upload.getFiles();
			if (fileItems == null || fileItems.length == 0) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusersecurity.notchooseimg", "未选择任何图片！");
			}
			FileItem fileItem=fileItems[0];
			UploadChecker uploadChecker = SpringContextHolder.getBean(UploadChecker.class);
			String uploadType = "eacl-userimg";
			// Only the first file is checked and stored, against the image extensions and a count
			// of 1.
			uploadChecker.checkCanUpload(fileItem, uploadType, login.getId(), new String[] {".png", ".jpg", ".jpeg", ".gif"}, null, 1);
			
			String url = "/root/products/userimages/";
			// The random UUID prefix keeps names distinct in the shared folder. For example,
			// "C:\pics\me.png" becomes "<uuid>_me.png".
			String fileName = UUID.randomUUID().toString() + "_" + getBaseFileName(fileItems[0].getName());
			VfsFile2 vfs2 = VfsUtils.getVfsFile(url);
			InputStream in = fileItems[0].getInputStream();
			try {
				vfs2.importStm(in, fileName);
			} finally {
				in.close();
			}
			
			JSONObject obj = new JSONObject();
			obj.put("status", "ok");
			obj.put("url", url + fileName);
			result.getWriter().print(obj.toString());
			
			// Upload bookkeeping is recorded only after the file is stored and the response is
			// written.
			uploadChecker.updateUploadInfo(uploadType, login.getId());
		} catch (Exception e) {
			JSONObject obj = new JSONObject();
			obj.put("status", "error");
			obj.put("msg", SecurityFunc.filter(e.getLocalizedMessage()));
			obj.put("detail", StrFunc.exception2str(e));
			result.getWriter().print(obj.toString());
		} finally {
			// Temporary upload files are removed whether the upload succeeded or failed.
			upload.deleteUploadFiles();
		}
	}

	private static String getBaseFileName(String name) {
		if (name == null) {
			return null;
		}
		// Both separators are checked. For "a/b\c.jpg", '/' is at 1 and '\' at 3, so the result is
		// "c.jpg"; a name with no separator is returned whole.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String baseName = pos >= 0 ? name.substring(pos + 1) : name;
		// Empty, "." and ".." are rejected. Inside uploadImg the resulting exception becomes a
		// JSON error.
		if (baseName.length() == 0 || ".".equals(baseName) || "..".equals(baseName)) {
			throw new IllegalArgumentException(name);
		}
		return baseName;
	}
	
}
