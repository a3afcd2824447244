package com.mellavex.eacl.token;

import com.mellavex.eacl.token.business.TokenState;
import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.ecore.service.Service;

/**
 * 令牌token服务: issues, checks, refreshes and removes tokens.
 */
public interface TokenService extends Service<TokenEntity> {
	/**
	 * State of the token; with needCount one use is spent when it is valid.
	 */
	public TokenState checkTokenValid(String token, boolean needCount);

	/**
	 * True when the token still has uses and time left; nothing is spent.
	 */
	public boolean checkTokenValid(TokenEntity tokenEntity);

	/**
	 * A new app token (type 2) for the third-party appid and its secret.
	 */
	public TokenEntity getTokenBySecretKey(String appid, String appsecret, boolean needSession);

	/**
	 * A new user token (type 1) after checking the user's password.
	 */
	public TokenEntity getTokenByUser(String userid, String pwd, long longTime, long maxTimes, boolean needSession);

	/**
	 * A new user token (type 1) for the current login.
	 */
	public TokenEntity getTokenByLogin(long longTime, long maxTimes, boolean needSession);

	/**
	 * Resets the uses and time window of the token with this refresh token.
	 */
	public TokenEntity refreshToken(String refreshToken);

	public void invalidToken(String token);
}
