/*
 * Produces captcha text and its picture in two separate calls, so createImage must be given the
 * same string that getVerifyText returned. The text is drawn from a reduced alphabet with
 * SecureRandom, and the picture is drawn on an RGB image with noise.
 */
package com.mellavex.eacl.login;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 登录验证码：生成验证码文字和对应的图片
 */
public final class VerifyImage {
	/** 会话中保存验证码文字的属性名 */
	public static final String VERIFY_IMAGE_KEY = "eacl_verifyimage_text";

	/** 去掉了容易混淆的0、O、1、I、L */
	private static final String CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

	/**
	 * A single instance serves every call, both for the text and for the drawing.
	 */
	private static final Random RANDOM = new SecureRandom();

	private VerifyImage() {
	}

	/**
	 * len 0 yields an empty string; each character is drawn uniformly from the 31 characters in
	 * CHARS.
	 */
	public static String getVerifyText(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 画出验证码图片：浅色背景、干扰线和噪点，每个字符随机颜色和倾斜。RGB图片，可直接写成JPEG
	 */
	public static BufferedImage createImage(String text) {
		int len = text == null ? 0 : text.length();
		// Width is 20 px per character plus a 16 px margin, with a 60 px minimum: 4 characters
		// give 96 x 32, and 2 characters give 60 x 32.
		int width = Math.max(60, len * 20 + 16), height = 32;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(randomColor(220, 250));
			g.fillRect(0, 0, width, height);
			g.setStroke(new BasicStroke(1f));
			for (int i = 0; i < 6; i++) {
				g.setColor(randomColor(140, 200));
				g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
			}
			// About one noise pixel per 25: a 96 x 32 image gets 122 pixels, set directly on the
			// image rather than through g.
			for (int i = 0; i < width * height / 25; i++) {
				image.setRGB(RANDOM.nextInt(width), RANDOM.nextInt(height), randomColor(100, 220).getRGB());
			}
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
			for (int i = 0; i < len; i++) {
				// Restoring the saved transform stops each character's rotation from adding onto
				// the next one.
				AffineTransform old = g.getTransform();
				int x = 8 + i * 20, y = 24;
				// The tilt is -20 to +20 degrees, turned about a point near the glyph; glyphs are
				// placed 20 px apart starting at x = 8.
				g.rotate(Math.toRadians(RANDOM.nextInt(41) - 20), x + 6, y - 8);
				g.setColor(randomColor(20, 120));
				g.drawString(String.valueOf(text.charAt(i)), x, y);
				g.setTransform(old);
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * Each channel falls in [from, to - 1]. The calls here give a light background (220-249),
	 * mid-tone lines (140-199) and dark text (20-119).
	 */
	private static Color randomColor(int from, int to) {
		int span = to - from;
		return new Color(from + RANDOM.nextInt(span), from + RANDOM.nextInt(span), from + RANDOM.nextInt(span));
	}
}
