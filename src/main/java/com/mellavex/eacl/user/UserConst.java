/*
 * Holds the metadata names for the user and user-org entities, their property keys and field
 * attributes, and the column maps for user import. IUSERHEAD and BIUSERHEAD pair an import column
 * header with a user property name, and several headers pair with an empty name. The second map
 * adds password and change-time columns.
 */
package com.mellavex.eacl.user;

/**
 * 用户相关常量.<br>
 * 记录元数据中的常量
 */
public final class UserConst {
    //用户{@link User 实体的名字}，在应用代码中使用{@link User}
    public static final String USER_ENTITY_NAME = "user";

    /**
     * Entity name for the link between a user and an organisation, next to USER_ENTITY_NAME for
     * the user itself.
     */
    public static final String ORG_USER_ENTITY_NAME = "userorg";

    /**
     * 用户代码
     */
    public static final String PROP_USERID = "userid";


    /**
     * 用户名称
     */
    public static final String PROP_CAPTION = "caption";


    /**
     * 密码
     */
    public static final String PROP_PASSW0RD = "password";


    /**
     * 启用标志
     */
    public static final String PROP_ENABLED = "enabled";


    /**
     * email
     */
    public static final String PROP_EMAIL = "email";


    /**
     * tel
     */
    public static final String PROP_TEL = "tel";


    /**
     * 用户最后修改时间
     */
    public static final String PROP_LASTMODIFYTIME = "lastmodifytime";


    /**
     * 用户密码最后修改时间
     */
    public static final String PROP_LASTPW0DMODIFYTIME = "lastpwdmodifytime";


    /**
     * 证书生效时间
     */
    public static final String PROP_EFFECTIVEDATE = "effectivedate";


    /**
     * ukey
     */
    public static final String PROP_UKEY = "ukey";

    //机构代码
    public static final String PROP_ORGID = "orgid";

    //机构名称
    public static final String PROP_ORGCAPTION = "orgcaption";


    /**
     * 此用户是否为该机构下的主用户，(0 不是，1 是)
     */
    public static final String PROP_ISPRIME = "isprime";

    /**
     * Value held in the isprime property when the user is the organisation's prime user;
     * FLAG_ISNOTPRIME marks the other case.
     */
    public static final int FLAG_ISPRIME = 1;

    public static final int FLAG_ISNOTPRIME = 0;


    //字段的一些属性，例如是否可见，是否可修改等
    //字段在管理端页面上是否显示
    public static final String ATTRIBUTE_VISIBLE = "visible";

    //字段在管理端页面上是否可修改
    public static final String ATTRIBUTE_CANMODIFY = "canModify";

    /**
     * Name of the sysfield attribute, one of the per-field attributes like visible and canModify.
     */
    public static final String ATTRIBUTE_SYSFIELD = "sysfield";

    //字段的录入模式是否为码表录入的属性
    public static final String ATTRIBUTE_CODENAME = "codeName";

    //字段代表的总编码是否只允许选择叶子节点
    public static final String ATTRIBUTE_ONLYACCEPTLEAF = "onlyAcceptLeaf";

    /**
     * Name of the displayformat field attribute.
     */
    public static final String ATTRIBUTE_DISPLAYFORMAT = "displayformat";

    /**
     * 字段的录入方式
     */
    public static final String ATTRIBUTE_INPUTMODE = "inputMode";

    /**
     * 枚举录入方式的枚举值
     */
    public static final String ATTRIBUTE_INPUTENUMS = "inputEnums";

    /**
     * Identifier of the user fields resource, used as is.
     */
    public static final String USER_FIELDS_RESOURCEID = "ES$16$USERFIELDS";

    //不用new了，非实例化
    private UserConst() {
    }

    //用户导入用
    public static String[][] IUSERHEAD = new String[][]{
            //导入字段名   导入后字段名
            {"USERID", "userid"},
            {"USERNAME", "caption"},
            {"DEPARMENT", "orgid"},
            {"TITLE", ""},
            {"TEL1", "tel"},
            {"ENABLED", "enabled"},
            {"EMAIL", "email"},
            {"TEL2", ""},
            {"FAX", ""},
    };

    //用户导入用 和上面的值有所变化
    public static String[][] BIUSERHEAD = new String[][]{
            //导入字段名   导入后字段名
            {"USER_ID", "userid"},
            {"USER_NAME", "caption"},
            {"USER_PASSWORD", "password"},
            {"USER_DEPARTMENT", "orgid"},
            {"USER_ENABLED", "enabled"},
            {"USER_LASTCHANGETIME", "lastmodifytime"},
            {"USER_LASTPWDCHANGETIME", "lastpwdmodifytime"},
            {"USER_TITLE", ""},
            {"USER_TEL1", "tel"},
            {"USER_TEL2", ""},
            {"USER_FAX", ""},
            {"USER_EMAIL", "email"},
            {"USER_MEMO", ""},
            {"USER_OPTION", ""}};

}
