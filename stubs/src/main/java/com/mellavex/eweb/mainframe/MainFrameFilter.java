// Stand-in for the platform's hook through which modules adjust the main-frame page.
package com.mellavex.eweb.mainframe;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** Implemented by Spring beans; the main-frame page asks each of them. */
public interface MainFrameFilter {
	/** True hides the menu entry. */
	boolean filter(JSONObject menuEntry);

	/** Puts extra attributes for the page into the request. */
	void setAttr(HttpServletRequest req);

	/** Adds the paths of extra scripts the page loads. */
	void setExpJs(List<String> jsList);
}
