package com.mellavex.eacl.org.audit;

import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

/**
 * 审核项
 */
public class OrgAuditItem {

	// 合理性审核类型
	public static final String AUDIT_TYPE_REASONABLE = "reasonable";

	// 逻辑审核类型
	public static final String AUDIT_TYPE_LOGIC = "logic";

	// 表达式，表达式的返回类型应该是逻辑型，当表达式为true时，说明通过审核。
	private Expression exp;

	// 描述
	private String desc;

	// guid
	private String guid;

	// 审核类型
	private String type;
	
	// 是否启动审核项
	private boolean enable;
	
	/**
	 * Passing a null guid makes the other constructor generate a random one.
	 */
	public OrgAuditItem(Expression exp, String desc, String type, boolean enable) {
		this(null, exp, desc, type, enable);
	}
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	public OrgAuditItem(String guid, Expression exp, String desc, String type, boolean enable) {
		this.exp = exp;
		this.desc = desc;
		this.type = type;
		// A null guid gets a random one, so every item always has a map key.
		this.guid = guid == null ? UNID.randomID() : guid;
		this.enable = enable;
	}

	/**
	 * 获得表达式
	 */
	public Expression getExp() {
		return exp;
	}

	/**
	 * 设置表达式
	 */
	public void setExp(Expression exp) {
		this.exp = exp;
	}

	/**
	 * 获得描述
	 */
	public String getDesc() {
		// Looks up the key "com.mellavex.org.audit" plus the type, for example
		// "com.mellavex.org.auditlogic", with the stored desc as the default.
		return I18N.getString("com.mellavex.org.audit"+type, desc);
	}

	/**
	 * 设置描述
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getGuid() {
		return guid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
