/*
 * Extends the condition with the values to write, kept in the same params map.
 */
package com.mellavex.eacl.permission;

import com.mellavex.util.ExceptionHandler;

/**
 * 权限的更新参数<br/>
 * 注:所有的更新属性放到该类中
 */
public class PmUpdateProperty extends PmUpdateCondition {


	private static final long serialVersionUID = -7418940317123725667L;

	public PmUpdateProperty(PmHost host) {
		super(host);
	}

	/**
	 * 设置权限需要更新的属性<br/>
	 * 注意：只能是数据库属性
	 */
	public Object setContext(String name, Object obj) {
		// Only unknown names are refused here, so pmCondition and pmProperty may be set; the value
		// goes straight into params, and the previous value for that name is returned.
		if (PmProperty.getPmProperty(name) == null)
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.permission.pmupdaterproperty.canotaddname", "权限更新值不能是非数据库字段！");
		return params.put(name, obj);
	}

	/**
	 * 添加更新的权限条件量
	 * @param pmCondition
	 */
	public void addPmCondition(String pmCondition) {
		params.put(PmProperty.PROP_PMCONDITION.getProp(), pmCondition);
	}

	/**
	 * 添加更新的可计算属性
	 * @param pmProperty
	 */
	public void addPmProperty(String pmProperty) {
		params.put(PmProperty.PROP_PMPROPERTY.getProp(), pmProperty);
	}
}
