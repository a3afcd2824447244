/*
 * Generates a four-character image captcha, keeps its text in the session and checks a submitted
 * answer against it.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.login.VerifyImage;
import com.mellavex.util.StrFunc;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Descr:验证码图片生成
 */
@Controller
@RequestMapping(value = "/eacl/verifycode")
public class ActionVerifyImage {

	@RequestMapping
	@ResponseBody
	public String getVerifyImage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Caching is disabled so that every request produces and stores a new code.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma","no-cache");
		res.setDateHeader("Expires", 0);

		// 创建验证码
		String text = VerifyImage.getVerifyText(4);


		// 保存验证码到session中
		req.getSession(true).setAttribute(VerifyImage.VERIFY_IMAGE_KEY, text);


		// The session already holds this text, replacing any earlier code before the image is
		// drawn.
		BufferedImage image = VerifyImage.createImage(text);
		res.setContentType("image/jpg");
		OutputStream out = res.getOutputStream();
		ImageIO.write(image, "JPEG", out);
		
		// The JPEG is written directly to the response stream, and null is returned.
		return null;
	}
	
	/**
	 * Compares the imgtext parameter with the session code, ignoring case, and answers suc or
	 * fail; the session code stays in place after either result.
	 */
	@RequestMapping(params = "action=verifyImage")
	@ResponseBody
	private String verifyImage(HttpServletRequest req, HttpServletResponse res) {
		String imagetext = req.getParameter("imgtext");
		String text = (String)req.getSession(true).getAttribute(VerifyImage.VERIFY_IMAGE_KEY);
		if (StrFunc.compareStrIgnoreCase(imagetext, text)) {
			return "suc";
		} else {
			return "fail";
		}
	}	
}
