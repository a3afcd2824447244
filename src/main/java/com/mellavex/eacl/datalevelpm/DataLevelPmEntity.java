/*
 * Data-level permission: a Permission extended with an item id, a value expression and an
 * expression type. getType derives the type and the expression from the item id, and the
 * pmProperty accessors map onto the item id.
 */
package com.mellavex.eacl.datalevelpm;

import com.mellavex.eacl.permission.BasePmEntity;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.util.StrFunc;

import java.io.Serializable;

import org.json.JSONObject;

public class DataLevelPmEntity extends Permission implements Serializable,Cloneable {
	private static final long serialVersionUID = -7788996151467546810L;
	//权限项编号
	private String itemresid;
	public static final int TYPE_ITEM = 1;//表达式是普通权限项表达式
	public static final int TYPE_MACO = 2;//表达式是关联宏表达式
	public static final int TYPE_FILTER = 3;//表达式是特殊的过滤表达式
	//权限项值表达式
	private String exp;
	//表达式类型
	private int type;
	protected boolean match=false;
	public DataLevelPmEntity() {
	}
	
	/**
	 * Copies the host, resource, operation and condition fields from a base entity. itemresid, exp
	 * and type stay unset, so getType has nothing to derive until an item id is given.
	 */
	public DataLevelPmEntity(BasePmEntity entity) {
		this.authid=entity.getAuthid();
		this.authType=entity.getAuthType();
		this.resourceid=entity.getResourceid();
		this.resourceType=entity.getResourceType();
		this.operarea=entity.getOperarea();
		this.moduleType=entity.getModuleType();
		this.deny=entity.isDeny();
		this.operation=entity.getOperation();
		this.ownerUserid=entity.getOwnerUserid();
		this.pmCondition=entity.getPmCondition();
	}
	
	public DataLevelPmEntity(JSONObject json) {
		super(json);
	}
	/**
	 * 权限项编号
	 * @return
	 */
	public String getItemresid() {
		return itemresid;
	}
	public void setItemresid(String itemresid) {
		this.itemresid = itemresid;
	}
	/**
	 * 权限项值表达式
	 * @return
	 */
	public String getExp() {
		return exp;
	}
	public void setExp(String exp) {
		this.exp = exp;
	}
	/**
	 * 表达式类型
	 * @return
	 */
	public int getType() {
		// Zero means the type is not derived yet. When StrFunc.startEndWith matches the = marker,
		// the type becomes TYPE_MACO and exp gets the item id with that marker stripped; the
		// EBI$6$= marker gives TYPE_FILTER the same way; otherwise exp is the whole item id and
		// the type is TYPE_ITEM. Because exp and type are part of equals and hashCode, this first
		// call can change the entity's hash code.
		if(type==0){
			if(StrFunc.startEndWith(itemresid, "=", "")){
				exp=StrFunc.ensureNotStartWith(itemresid, "=");
				type=TYPE_MACO;
			}else if(StrFunc.startEndWith(itemresid, "EBI$6$=", "")){
				exp=StrFunc.ensureNotStartWith(itemresid, "EBI$6$=");
				type=TYPE_FILTER;
			}else{
				exp=itemresid;
				type=TYPE_ITEM;
			}
		}
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	@Override
	public String getPmProperty() {
		return itemresid;
	}
	@Override
	public void setPmProperty(String pmProperty) {
		super.setPmProperty(pmProperty);
		itemresid=pmProperty;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exp == null) ? 0 : exp.hashCode());
		result = prime * result
				+ ((itemresid == null) ? 0 : itemresid.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (match ? 1231 : 1237);
		result = prime * result + type;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so an instance of a subclass never equals a
		// DataLevelPmEntity.
		if (getClass() != obj.getClass())
			return false;
		DataLevelPmEntity other = (DataLevelPmEntity) obj;
		if (exp == null) {
			if (other.exp != null)
				return false;
		} else if (!exp.equals(other.exp))
			return false;
		if (itemresid == null) {
			if (other.itemresid != null)
				return false;
		} else if (!itemresid.equals(other.itemresid))
			return false;
		if (match != other.match)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
