// Stand-in for the platform's unique-id generator.
package com.mellavex.util;

import java.util.UUID;

public final class UNID {
	private UNID() {
	}

	/** 32 hex chars, random (UUID v4 without dashes). */
	public static String randomID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
