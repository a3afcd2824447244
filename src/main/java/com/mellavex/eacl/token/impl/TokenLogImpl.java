/*
 * Wraps a platform log Entry and keeps the interface path and token as extension values. add()
 * appends the values to the detail text as [name=value, ...] before the base class writes the
 * entry, so they must be set before add() is called.
 */
package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.api.token.TokenLog;
import com.mellavex.ecore.log.LogServiceImpl;
import com.mellavex.util.reflect.ExtFieldNameIgnoreCase;

import java.util.Map;

/**
 * A platform log entry that also carries the interface path and token as extension fields; add()
 * writes them after the detail.
 */
public class TokenLogImpl extends LogServiceImpl.Entry implements TokenLog {
	private static final long serialVersionUID = 1L;
	private final ExtFieldNameIgnoreCase ext = new ExtFieldNameIgnoreCase();

	/**
	 * Package-private; TokenLogServiceImpl builds instances from a fresh platform entry.
	 */
	TokenLogImpl(LogServiceImpl.Entry entry) {
		super(entry);
	}

	@Override
	public TokenLog interfacePath(String interfacePath) {
		setExtValue("interfacePath", interfacePath);
		return this;
	}

	@Override
	public TokenLog token(String token) {
		setExtValue("token", token);
		return this;
	}

	@Override
	public void setExtValue(String name, Object value) {
		ext.setExtValue(name, value);
	}

	@Override
	public Map<String, Object> getExtValues() {
		return ext.getExtValues();
	}

	@Override
	public void add() {
		StringBuilder sb = new StringBuilder();
		// Null values are left out. With interfacePath /a and token t1, the detail "call" becomes
		// "call [interfacePath=/a, token=t1]", in the map's iteration order.
		for (Map.Entry<String, Object> e : getExtValues().entrySet()) {
			if (e.getValue() != null) {
				sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		// With no non-null values the detail is left unchanged; a null detail becomes just the
		// bracket part.
		if (sb.length() > 0) {
			detail = (detail == null ? "" : detail + " ") + "[" + sb + "]";
		}
		super.add();
	}
}
