// Stand-in for the platform's "object with extension fields" contract.
package com.mellavex.util.reflect;

import java.util.Map;

public interface ExtProperties {
	void setExtValue(String name, Object value);

	Map<String, Object> getExtValues();
}
