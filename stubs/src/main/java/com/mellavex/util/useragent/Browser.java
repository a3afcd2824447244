// Stand-in for the platform's browser enum; each constant hands on to the same-named one of UserAgentUtils.
package com.mellavex.util.useragent;

import eu.bitwalker.useragentutils.BrowserType;
import eu.bitwalker.useragentutils.Manufacturer;
import eu.bitwalker.useragentutils.RenderingEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Browser {
	OUTLOOK, OUTLOOK2007, OUTLOOK2013, OUTLOOK2010, IE, OUTLOOK_EXPRESS7, IEMOBILE11, IEMOBILE10,
	IEMOBILE9, IEMOBILE7, IEMOBILE6, IE_XBOX, IE11, IE10, IE9, IE8, IE7, IE6, IE5_5, IE5, EDGE,
	EDGE_MOBILE, EDGE_MOBILE15, EDGE_MOBILE14, EDGE_MOBILE13, EDGE_MOBILE12, EDGE16, EDGE15, EDGE14,
	EDGE13, EDGE12, CHROME, CHROME_MOBILE, CHROME65, CHROME64, CHROME63, CHROME62, CHROME61, CHROME60,
	CHROME59, CHROME58, CHROME57, CHROME56, CHROME55, CHROME54, CHROME53, CHROME52, CHROME51, CHROME50,
	CHROME49, CHROME48, CHROME47, CHROME46, CHROME45, CHROME44, CHROME43, CHROME42, CHROME41, CHROME40,
	CHROME39, CHROME38, CHROME37, CHROME36, CHROME35, CHROME34, CHROME33, CHROME32, CHROME31, CHROME30,
	CHROME29, CHROME28, CHROME27, CHROME26, CHROME25, CHROME24, CHROME23, CHROME22, CHROME21, CHROME20,
	CHROME19, CHROME18, CHROME17, CHROME16, CHROME15, CHROME14, CHROME13, CHROME12, CHROME11, CHROME10,
	CHROME9, CHROME8, OMNIWEB, FIREFOX, FIREFOX3MOBILE, FIREFOX_MOBILE, FIREFOX_MOBILE23,
	FIREFOX_MOBILE_IOS, FIREFOX59, FIREFOX58, FIREFOX57, FIREFOX56, FIREFOX55, FIREFOX54, FIREFOX53,
	FIREFOX52, FIREFOX51, FIREFOX50, FIREFOX49, FIREFOX48, FIREFOX47, FIREFOX46, FIREFOX45, FIREFOX44,
	FIREFOX43, FIREFOX42, FIREFOX41, FIREFOX40, FIREFOX39, FIREFOX38, FIREFOX37, FIREFOX36, FIREFOX35,
	FIREFOX34, FIREFOX33, FIREFOX32, FIREFOX31, FIREFOX30, FIREFOX29, FIREFOX28, FIREFOX27, FIREFOX26,
	FIREFOX25, FIREFOX24, FIREFOX23, FIREFOX22, FIREFOX21, FIREFOX20, FIREFOX19, FIREFOX18, FIREFOX17,
	FIREFOX16, FIREFOX15, FIREFOX14, FIREFOX13, FIREFOX12, FIREFOX11, FIREFOX10, FIREFOX9, FIREFOX8,
	FIREFOX7, FIREFOX6, FIREFOX5, FIREFOX4, FIREFOX3, FIREFOX2, FIREFOX1_5, SAFARI, BLACKBERRY10,
	MOBILE_SAFARI, SILK, SAFARI11, SAFARI10, SAFARI9, SAFARI8, SAFARI7, SAFARI6, SAFARI5, SAFARI4,
	COAST, COAST1, OPERA, OPERA_MOBILE, OPERA_MINI, OPERA51, OPERA50, OPERA49, OPERA48, OPERA47,
	OPERA46, OPERA45, OPERA44, OPERA43, OPERA42, OPERA34, OPERA33, OPERA32, OPERA31, OPERA30, OPERA29,
	OPERA28, OPERA27, OPERA26, OPERA25, OPERA24, OPERA23, OPERA20, OPERA19, OPERA18, OPERA17, OPERA16,
	OPERA15, OPERA12, OPERA11, OPERA10, OPERA9, KONQUEROR, DOLFIN2, APPLE_WEB_KIT, APPLE_ITUNES,
	APPLE_APPSTORE, ADOBE_AIR, LOTUS_NOTES, CAMINO, CAMINO2, FLOCK, THUNDERBIRD, THUNDERBIRD12,
	THUNDERBIRD11, THUNDERBIRD10, THUNDERBIRD8, THUNDERBIRD7, THUNDERBIRD6, THUNDERBIRD3, THUNDERBIRD2,
	VIVALDI, SEAMONKEY, BOT, BOT_MOBILE, MOZILLA, CFNETWORK, EUDORA, POCOMAIL, THEBAT, NETFRONT,
	EVOLUTION, LYNX, DOWNLOAD, UNKNOWN, APPLE_MAIL;

	private static final Pattern NAME_NUMBER = Pattern.compile(" (\\d+)$");
	private final eu.bitwalker.useragentutils.Browser b = eu.bitwalker.useragentutils.Browser.valueOf(name());

	/**
	 * The library's tables end in 2018 and match version children by prefix ("Chrome/13" in "Chrome/131"), so a child
	 * whose number is not the UA's major version gives way to its family (CHROME); the version itself comes from getVersion.
	 */
	public static Browser parseUserAgentString(String ua) {
		String s = ua == null ? "" : ua;
		eu.bitwalker.useragentutils.Browser r = eu.bitwalker.useragentutils.Browser.parseUserAgentString(s);
		eu.bitwalker.useragentutils.Version v = r.getVersion(s);
		Matcher m = NAME_NUMBER.matcher(r.getName());
		if (r.getGroup() != r && v != null && m.find() && !m.group(1).equals(v.getMajorVersion()))
			r = r.getGroup();
		return valueOf(r.name());
	}

	public int getId() {
		return b.getId();
	}

	public String getName() {
		return b.getName();
	}

	/** The family constant; a family's root returns itself. */
	public Browser getGroup() {
		return valueOf(b.getGroup().name());
	}

	public BrowserType getBrowserType() {
		return b.getBrowserType();
	}

	public Manufacturer getManufacturer() {
		return b.getManufacturer();
	}

	public RenderingEngine getRenderingEngine() {
		return b.getRenderingEngine();
	}

	/** The version this browser shows in ua, or null when ua carries none. */
	public Version getVersion(String ua) {
		eu.bitwalker.useragentutils.Version v = ua == null ? null : b.getVersion(ua);
		return v == null ? null : new Version(v.getVersion(), v.getMajorVersion());
	}
}
