/*
 * Handles /eacl/serverinfo by choosing between a developer-list page and an about page from the
 * "action" parameter. Both paths put display values from the injected server configuration into
 * request attributes and return a view name. The developer path also parses a localized XML file
 * from the classpath. The about path adds registration details when the server checker reports the
 * server as registered.
 */
package com.mellavex.eacl.action;

import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.ecore.server.ServerVersion;
import com.mellavex.eweb.action.Action;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.oxm.OxmUtils;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Controller
@RequestMapping("/eacl/serverinfo")
public class ActionServerInfo extends Action {
	
	@Autowired
	private ServerConfiguration serConf;
	
	@Autowired
	private ServerChecker serverChecker;
	
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String action = req.getParameter("action");
				
		// Only the value "developer" selects the developer page; any other value goes to the about
		// page.
		if(StrFunc.compareStr(action, "developer")){
			return getDevelper(req, res);
		}else{
			return getAbout(req,res);
		}
	}

	private String getDevelper(HttpServletRequest req,
			HttpServletResponse res) throws Exception{
		
		req.setAttribute("productlogo",serConf.getProperty("productlogo", String.class, ""));
		// The file name comes from an i18n key, defaulting to developer_zh_CN.xml, so each locale
		// can name its own file.
		String developer = I18N.getString("com.mellavex.eacl.action.actionserverinfo.developerxml", "developer_zh_CN.xml");
		// A copy under /config/overwrite/ takes precedence, and the plain /config/ copy is read
		// only when the overwrite copy is absent.
		InputStream in = getClass().getResourceAsStream("/config/overwrite/" + developer);
		if (in == null) {
			in = getClass().getResourceAsStream("/config/" + developer);
		} 
		
		try {
			Document document = XmlFunc.getDocument(in);
			Element rootElement = XmlFunc.getRootElement(document);
			// Only the root's first child element is mapped into the developer list; get(0) throws
			// if the root has no child elements.
			Element firstChild = (Element)XmlFunc.getChildElements(rootElement).get(0);
			List developers = OxmUtils.readFromXml(firstChild, List.class);
			req.setAttribute("developers",developers);
		} finally {
			// Closing in finally releases the stream whether or not parsing succeeds.
			in.close();
		}
		return "/esmain/main/developer";
		
	}

	private String getAbout(HttpServletRequest req, HttpServletResponse res){
		
		String proversion = ServerVersion.getInstance().getVersionDesc();
		// Registration attributes are set only when a checker is injected and reports
		// registration; otherwise the about page gets no authorizerName, version or dateLimit.
		if(serverChecker!=null && serverChecker.isRegistered()) {
			req.setAttribute("authorizerName", serverChecker.getAuthorizerName());
			req.setAttribute("version",serverChecker.getStandard()+" " +proversion);
			req.setAttribute("dateLimit",StrFunc.formatDateTime(serverChecker.getDateLimit().getTimeInMillis()));
		}
		// These literal paths are the fallback images used when the configuration lacks the
		// property.
		req.setAttribute("productlogo",serConf.getProperty("productlogo", String.class, "emainframe/images/logo-about.png"));
		req.setAttribute("companylogo",serConf.getProperty("companylogo", String.class, "eacl/images/companylogo.png"));

		req.setAttribute("copyright", serConf.getCopyright());
		req.setAttribute("companyname",serConf.getProperty("companyname", String.class, ""));
		req.setAttribute("homepage", serConf.getHomepage()); 
		return "/eacl/about/about";
	}

}
