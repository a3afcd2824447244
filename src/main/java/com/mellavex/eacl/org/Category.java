/*
 * Mutable description of one category rule kept in the base config: an enabled flag, a category
 * expression, a field, a code group and a codes string. Only the guid has no setter. It is fixed
 * at construction and is the key BaseConfig stores the category under.
 */
package com.mellavex.eacl.org;

import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;

public class Category {
	private boolean enabled;

	private Expression categoryExp;

	private String categoryField;

	private String codegroup;

	private String codes;

	private String guid;

	/**
	 * Passes a null guid, so the other constructor generates a random one with UNID.randomID.
	 */
	public Category(boolean enabled, Expression categoryExp, String categoryField, String codegroup,
			String codes) {
		this(enabled, categoryExp, categoryField, codegroup, codes, null);
	}
	
	public Category(boolean enabled, Expression categoryExp, String categoryField, String codegroup,
			String codes,String guid) {
		this.enabled = enabled;
		this.categoryExp = categoryExp;
		this.categoryField = categoryField;
		this.codegroup = codegroup;
		this.codes = codes;
		// A non-null guid is kept as given, which lets a caller rebuild a category under an
		// existing key.
		this.guid = guid != null ? guid : UNID.randomID();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public Expression getCategoryExp() {
		return categoryExp;
	}

	public String getCategoryField() {
		return categoryField;
	}

	public String getCodegroup() {
		return codegroup;
	}

	public String getCodes() {
		return codes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setCategoryExp(Expression categoryExp) {
		this.categoryExp = categoryExp;
	}

	public void setCategoryField(String categoryField) {
		this.categoryField = categoryField;
	}

	public void setCodegroup(String codegroup) {
		this.codegroup = codegroup;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getGuid() {
		return guid;
	}

}
