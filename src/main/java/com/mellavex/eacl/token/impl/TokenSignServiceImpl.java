/*
 * Encrypts "token,url" or "token,url,userid" with AES-GCM, and decodeSign reverses it. The 128-bit
 * key is read from eacl/token/sign.key under the work folder, or created there on first start.
 * Every sign starts with a fresh random 12-byte IV, so the same input gives a different sign each
 * time. The GCM tag makes decryption fail on any altered byte.
 */
package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.token.TokenSignService;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * Signs with AES-GCM under a key made once and kept in the work folder, so signs stay valid across
 * restarts and cannot be forged or altered. The sign is URL-safe Base64 of iv + cipher text.
 */
@Service
public class TokenSignServiceImpl implements TokenSignService {
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LEN = 12;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Fixed for the bean's lifetime. If the key file is removed, the next start makes a new key,
	 * and signs made earlier then fail to decode.
	 */
	private final SecretKeySpec key;

	public TokenSignServiceImpl(WorkDir workDir) {
		key = new SecretKeySpec(loadKey(new File(workDir.getWorkDir(), "eacl/token/sign.key")), "AES");
	}

	private byte[] loadKey(File file) {
		try {
			if (file.isFile()) {
				// The file holds standard Base64 of the raw key; trim drops surrounding whitespace
				// such as a trailing newline.
				return Base64.getDecoder().decode(Files.readString(file.toPath()).trim());
			}
			// 16 random bytes give an AES-128 key, saved in the standard Base64 alphabet, unlike
			// the URL-safe one used for signs.
			byte[] k = new byte[16];
			random.nextBytes(k);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(k));
			return k;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String encodeSign(String token, String url) {
		return encrypt(token + "," + url);
	}

	@Override
	public String encodeSign(String token, String url, String userid) {
		return encrypt(token + "," + url + "," + userid);
	}

	@Override
	public String decodeSign(String sign) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(sign);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 12 bytes are the IV, and the rest is cipher text followed by the 16-byte
			// tag. For example, a 40-byte decoded sign holds 12 IV bytes, 12 text bytes and 16 tag
			// bytes.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LEN));
			return new String(cipher.doFinal(data, IV_LEN, data.length - IV_LEN), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.token.impl.tokensignserviceimpl.signinvalid",
					"签名esensign无效，无法解析。");
			return null;
		}
	}

	private String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LEN];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LEN + enc.length];
			System.arraycopy(iv, 0, out, 0, IV_LEN);
			System.arraycopy(enc, 0, out, IV_LEN, enc.length);
			// Unpadded URL-safe output can go into a query string as is, and Base64.getUrlDecoder
			// in decodeSign accepts it without padding.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
