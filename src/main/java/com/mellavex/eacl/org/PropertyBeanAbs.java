/*
 * Abstract field definition that adds display and input settings to PropertyBean: visibility and
 * editability, the code group a code field draws from, leaf-only selection, a display format and
 * input mode, plus expressions for the upper code and the default value. Subclasses say through
 * isSysfield whether the field is a system field.
 */
package com.mellavex.eacl.org;

import com.mellavex.jdbc.orm.PropertyBean;
import com.mellavex.util.exp.Expression;

/**
 * 字段抽象类
 */
public abstract class PropertyBeanAbs extends PropertyBean {
	private static final long serialVersionUID = -2558627445841381264L;
	// 默认显示字段
	private boolean visible = true;
	// 默认可以修改
	private boolean canModify = true;
	// short#code字段所对应的codegroup
	private String codeName;
	// 是否只能选中叶子节点
	private boolean onlyAcceptLeaf;
	// 字段的显示格式
	private String displayformat;
	// 字段的录入方式
	private String inputMode;
	// 上级代码表达式
	private Expression upCode;
	// 默认值表达式
	private Expression defaultValue;
	// 字段说明
	private String description;
	
	private String captionKey;
	
	/**
	 * Fields start visible and editable unless a setter turns them off.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	/**
	 * Defaults to false, so non-leaf nodes can be selected until this is set.
	 */
	public boolean isOnlyAcceptLeaf() {
		return onlyAcceptLeaf;
	}

	public void setOnlyAcceptLeaf(boolean onlyAcceptLeaf) {
		this.onlyAcceptLeaf = onlyAcceptLeaf;
	}

	public String getDisplayformat() {
		return displayformat;
	}

	public void setDisplayformat(String displayformat) {
		this.displayformat = displayformat;
	}

	public String getInputMode() {
		return inputMode;
	}

	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}

	/**
	 * Returns null until setUpCode is called, because the field has no initial value.
	 */
	public Expression getUpCode() {
		return upCode;
	}

	public void setUpCode(Expression upCode) {
		this.upCode = upCode;
	}
	
	/**
	 * 判断是否为系统字段
	 */
	public abstract boolean isSysfield();

	/**
	 * Returns null until a default-value expression is set. Callers must allow for a field with no
	 * default.
	 */
	public Expression getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Expression defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCaptionKey() {
		return captionKey;
	}

	public void setCaptionKey(String captionKey) {
		this.captionKey = captionKey;
	}
	
}
