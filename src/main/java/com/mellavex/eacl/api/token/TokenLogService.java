/*
 * Log service extension that adds a factory method for interface-access token logs.
 */
package com.mellavex.eacl.api.token;

import com.mellavex.ecore.log.LogService;

public interface TokenLogService extends LogService{
	
	//创建接口访问的日志
	public TokenLog createTokenLog();
	
}
