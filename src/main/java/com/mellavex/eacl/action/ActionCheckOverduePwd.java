/*
 * Decides right after a login whether the page should warn about the password, and lets the page
 * dismiss that warning. The login step leaves an isLoginOper flag in the session, and the check
 * removes it. Only the first call after a login therefore asks the password manager, while later
 * page refreshes get isCheck false.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.expire.ExpireWarnManager;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.util.StrFunc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 检查用户是否过期，跳转到过期提示页面
 */
@RequestMapping("/eacl/commonjs/checkoldpwd")
@RestController
public class ActionCheckOverduePwd {
	
	@Autowired
	private UserPwdSecurityMgr userpwd;
	
	@Autowired
	private ExpireWarnManager expireWarnManager;
	
	@RequestMapping
	private  String checkPwd(HttpServletRequest req){
		Login lg = WebUtils.getLogin(req);
		HttpSession httpSession = req.getSession();
		boolean isLoginOper = StrFunc.parseBoolean(httpSession.getAttribute("isLoginOper"),false);
		//如果是非登录操作刷新页面（比如：修改模块，刷新页面）不进行后续判断，直接返回
		if(!isLoginOper){
			JSONObject json = new JSONObject();
			json.put("isCheck", false);
			return json.toString();
		}
		//去除标记
		httpSession.removeAttribute("isLoginOper");
		JSONObject json = userpwd.getPwdMessage(lg); 
		boolean isCheck = json.optBoolean("isCheck", false);
		if(isCheck){
			// License warning days are added only when the password check asks the page to show
			// something.
			int licWarnDay = expireWarnManager.getClusterWarnDay();
			json.put("licWarnDay", licWarnDay);
		}
		return json.toString();
	}
	
	/**
	 * 点击单点登录确定之后调用此方法，记录用户点了确定按钮之后，即使密码过期
	 * 在用户停留登录页面用户无法修改密码。
	 * @param req
	 */
	@RequestMapping(params="action=doclose")
	private void doClose(HttpServletRequest req){
		// Stores a fixed isCheck false answer in the session, under the key the page script reads.
		JSONObject json = new JSONObject();
		json.put("isCheck", false);
		//这里的key与js页面获取的key保持一致
		req.getSession().setAttribute("eacl_shouldsetpwd", json.toString());
	}
}
