// Stand-in for the platform's resource operation and its standard operations.
package com.mellavex.eres;

import com.mellavex.eres.oper.ResOperBean;

public interface ResourceOper {
	ResourceOper VIEW = ResOperBean.VIEW;
	ResourceOper MANAGE = ResOperBean.MANAGE;
	ResourceOper EDIT = new ResOperBean("edit", "修改", OperAreaType.AREA_SELF.getType());
	ResourceOper AUTHORIZE = new ResOperBean("auth", "授权", OperAreaType.AREA_SELF.getType());
	ResourceOper DENYAUTHORIZE = new ResOperBean("denyauth", "禁止授权", OperAreaType.AREA_SELF.getType());

	/** The key stored in a permission's operation. */
	String getOperId();

	String getCaption(boolean useDefaultLocale);

	/** The operation area (OperAreaType) the operation applies to. */
	int getArea();
}
