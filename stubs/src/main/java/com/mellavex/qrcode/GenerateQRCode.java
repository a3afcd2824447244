// Stand-in for the platform's QR-code image writer (zxing).
package com.mellavex.qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class GenerateQRCode {
	/** Writes content as a width x height PNG QR code; a logo file, when given and present, is drawn in the centre. */
	public static void generate(OutputStream out, String content, File logo, int width, int height) throws WriterException, IOException {
		BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H));
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.drawImage(MatrixToImageWriter.toBufferedImage(m), 0, 0, null);
			BufferedImage li = logo != null && logo.isFile() ? ImageIO.read(logo) : null;
			if (li != null) {
				// a fifth of the code's size: high error correction keeps it readable
				int w = width / 5, h = height / 5, x = (width - w) / 2, y = (height - h) / 2;
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setColor(Color.WHITE);
				g.fillRect(x - 2, y - 2, w + 4, h + 4);
				g.drawImage(li, x, y, w, h, null);
			}
		} finally {
			g.dispose();
		}
		ImageIO.write(img, "png", out);
	}
}
