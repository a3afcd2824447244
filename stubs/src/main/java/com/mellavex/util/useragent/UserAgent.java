// Stand-in for the platform's user agent: an OS and browser pair with a combined id (UserAgentUtils).
package com.mellavex.util.useragent;

public class UserAgent {
	private final OperatingSystem os;
	private final Browser browser;

	public UserAgent(OperatingSystem os, Browser browser) {
		this.os = os;
		this.browser = browser;
	}

	/** The OS id in the high 16 bits and the browser id in the low ones. */
	public int getId() {
		return new eu.bitwalker.useragentutils.UserAgent(eu.bitwalker.useragentutils.OperatingSystem.valueOf(os.name()),
				eu.bitwalker.useragentutils.Browser.valueOf(browser.name())).getId();
	}
}
