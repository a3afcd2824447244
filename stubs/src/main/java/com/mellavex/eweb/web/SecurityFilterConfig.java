// Stand-in for the platform's security settings for filter error replies.
package com.mellavex.eweb.web;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecurityFilterConfig {
	@Value("${eweb.security.include-stacktrace:false}")
	private boolean includeStacktrace;

	/** Whether error replies to AJAX requests may carry the stack trace (property eweb.security.include-stacktrace). */
	public boolean isIncludeStacktrace() {
		return includeStacktrace;
	}
}
