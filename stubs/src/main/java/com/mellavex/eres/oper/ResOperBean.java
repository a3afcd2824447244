// Stand-in for the platform's operation bean.
package com.mellavex.eres.oper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.util.i18n.I18N;

public class ResOperBean implements ResourceOper {
	public static final ResOperBean MANAGE = new ResOperBean("manage", "管理", OperAreaType.AREA_SELF.getType());
	public static final ResOperBean VIEW = new ResOperBean("view", "查看", OperAreaType.AREA_SELF.getType());
	public static final ResOperBean VIEWCHILD = new ResOperBean("viewchild", "查看下级", OperAreaType.AREA_CHILDREN.getType());

	private final String operId;
	@JsonProperty
	private final String caption;
	private final int area;

	public ResOperBean(String operId, String caption, int area) {
		this.operId = operId;
		this.caption = caption;
		this.area = area;
	}

	public String getOperId() {
		return operId;
	}

	public String getCaption(boolean useDefaultLocale) {
		String key = "com.mellavex.eres.oper." + operId;
		return useDefaultLocale ? I18N.getString(key, caption, I18N.getDefaultLocale(), null) : I18N.getString(key, caption);
	}

	public int getArea() {
		return area;
	}
}
