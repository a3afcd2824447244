/*
 * Shared constants for the organization module. They cover config file paths, org-table property
 * names, lock and enabled status flags, XML tag and attribute names read and written by
 * BaseConfig, further attribute names, import options, request action names, and two
 * header-to-property tables. The class holds only static members, and its private constructor
 * stops instantiation.
 */
package com.mellavex.eacl.org;

/**
 * 系统常量
 */
public final class OrgConst {
	private OrgConst() { // 避免实例化

	}

	/**
	 * These getters return fixed paths starting with /config, while ORG_THIRDDB_MAPPING and
	 * USER_THIRDDB_MAPPING below start with root/config.
	 */
	public static String getOrgTreeMapping() {
		return "/config/org/org-tree-mapping.xml";
	}
	
	public static String getOrgSctreeMapping() {
		return "/config/org/org-sctree-mapping.xml";
	}

	public static String getUserMapping() {
        return "/config/org/user-mapping.xml";
    }
    
	public static final int LOCKSELF_MODEL = 1;
	public static final int LOCKCHILD_MODEL = 2;	
	public static final int LOCKSELFCHILD_MODEL = 3;
	
	// ORG表相关变量
	public static final String PROP_ORGID = "orgid";
	/**
	 * These names, together with PROP_ORGID and PROP_FROMDATE through PROP_BTYPE, are the entries
	 * of OrgProperty.sysFields.
	 */
	public static final String PROP_CAPTION = "caption";
	public static final String PROP_PARENTID = "parentId";
	public static final String PROP_ISJC = "isjc";
	public static final String PROP_ENABLED = "enabled";

	public static final String PROP_GOVERNOR = "governor";
	public static final String PROP_TEL = "tel";
	public static final String PROP_DESCRIPTION = "description";

	public static final String PROP_FROMDATE = "fromdate";
	public static final String PROP_TODATE = "todate";
	public static final String PROP_CREATEDATE = "createdate";	
	public static final String PROP_LOCKED = "locked";
	/**
	 * The constant name and its value differ: code that uses PROP_BTYPE reads and writes the
	 * isleaf property.
	 */
	public static final String PROP_BTYPE = "isleaf";

	/**
	 * Locked and enabled states are plain booleans, so STATUS_LOCKED and STATUS_ENABLED are both
	 * true, and these constants only name the meaning of each value.
	 */
	public static final boolean STATUS_LOCKED = true;
	public static final boolean STATUS_UNLOCKE = false;
	
	// 组织机构启用禁用状态
	public static final boolean STATUS_ENABLED = true;
	public static final boolean STATUS_DISABLED = false;

	/**
	 * OrgProperty lower-cases this prefix and appends the digits 0 to 9 to form ten system field
	 * names.
	 */
	public static final String UPID_PREIX = "UPID";

	public static final String LEVEL_NULL = "-";

	public static final String DEFAULTROOT = "--";

	public static final int MAX_LEVEL = 10;
	public static final String ORGTYPE_ATTR = "orgtype";

	public static final String ORGMGR_NODE = "orgmgr";

	public static final String BASECONFIG_NODE = "baseConfig";
	
	public static final String DSNAME_ATTR = "dsname";
	
	public static final String ORGMAPPING_ATTR = "orgmapping";

	public static final String SYNCVER_ATTR = "syncver";
	
	public static final String SLOWCHANGEDIM_NODE = "slowChangeDim";
	
	public static final String SLOWCHANGE_ATTR = "slowchange";
	
	public static final String FREQ_NODE = "freq";
	
	public static final String CANMODIFYHISTORY_NODE = "canModifyHistory";
	
	/**
	 * The tag names from here through CODES_NODE define the category part of the base-config XML.
	 * BaseConfig reads and writes them by these exact strings, so changing one stops files saved
	 * under the old name from being read.
	 */
	public static final String CATEGORYS_NODE = "categorys";

	public static final String CATEGORY_NODE = "category";
	
	/**
	 * Same text as PROP_ENABLED, but used here as an XML attribute on a category element.
	 */
	public static final String CATEGORY_ENABLED_ATTR = "enabled";

	public static final String CATEGORYEXP_NODE = "categoryExp";

	public static final String CATEGORYFIELD_NODE = "categoryField";

	public static final String CODEGROUP_NODE = "codegroup";

	public static final String CODES_NODE = "codes";
	
	/**
	 * The six single-value CDATA elements of the base config, each stored in one BaseConfig string
	 * field.
	 */
	public static final String NODEICON_NODE = "nodeIcon";
	
	public static final String FONTCOLOR_NODE = "fontColor";
	
	public static final String SHOWTEXT_NODE = "showText";
	
	public static final String USERICON_NODE = "userIcon";
	
	public static final String ROLEICON_NODE = "roleIcon";
	
	public static final String DEFSEARCH_NODE = "defSearch";
	
	/**
	 * Wraps condition elements whose field and method attributes BaseConfig reads; when loading,
	 * the tag name of each child is not checked.
	 */
	public static final String SORTCONDITIONS_NODE = "sortConditions";

	public static final String CONDITION_NODE = "condition";
	
	public static final String FIELD_ATTR = "field";
	
	public static final String METHOD_ATTR = "method";
	
	public static final String FREQ_Y = "Y";
	
	public static final String FREQ_Q = "Q";
	
	public static final String FREQ_M = "M";

	public static final  String ATTRIBUTE_VISIBLE = "visible";	
	
	public static final String ATTRIBUTE_SYSFIELD = "sysfield";
	
	public static final  String ATTRIBUTE_SLOWGROWTH = "slowgrowth";
	
	public static final String ATTRIBUTE_CANMODIFY = "canModify";
	
	public static final String ATTRIBUTE_CODENAME = "codeName";
	
	public static final String ATTRIBUTE_ONLYACCEPTLEAF = "onlyAcceptLeaf";
	
	public static final String ATTRIBUTE_DISPLAYFORMAT = "displayformat";
	
	public static final String ATTRIBUTE_INPUTMODE = "inputMode";

	public static final String TAG_UPCODE = "upcode";
	
	public static final String ATTRIBUTE_INPUTENUMS = "inputEnums";
	
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	
	public static final String ATTRIBUTE_CAPTIONKEY = "captionkey";
	
	public static final String TAG_DEFAULTVALUE = "defaultValue";
	
	public static final String ORG_ENTITY_NAME = "org";

	/** 导入第三方库数据时,保存组织机构与第三方库数据映射关系 */
	public static final String ORG_THIRDDB_MAPPING = "root/config/org/org-thirddb-mapping.xml";
	/** 导入第三方库数据时,保存用户与第三方库数据映射关系 */
	public static final String USER_THIRDDB_MAPPING = "root/config/org/user-thirddb-mapping.xml";

	/** 组织与业务模块人员关系映射 */
	public static final String ORG_USER_MAPPING = "/config/org/org-user-mapping.xml";

	/** 第三方库导入类型----ES */
	public static final int IMPORT_TYPE_ES = 0;
	/** 第三方库导入类型----EI */
	public static final int IMPORT_TYPE_EI = 1;
	/** 第三方库导入类型----EBI */
	public static final int IMPORT_TYPE_EBI = 2;

	/** 导入模块的类型 */
	public static final String IMPORT_MODULE_TYPE="module";
	/**导入组织、人员和人员角色关系数据时,是否导入表结构和视图、根据where条件导入数据*/
	public static final String IMPORT_OPT = "opt";
	
	/** 是否先清理用户数据 */
	public static final String IMPORT_CLEARUSER = "clearuser";
	

	/** 组织属性修改保存请求的动作 */
	public static final String UPDATE_ORGFIELDS_ACTION = "updateOrgfields";
	/** 用户属性修改保存请求的 动作 */
	public static final String UPDATE_USERFIELDS_ACTION = "updateUserfields";
	/** 组织人员配置关系 执行修改动作 */
	public static final String UPDATE_ORGCONFIG_ACTION = "updateOrgconfig";
	/** 修改组织配置信息的请求动作 */
	public static final String UPDATE_ORGCFG_ACTION = "updateOrgcfg";

	/** 修改组织审计配置信息的请求动作 */
	public static final String UPDATE_ORGAUDIT_ACTION = "updateOrgaudit";
	
	/** 认证安全配置的请求动作 */
	public static final String UPDATE_USERSECURITY_ACTION = "updateUsersecurity";
	
	/** 业务栏目权限 */
	public static final String ORG_FIELDS_RESOURCEID = "ES$16$ORGFIELDS";
	
	/** 修改操作执行的动作 */
	public static final String UPDATE_ACTION = "ACTION";
	/**
	 * Each row pairs an upper-case header name with the property name it maps to, and every second
	 * entry equals one of the PROP_ values above.
	 */
	public static String[][] IORGHEAD = new String[][] {{"ID","orgid"},{"CAPTION","caption"},{"PARENT","parentId"},{"GOVERNOR","governor"},{"TEL","tel"},{"DESCRIPTION","description"}, {"ISJC","isjc"}, {"ENABLED", "enabled"}};
	/**
	 * Same layout with DPT_-prefixed headers and six rows: it has no ISJC or ENABLED row and lists
	 * tel before governor.
	 */
	public static String[][] BIORGHEAD = new String[][] {{"DPT_ID","orgid"},{"DPT_CAPTION","caption"},{"DPT_PARENT","parentId"},{"DPT_TEL","tel"},{"DPT_GOVERNOR","governor"},{"DPT_DESCRIPTION","description"}};
}
