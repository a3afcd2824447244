package com.mellavex.eacl.action;

import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.qrcode.GenerateQRCode;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.File;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/eacl/genqrcode")
public class ActionGenQRCode extends Action_Js{

	@Autowired
	private ServerConfiguration config;
	
	protected String jsexecute(HttpServletRequest req, ClientResult result) throws Exception {
		String content = req.getParameter("content");
		
		// 给二维码添加安全性验证
		content = SecurityFunc.checkXSSParam(content);
		// String.replace swaps every occurrence of the host text in content, not only the one
		// after the scheme.
		if (content.startsWith("http://127.0.0.1") || content.startsWith("https://127.0.0.1")) {
			content = content.replace("127.0.0.1", SecurityFunc.getAddress());
		} else if (content.startsWith("http://localhost") || content.startsWith("https://localhost")) {
			content = content.replace("localhost", SecurityFunc.getAddress());
		}
		
		// 会话扫码登录地址
		String qrcode = config.getString("qrcode", "");
		qrcode = SecurityFunc.checkXSSParam(qrcode);
		if (!StrFunc.isNull(qrcode)) {
			content = qrcode;
		}
		
		//放入logo
		URL logo = this.getClass().getResource("/config/overwrite/logo.png");
		File logofile = null;
		if(logo != null) {
			logofile = new File(logo.getFile());
		}
		GenerateQRCode.generate(result.getOutputStream(), content,  logofile, 200, 200);
		return null;
	}
}
