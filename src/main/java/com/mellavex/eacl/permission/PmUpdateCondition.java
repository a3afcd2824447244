/*
 * Collects name-value pairs that select permissions for an update, seeded with the authid and
 * authType of the given host. setContext accepts only names known to PmProperty and refuses
 * pmCondition and pmProperty. The add methods write one fixed key each straight into params. Each
 * key holds one value, so a later call for the same name replaces the earlier one.
 */
package com.mellavex.eacl.permission;

import com.mellavex.eweb.util.AbsParamContext;
import com.mellavex.util.ExceptionHandler;

import java.util.HashMap;

/**
 * 权限更新条件
 */
public class PmUpdateCondition extends AbsParamContext {

	private static final long serialVersionUID = 4005691632669043159L;
	private PmHost host;
	/**
	 * host must be non-null because its fields are read at once. The map is created before the two
	 * seed values are stored, and super.setContext skips this class's checks and any subclass
	 * override during construction.
	 */
	public PmUpdateCondition(PmHost host) {
		this.host = host;
		params = new HashMap<String, Object>();
		// 初始化属性
		super.setContext(PmProperty.PROP_AUTHID.getProp(), host.getAuthid());
		super.setContext(PmProperty.PROP_AUTHTYPE.getProp(), host.getAuthType());
	}

	public PmHost getPmHost() {
		return host;
	}

	/**
	 * 设置上下文参数<br/>
	 * 注意：只能设置非大字段数据<br/>
	 * 注意：由于这里是设置查询权限的条件，所以属性只能是权限表中存在的字段
	 * @param name 属性名
	 * @param obj 属性值
	 */
	public Object setContext(String name, Object obj) {
		// Unknown names and the two large text fields are handed to
		// ExceptionHandler.throwRuntimeException before anything is stored.
		if (PmProperty.getPmProperty(name) == null 
				|| PmProperty.PROP_PMCONDITION.getProp().equals(name) || PmProperty.PROP_PMPROPERTY.getProp().equals(name))
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.permission.pmupdatercondition.canotaddname", "条件设置不能是大字段和非数据库字段！");
		return super.setContext(name, obj);
	}

	/**
	 * 添加查询权限的id
	 * @param id
	 */
	public void addId(String id) {
		params.put(PmProperty.PROP_ID.getProp(), id);
	}

	/**
	 * 添加查询权限的资源id
	 * @param resourceid
	 */
	public void addResourceid(String resourceid) {
		params.put(PmProperty.PROP_RESOURCEID.getProp(), resourceid);
	}

	/**
	 * 添加查询权限的操作id
	 * @param operation
	 */
	public void addOperation(String operation) {
		params.put(PmProperty.PROP_OPERATION.getProp(), operation);
	}

	/**
	 * 添加查询权限的操作域
	 * @param operarea
	 */
	public void addOperarea(int operarea) {
		params.put(PmProperty.PROP_OPERAREA.getProp(),operarea );
	}

	/**
	 * 添加查询权限的子资源类型
	 * @param childType
	 */
	public void addChildType(int childType) {
		params.put(PmProperty.PROP_CHILDTYPE.getProp(), childType);
	}

	/**
	 * 添加查询是否为拒绝权限
	 * @param isDeny
	 */
	public void addIsDeny(int isDeny) {
		params.put(PmProperty.PROP_ISDENY.getProp(), isDeny);
	}

	/**
	 * 添加查询权限所属者
	 * @param ownerUserid
	 */
	public void addOwnerUserid(String ownerUserid) {
		params.put(PmProperty.PROP_OWNERUSERID.getProp(), ownerUserid);
	}

	/**
	 * 添加查询的资源类型
	 * @param resourceType
	 */
	public void addResourceType(int resourceType) {
		params.put(PmProperty.PROP_RESOURCETYPE.getProp(), resourceType);
	}

	/**
	 * 添加查询权限是否匹配
	 * @param isMatch
	 */
	public void addIsMatch(int isMatch) {
		params.put(PmProperty.PROP_ISMATCH.getProp(), isMatch);
	}

	/**
	 * 添加查询权限所属模块
	 * @param moduleType
	 */
	public void addModuleType(String moduleType) {
		params.put(PmProperty.PROP_MODULETYPE.getProp(), moduleType);
	}
}
