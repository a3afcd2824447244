/*
 * Four licence states, covering neither, either or both third-party tables over their limits, each
 * with an I18N key and a default description.
 */
package com.mellavex.eacl.tablecfg;

import com.mellavex.util.i18n.I18N;

/**
 * 第三方机构、用户表的状态：行数是否超过了授权的限制。
 */
public enum TableState {
	STATE_NORMAL("com.mellavex.eacl.tablecfg.tablestate.normal", "正常"),
	STATE_ORG_OVER("com.mellavex.eacl.tablecfg.tablestate.orgover", "第三方机构表的记录数超过了授权的机构数"),
	STATE_USER_OVER("com.mellavex.eacl.tablecfg.tablestate.userover", "第三方用户表的记录数超过了授权的用户数"),
	STATE_USERANDORG_OVER("com.mellavex.eacl.tablecfg.tablestate.userandorgover", "第三方机构表和用户表的记录数都超过了授权数");

	private final String descKey;

	private final String defaultDesc;

	private TableState(String descKey, String defaultDesc) {
		this.descKey = descKey;
		this.defaultDesc = defaultDesc;
	}

	public String getDescKey() {
		return descKey;
	}

	/**
	 * Resolves in the current language, passing defaultDesc to I18N along with the key.
	 */
	public String getDesc() {
		return I18N.getString(descKey, defaultDesc);
	}
}
