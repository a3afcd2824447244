/*
 * Property bean for organization fields that adds a slow-change flag and decides system-field
 * status from a fixed list of names.
 */
package com.mellavex.eacl.org;

import java.util.ArrayList;
import java.util.List;

public class OrgProperty extends PropertyBeanAbs {
	private static final long serialVersionUID = 3567187018694132019L;
	/** 所有系统字段 */
	public static String[] sysFields = new String[] {
			OrgConst.PROP_ORGID, OrgConst.PROP_CAPTION,
			OrgConst.PROP_PARENTID,OrgConst.PROP_ISJC,OrgConst.PROP_ENABLED,OrgConst.PROP_GOVERNOR,
			OrgConst.PROP_TEL,
			OrgConst.PROP_DESCRIPTION, OrgConst.PROP_FROMDATE,
			OrgConst.PROP_TODATE, OrgConst.PROP_CREATEDATE,
			OrgConst.PROP_LOCKED ,OrgConst.PROP_BTYPE};
	
	// 是否为慢变缓字段
	private boolean slowchange = false;

	private static List<String> sysFieldList = null;
	
	@Override
	public boolean isSysfield() {
		// Exact, case-sensitive match of the property name against the list built below.
		return sysFieldList.contains(getName());
	}

	static {
		// Built once when the class loads: the 13 names in sysFields plus upid0 to upid9, which
		// are UPID_PREIX lower-cased with a digit appended, 23 names in all.
		sysFieldList = new ArrayList<String>();
		for (int i = 0; i < sysFields.length; i++) {
			sysFieldList.add(sysFields[i]);
		}
		for (int i = 0; i< 10; i++) {
			sysFieldList.add(OrgConst.UPID_PREIX.toLowerCase() + i);
		}
	}

	public boolean isSlowchange() {
		return slowchange;
	}

	public void setSlowchange(boolean slowchange) {
		this.slowchange = slowchange;
	}

}
