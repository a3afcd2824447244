package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.api.token.TokenLog;
import com.mellavex.eacl.api.token.TokenLogService;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogServiceImpl;
import com.mellavex.ecore.server.WebService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Token log through the platform operation log. Plain LogService injection still gets the
 * platform's @Primary bean.
 */
@Service
public class TokenLogServiceImpl implements TokenLogService {
	private final LogServiceImpl logService;
	private final ObjectProvider<WebService> webService;

	public TokenLogServiceImpl(LogServiceImpl logService, ObjectProvider<WebService> webService) {
		this.logService = logService;
		this.webService = webService;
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
		String user = null, ip = null;
		try {
			WebService ws = webService.getIfAvailable();
			user = ws == null ? null : ws.getLoginId();
		} catch (RuntimeException e) {
			// no login in this thread
		}
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		if (ra instanceof ServletRequestAttributes) {
			HttpServletRequest req = ((ServletRequestAttributes) ra).getRequest();
			ip = req.getRemoteAddr();
		}
		return new TokenLogImpl(logService, user, ip);
	}
}
