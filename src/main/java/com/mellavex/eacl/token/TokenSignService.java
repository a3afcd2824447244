package com.mellavex.eacl.token;

/**
 * 令牌签名服务: a reversible signature binding a token to a url (and, for app tokens, a user).
 */
public interface TokenSignService {
	public String encodeSign(String token, String url);

	public String encodeSign(String token, String url, String userid);

	/**
	 * Returns "token,url" or "token,url,userid"; fails when the sign was not made by this server.
	 */
	public String decodeSign(String sign);
}
