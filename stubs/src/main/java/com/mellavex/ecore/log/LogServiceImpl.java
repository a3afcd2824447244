// Stand-in for the platform's operation-log service: records entries through slf4j.
package com.mellavex.ecore.log;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.mellavex.ecore.log.extend.SystemModuleOperationRegistry;
import com.mellavex.ecore.server.WebService;
import com.mellavex.util.i18n.I18N;

@Primary
@Component
public class LogServiceImpl implements LogService {
	private static final Logger oplog = LoggerFactory.getLogger("com.mellavex.ecore.log.operation");
	private final ObjectProvider<WebService> webService;
	private final ObjectProvider<SystemModuleOperationRegistry> registries;

	public LogServiceImpl(ObjectProvider<WebService> webService, ObjectProvider<SystemModuleOperationRegistry> registries) {
		this.webService = webService;
		this.registries = registries;
	}

	@Override
	public Entry create() {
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
		return new Entry(this, user, ip);
	}

	/** True when a module registry filters this operation out of the log. */
	protected boolean isFiltered(Operation op) {
		if (op == null)
			return false;
		for (SystemModuleOperationRegistry r : registries) {
			Set<String> ids = r.getFilterOperIds();
			if (ids != null && ids.contains(op.getOperId()))
				return true;
		}
		return false;
	}

	protected void record(Entry e) {
		if (isFiltered(e.op))
			return;
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(e.user == null ? "-" : e.user).append('@').append(e.ip == null ? "-" : e.ip).append("] ");
		if (e.op != null) {
			if (e.op.getModule() != null)
				sb.append(I18N.getString(e.op.getModule().getCaptionKey(), e.op.getModule().getDefaultCaption())).append(" / ");
			sb.append(I18N.getString(e.op.getCaptionKey(), e.op.getDefaultCaption())).append(" (").append(e.op.getOperId()).append(')');
		}
		if (e.desc != null)
			sb.append(e.op == null ? "" : ": ").append(e.desc);
		if (e.rid != null || e.rname != null)
			sb.append(" resource=").append(e.rid).append(" '").append(e.rname).append('\'');
		sb.append(" time=").append(e.end - e.start).append("ms");
		if (e.detail != null && !e.detail.equals(e.desc))
			sb.append(" detail: ").append(e.detail);
		if (e.error)
			oplog.error(sb.toString(), e.ex);
		else
			oplog.info(sb.toString(), e.ex);
	}

	/** One entry; add() hands it to the service that created it. */
	public static class Entry implements Log {
		private final LogServiceImpl service;
		protected final String user, ip;
		protected boolean error;
		protected long start, end;
		protected Operation op;
		protected String desc, detail, rid, rname;
		protected Throwable ex;

		protected Entry(LogServiceImpl service, String user, String ip) {
			this.service = service;
			this.user = user;
			this.ip = ip;
		}

		/** A new entry for the same service, user and client address. */
		protected Entry(Entry from) {
			this(from.service, from.user, from.ip);
		}

		public Log info() {
			error = false;
			return this;
		}

		public Log error() {
			error = true;
			return this;
		}

		public Log start() {
			return start(System.currentTimeMillis());
		}

		public Log start(long millis) {
			start = millis;
			return this;
		}

		public Log end() {
			return end(System.currentTimeMillis());
		}

		public Log end(long millis) {
			end = millis;
			return this;
		}

		public Log op(Operation op) {
			this.op = op;
			return this;
		}

		public Log desc(String desc) {
			this.desc = desc;
			return this;
		}

		public Log detail(String detail) {
			this.detail = detail;
			return this;
		}

		public Log rid(String resourceId) {
			rid = resourceId;
			return this;
		}

		public Log rname(String resourceName) {
			rname = resourceName;
			return this;
		}

		public Log exception(Throwable e) {
			ex = e;
			return this;
		}

		public void add() {
			if (end == 0)
				end = System.currentTimeMillis();
			if (start == 0)
				start = end;
			service.record(this);
		}
	}
}
