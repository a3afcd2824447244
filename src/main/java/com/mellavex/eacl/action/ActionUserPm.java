/*
 * Configures an icon-page controller for user permissions at /eacl/userpm by giving
 * ActionIconpageTemplate its config JSON path, icon page view and localized title.
 */
package com.mellavex.eacl.action;

import com.mellavex.eweb.ResourceForward;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.util.i18n.I18N;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/eacl/userpm")
@ResourcePath("EACL$16$userpermission")
public class ActionUserPm extends ActionIconpageTemplate{
	@ResourceForward
	public String forwardResource(@RequestParam String rid,HttpServletRequest req){
		return listPage(req);
	}
	protected String getConfigPath() {
		return "/config/userpm/userpm.json";
	}
	protected String getIconPage() {
		return "/eacl/userpm";
	}
	protected String getTitle() {
		return I18N.getString("com.mellavex.eacl.action.actionuserpm.title", "用户权限");
	}

}
