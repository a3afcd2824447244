// Stand-in for the platform's main frame (/welcome.do, where login lands, and its start page /index.html): the module's function resources as a menu.
package com.mellavex.eweb.mainframe;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eweb.actionsmgr.ActionMapping;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ActionMainFrame {
	@Autowired
	private ResourceTree resourceTree;
	@Autowired(required = false)
	private List<MainFrameFilter> filters = Collections.emptyList();

	/**
	 * The menu: one {resid, caption, link} entry per function resource that no MainFrameFilter hides; then each filter
	 * puts its attributes into the request and adds its scripts.
	 */
	@RequestMapping({ "/welcome", "/index.html" })
	public String show(HttpServletRequest req) {
		List<JSONObject> menu = new ArrayList<>();
		for (ResourceId r : resourceTree.listFunctionResources()) {
			JSONObject item = new JSONObject().put("resid", r.getId()).put("caption", r.getCaption()).put("link",
					StrFunc.null2blank(ActionMapping.getInstance().getActionURL(r.getId())));
			if (filters.stream().noneMatch(f -> f.filter(item)))
				menu.add(item);
		}
		List<String> js = new ArrayList<>();
		for (MainFrameFilter f : filters) {
			f.setAttr(req);
			f.setExpJs(js);
		}
		req.setAttribute("menu", menu);
		req.setAttribute("jsList", js);
		return "esmain/main/mainframe";
	}
}
