// Stand-in for the platform's device-type enum; each constant hands on to the same-named one of UserAgentUtils.
package com.mellavex.util.useragent;

public enum DeviceType {
	COMPUTER, MOBILE, TABLET, GAME_CONSOLE, DMR, WEARABLE, UNKNOWN;

	public String getName() {
		return eu.bitwalker.useragentutils.DeviceType.valueOf(name()).getName();
	}
}
