// Stand-in for the platform's MAC address lookup.
package com.mellavex.util;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class MacAddress {
	private MacAddress() {
	}

	/** The hardware addresses ("00-1A-2B-...") of the non-loopback interfaces, comma-separated ("" when none). */
	public static Object getMacAddresses() {
		List<String> r = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b & 0xff));
				if (!r.contains(sb.toString()))
					r.add(sb.toString());
			}
		} catch (java.net.SocketException e) {
			// no interface information: no addresses
		}
		return String.join(",", r);
	}
}
