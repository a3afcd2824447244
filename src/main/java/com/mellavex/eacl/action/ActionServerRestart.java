/*
 * Exposes /eacl/setupserver to trigger a soft server restart and answers with a RestResultInfo. A
 * permission check applies only once the environment is ready. A restart is requested only when
 * none is already in progress; otherwise the response still reports success with an explanatory
 * message.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.ecore.server.ServerEnvironment;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.eweb.web.EServerRestartService;
import com.mellavex.util.i18n.I18N;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  服务器软重启Aciton
 */
@RequestMapping("/eacl/setupserver")
@Controller
public class ActionServerRestart {

	@Autowired
	EServerRestartService appCtx;
	
	@Autowired
	private ServerEnvironment env;
	
	@RequestMapping("")
	@ResponseBody
	public RestResultInfo<String> restart() {
		RestResultInfo<String> obj = new RestResultInfo<String>();
		
		// 环境已ready，判断是否有权限。
		if(env.isReady()) {
			Login login = WebUtils.getLogin();
			// Only an admin login without an organization passes; a refusal is reported as status
			// 500 in the response body, not as an exception.
			if (!login.isAdmin() || login.getOrg()!=null){
				obj.setStatus(500);
				obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionserverrestart.nopm", "当前登录用户无权限进行软重启功能"));
				return obj;
			}
		}
		
		obj.setOk();
		// Repeated calls during a pending restart do not call restart again; they only report that
		// a restart is already running.
		if (WebUtils.isRestarting()) {
			obj.setData(I18N.getString("com.mellavex.eacl.action.actionserverrestart.restarted", "服务器已正在重启"));
		} else {
			appCtx.restart();
			obj.setData(I18N.getString("com.mellavex.eacl.action.actionserverrestart.restarting", "服务器正在重启"));
		}
		return obj;
	}
}
