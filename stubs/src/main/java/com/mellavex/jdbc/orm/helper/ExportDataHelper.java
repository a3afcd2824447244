// Stand-in for the platform's CSV export filter.
package com.mellavex.jdbc.orm.helper;

import com.mellavex.util.exp.Expression;

public class ExportDataHelper {
	private Expression exp;
	private Object[] params;

	/** Only rows matching the condition are exported. */
	public void setExp(Expression exp) {
		this.exp = exp;
	}

	public Expression getExp() {
		return exp;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public Object[] getParams() {
		return params;
	}
}
