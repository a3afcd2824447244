package com.mellavex.eacl;

import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.jdbc.orm.EntityInfoBean;

/** Switches the program to third-party org and user tables on the second database, and back, as the org-config page does. */
public final class ThirdDb {
	private ThirdDb() {
	}

	/** Org table (orgid, caption, parentId) and user table (userid, caption, orgid and the extra user properties). */
	public static void switchTo(UserOrgServiceFactory f, String ds, String orgTable, String userTable, String... userProps) throws Exception {
		OrgEntityInfoBean org = new OrgEntityInfoBean();
		org.setTable(orgTable);
		for (String p : new String[] { "orgid", "caption", "parentId" })
			prop(org, new OrgProperty(), p);
		org.getProperty("orgid").setPrimaryKey(true);
		org.setPrimaryKey("orgid");
		org.setTreeProperty("--", "orgid", "parentId");
		UserEntityInfoBean user = new UserEntityInfoBean();
		user.setTable(userTable);
		for (String p : new String[] { "userid", "caption", "orgid" })
			prop(user, new UserProperty(), p);
		for (String p : userProps)
			prop(user, new UserProperty(), p);
		user.getProperty("userid").setPrimaryKey(true);
		user.setPrimaryKey("userid");
		f.getOrgConfig().setDsname(ds);
		f.getOrgConfig().useThirdDbImpl(org, user);
	}

	/** Back to the config saved before the switch: saved and released, then the base config reloaded. */
	public static void switchBack(BaseConfig baseConfig) throws Exception {
		OrgConfig old = new OrgConfig();
		old.load(VfsHelper.loadBakConfigFile());
		old.setSlowchange(false);
		old.saveConfig();
		old.release();
		baseConfig.reInit();
	}

	private static void prop(EntityInfoBean e, PropertyBeanAbs p, String name) {
		p.setName(name);
		p.setFieldName(name.toUpperCase() + "_");
		p.setType('C');
		p.setLength(100);
		p.setNullable(true);
		e.addProperty(p);
	}
}
