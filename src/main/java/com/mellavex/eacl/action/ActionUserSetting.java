/*
 * Builds the personal settings icon page from a JSON config and hides entries that the current
 * server setup does not support.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/eacl/userset/usersetting")
@ResourcePath(value = "EACL$9$personal")
public class ActionUserSetting extends ActionIconpageTemplate {
	@Autowired
	private UkeyService ukey;
    @Autowired
    ServerChecker serverEnvChecker;
    
	protected String getConfigPath() {
		return "/config/userset/userset.json";
	}

	protected String getTitle() {
		return I18N.getString(
				"com.mellavex.eacl.action.actionusersetting.title", "个人设置");
	}
	
	/**
	 * Returning true hides an entry. The ukey entry is hidden when ukey use is off, and the weixin
	 * user entry when both the mobile and mobwcht server properties are false. Every other entry
	 * stays.
	 */
	@Override
	protected boolean filter(HttpServletRequest req, JSONObject obj) {
		if(StrFunc.compareStr(obj.optString("id"), "myset_ukey")){
			if(!this.ukey.isUseUkey()){
				return true;
			}
		}
		
		if(StrFunc.compareStr(obj.optString("id"), "myset_weixinuser")){
			if(!StrFunc.str2boolean(this.serverEnvChecker.getProperty("mobile").getValue())
					&& !StrFunc.str2boolean(this.serverEnvChecker.getProperty("mobwcht").getValue())){
				return true;
			}
		}
		return false;
	}
}
