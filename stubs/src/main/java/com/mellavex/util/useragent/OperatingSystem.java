// Stand-in for the platform's operating-system enum; each constant hands on to the same-named one of UserAgentUtils.
package com.mellavex.util.useragent;

import eu.bitwalker.useragentutils.Manufacturer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum OperatingSystem {
	WINDOWS, WINDOWS_10, WINDOWS_81, WINDOWS_8, WINDOWS_7, WINDOWS_VISTA, WINDOWS_2000, WINDOWS_XP,
	WINDOWS_10_MOBILE, WINDOWS_PHONE8_1, WINDOWS_PHONE8, WINDOWS_MOBILE7, WINDOWS_MOBILE, WINDOWS_98,
	XBOX_OS, ANDROID, ANDROID8, ANDROID8_TABLET, ANDROID7, ANDROID7_TABLET, ANDROID6, ANDROID6_TABLET,
	ANDROID5, ANDROID5_TABLET, ANDROID4, ANDROID4_TABLET, ANDROID4_WEARABLE, ANDROID3_TABLET, ANDROID2,
	ANDROID2_TABLET, ANDROID1, ANDROID_MOBILE, ANDROID_TABLET, CHROME_OS, WEBOS, PALM, MEEGO, IOS,
	iOS11_IPHONE, iOS10_IPHONE, iOS9_IPHONE, iOS8_4_IPHONE, iOS8_3_IPHONE, iOS8_2_IPHONE,
	iOS8_1_IPHONE, iOS8_IPHONE, iOS7_IPHONE, iOS6_IPHONE, iOS5_IPHONE, iOS4_IPHONE, MAC_OS_X_IPAD,
	iOS11_IPAD, iOS10_IPAD, iOS9_IPAD, iOS8_4_IPAD, iOS8_3_IPAD, iOS8_2_IPAD, iOS8_1_IPAD, iOS8_IPAD,
	iOS7_IPAD, iOS6_IPAD, MAC_OS_X_IPHONE, MAC_OS_X_IPOD, MAC_OS_X, MAC_OS, MAEMO, BADA, GOOGLE_TV,
	TIZEN, TIZEN3, TIZEN3_MOBILE, TIZEN3_TV, TIZEN2, TIZEN2_MOBILE, TIZEN2_TV, TIZEN_MOBILE, KINDLE,
	KINDLE3, KINDLE2, LINUX, UBUNTU, UBUNTU_TOUCH_MOBILE, LINUX_SMART_TV, SYMBIAN, SYMBIAN9, SYMBIAN8,
	SYMBIAN7, SYMBIAN6, SERIES40, SONY_ERICSSON, SUN_OS, PSP, WII, BLACKBERRY, BLACKBERRY7,
	BLACKBERRY6, BLACKBERRY_TABLET, ROKU, PROXY, UNKNOWN_MOBILE, UNKNOWN_TABLET, UNKNOWN;

	private static final Pattern ANDROID_VERSION = Pattern.compile("Android (\\d+)");
	private final eu.bitwalker.useragentutils.OperatingSystem os = eu.bitwalker.useragentutils.OperatingSystem.valueOf(name());

	/**
	 * The library's Android tables end at 8.x and read "Android 14" as "Android 1.x": an Android version the table lacks
	 * becomes ANDROID_MOBILE, or ANDROID_TABLET when the UA does not say "Mobile".
	 */
	public static OperatingSystem parseUserAgentString(String ua) {
		String s = ua == null ? "" : ua;
		OperatingSystem r = valueOf(eu.bitwalker.useragentutils.OperatingSystem.parseUserAgentString(s).name());
		Matcher m = ANDROID_VERSION.matcher(s);
		if (r.getGroup() == ANDROID && m.find() && !r.getName().startsWith("Android " + m.group(1) + "."))
			r = s.contains("Mobile") ? ANDROID_MOBILE : ANDROID_TABLET;
		return r;
	}

	public int getId() {
		return os.getId();
	}

	public String getName() {
		return os.getName();
	}

	/** The family constant; a family's root returns itself. */
	public OperatingSystem getGroup() {
		return valueOf(os.getGroup().name());
	}

	public Manufacturer getManufacturer() {
		return os.getManufacturer();
	}

	public DeviceType getDeviceType() {
		return DeviceType.valueOf(os.getDeviceType().name());
	}

	public boolean isMobileDevice() {
		return getDeviceType() == DeviceType.MOBILE;
	}
}
