/*
 * Role domain object. It holds a display name and description with optional translation keys, an
 * owner, flags, a sort order and a match expression, plus two shared built-in roles. Names and
 * descriptions go through I18N when a key is set. Expression access to a role is forwarded to a
 * bean accessor built in the constructor.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.exp.ExpAccessableBeanObj;
import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.domain.IdEntityImpl;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionAccessable;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.i18n.I18N;

import java.io.Serializable;

/**
 * <p>
 * Description:角色对象.
 * </p>
 */
public class Role extends IdEntityImpl implements ExpressionAccessable, IdEntity, Serializable {

	/**
	 * 表达式访问的委托对象.
	 */
	private ExpressionAccessable beanAccesable;

	private static final long serialVersionUID = -52910010807930963L;

	/**
	 * 根角色.
	 */
	public static final String ROOT_ROLEID = "--";

	/**
	 * 系统管理员.
	 */
	public static final String ROLE_ADMIN = "ADMIN";

	/**
	 * 所有用户.
	 */
	public static final String ROLE_ALLUSER = "ALLUSER";


	/**
	 * 系统管理员.
	 */
	public static final String ROLE_SYSSSA = "SYSSSA";

	/**
	 * 安全保密员.
	 */
	public static final String ROLE_SYSSSO = "SYSSSO";

	/**
	 * 安全审计员.
	 */
	public static final String ROLE_SYSAUDITOR = "SYSAUDITOR";

	private String desc;

	/** 名称翻译Key */
	private String namekey;

	/** 描述翻译Key */
	private String desckey;

	/**
	 * RoleResourceResolve copies this into the resource owner.
	 */
	private String ownerid;

	/**
	 * 是否已修改过.
	 */
	private boolean modify;

	/**
	 * 是否禁用.
	 */
	private boolean forbidden;

	/**
	 * 该角色的主人是否拥该角色所有权限,默认为false.
	 */
	private boolean authownerpm;

	/**
	 * 是否装载主人所拥有的权限.
	 */
	private boolean useownerpm = true;

	/**
	 * 该角色可以授权的权限.
	 */
	private int stat;

	/**
	 * 排序号.
	 */
	private int orderBy = 10;

	private String matchExp;

	// 表示右侧项目工作区可进行角色授权
	public static final int ROLE_STAT_AUTH = 1;

	// 表示左侧树区可以进行角色编辑
	public static final int ROLE_STAT_EDIT = 2;

	/**
	 * Both flags combined: ROLE_STAT_AUTH 1 | ROLE_STAT_EDIT 2 = 3.
	 */
	public static final int ROLE_STAT_ALL = 3;

	/**
	 * Static and not final, and shared by all users. PowersSeparation sets ADMIN's forbidden flag
	 * at startup on this very object.
	 */
	public static Role ADMIN = new Role(ROLE_ADMIN, "管理员", "com.mellavex.eacl.role.role.admin",
			"拥有该角色即拥管理员权限", "com.mellavex.eacl.role.role.admindesc", "admin", 1);

	public static Role ALLUSER = new Role(ROLE_ALLUSER, "所有用户", "com.mellavex.eacl.role.role.alluser",
			"系统内置角色，默认所有用户都拥有该角色", "com.mellavex.eacl.role.role.alluserdesc", "admin", 2);

	public Role() {
		// Each role gets its own delegate wrapping itself. The three expression methods at the end
		// forward to it.
		beanAccesable = new ExpAccessableBeanObj(this);
	}

	/**
	 * @param id
	 * @param name
	 * @param namekey
	 *            标签翻译key
	 * @param desc
	 * @param desckey
	 *            描述翻译key
	 * @param ownerid
	 * @param orderby
	 */
	public Role(String id, String name, String namekey, String desc, String desckey,
			String ownerid, int orderby) {
		// Chains to the no-arg constructor so the expression delegate exists before the fields are
		// set.
		this();
		// id and name are fields inherited from IdEntityImpl.
		this.id = id;
		this.name = name;
		this.namekey = namekey;
		this.desc = desc;
		this.desckey = desckey;
		this.ownerid = ownerid;
		this.orderBy = orderby;
	}

	public String getName() {
		// Without a name key the stored name is returned as is. With a key, I18N looks the key up
		// and falls back to the stored name.
		if (StrFunc.isNull(namekey)) {
			return name;
		}
		return I18N.getString(namekey, name);
	}

	public String getDesc() {
		// Same rule as getName: use the key when set, and fall back to the stored desc.
		if (StrFunc.isNull(desckey)) {
			return desc;
		}
		return I18N.getString(desckey, desc);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getMatchExp() {
		return matchExp;
	}

	public void setMatchExp(String matchExp) {
		this.matchExp = matchExp;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public boolean isForbidden() {
		return forbidden;
	}

	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

	public boolean isAuthownerpm() {
		return authownerpm;
	}

	public void setAuthownerpm(boolean authownerpm) {
		this.authownerpm = authownerpm;
	}

	public boolean isUseownerpm() {
		return useownerpm;
	}

	public void setUseownerpm(boolean useownerpm) {
		this.useownerpm = useownerpm;
	}

	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public String getNamekey() {
		return namekey;
	}

	public void setNamekey(String namekey) {
		this.namekey = namekey;
	}

	public String getDesckey() {
		return desckey;
	}

	public void setDesckey(String desckey) {
		this.desckey = desckey;
	}

	/**
	 * All three methods delegate to beanAccesable with the same arguments.
	 */
	@Override
	public Object _e_x_p_getPrimitValue(Object def) {
		return beanAccesable._e_x_p_getPrimitValue(def);
	}

	@Override
	public Object _e_x_p_invokeMethod(String m, ExpressionNode node, ExpEvaluateHelper h) {
		return beanAccesable._e_x_p_invokeMethod(m, node, h);
	}

	@Override
	public Object _exp_getProperty(String p, ExpEvaluateHelper h) {
		return beanAccesable._exp_getProperty(p, h);
	}

}
