package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.api.token.TokenLog;
import com.mellavex.eacl.api.token.TokenLogService;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogServiceImpl;

import org.springframework.stereotype.Service;

/**
 * Token log through the platform operation log. Plain LogService injection still gets the
 * platform's @Primary bean.
 */
@Service
public class TokenLogServiceImpl implements TokenLogService {
	private final LogServiceImpl logService;

	public TokenLogServiceImpl(LogServiceImpl logService) {
		this.logService = logService;
	}

	@Override
	public Log create() {
		return logService.create();
	}

	/**
	 * A new entry for the current user and client address.
	 */
	@Override
	public TokenLog createTokenLog() {
		return new TokenLogImpl(logService.create());
	}
}
