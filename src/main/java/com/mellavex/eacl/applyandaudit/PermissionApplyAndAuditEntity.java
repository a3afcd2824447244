/*
 * Holds one request for access to a resource and its audit result: the applying and auditing
 * users, the resource id, path, name, caption and operation, and an integer state code. It only
 * stores values through getters and setters, and is Serializable so it can be persisted or sent.
 */
package com.mellavex.eacl.applyandaudit;

import com.mellavex.ecore.domain.RootEntity;

import java.io.Serializable;

/*
 * 资源访问申请实体类
 */
public class PermissionApplyAndAuditEntity extends RootEntity implements Serializable {
	/**
	 * State codes for the state field; a newly constructed entity has state 0, which is
	 * WAIT_AUDIT, because int fields default to zero.
	 */
	public static final int WAIT_AUDIT = 0;
	public static final int AUDIT_YES = 1;
	public static final int AUDIT_NO = -1;
	public static final int REMOVED = 2;

	/**
	 * A fixed value keeps earlier serialized copies readable after recompiling, provided the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -8168699833362378544L;

	private String applyUser;
	private String auditUser;
	private String resid;
	/**
	 * Stored, shown in both lists and matched by the audit search.
	 */
	private String entityName;//资源的实体名称（创建时间，名称，描述信息等）
	private String entityCaption;//资源字段的描述信息（例如文件夹，范例等）
	private String resPath;
	private String resOper;
	/**
	 * setState accepts any int, so nothing here limits it to the four codes above.
	 */
	private int state;

	public String getResid() {
		return resid;
	}

	public void setResid(String resid) {
		this.resid = resid;
	}

	public String getApplyUser() {
		return applyUser;
	}

	public String getAuditUser() {
		return auditUser;
	}

	public int getState() {
		return state;
	}

	public void setApplyUser(String applyUser) {
		this.applyUser = applyUser;
	}

	public void setAuditUser(String auditUser) {
		this.auditUser = auditUser;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityCaption() {
		return entityCaption;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setEntityCaption(String entityCaption) {
		this.entityCaption = entityCaption;
	}

	public String getResOper() {
		return resOper;
	}

	public void setResOper(String resOper) {
		this.resOper = resOper;
	}

}
