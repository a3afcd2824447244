// Stand-in for the platform's browser version.
package com.mellavex.util.useragent;

public class Version {
	private final String version, majorVersion;

	Version(String version, String majorVersion) {
		this.version = version;
		this.majorVersion = majorVersion;
	}

	public String getVersion() {
		return version;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String toString() {
		return version;
	}
}
