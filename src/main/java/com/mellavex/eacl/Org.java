/*
 * Org is an organisation node, with its id, caption, parent id, validity and creation dates, flags
 * and a chain of upper ids, that an expression engine can read as an object. _exp_getProperty maps
 * property names to getters or to parent lookups. Parent lookups fetch the org service from the
 * Spring context on each call and query it by parent id. Names with no match go to the superclass,
 * then to a server-side helper. Equality and hashing use only orgid and the validity dates, so two
 * versions of one org with different dates stay distinct.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.exp.ExtPropertiesAccessableBeanObj;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.ServerExpHelper;
import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.i18n.I18N;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Org extends ExtPropertiesAccessableBeanObj implements IdEntity, Serializable, Cloneable {
	private static final long serialVersionUID = 2125776474912778538L;
	private static final Logger log = LoggerFactory.getLogger(Org.class);
	/**
	 * 机构编码：(主键)
	 */
	protected String orgid;
	/**
	 * 机构名称
	 */
	protected String caption;
	/**
	 * 父机构编码
	 */
	protected String parentId;
	/**
	 * 是否最小机构
	 */
	protected boolean isjc;
	/**
	 * 机构状态
	 */
	protected boolean enabled = true;
	/**
	 * 机构负责人 
	 */
	protected String governor;
	/**
	 * 机构电话
	 */
	protected String tel;
	/**
	 * 机构描述 
	 */
	protected String description;
	/**
	 * 机构生效日期
	 */
	protected Calendar fromdate;
	/**
	 * 机构失效日期
	 */
	protected Calendar todate;
	/**
	 * 机构创建日期
	 */
	protected Calendar createdate;

	protected boolean locked;

	/**
	 * Defaults to true, so an org counts as a leaf until a caller sets otherwise.
	 */
	protected boolean isleaf = true;

	/**
	 * Read by getLevel and by nothing else in this class; clone passes the same array reference
	 * on, not a copy.
	 */
	protected Object[] upids;


	public Org() {
	}

	public Org(String orgid, String caption, String parent, boolean isjc, boolean enabled, String governor,String tel, String description,
			Calendar fromdate, Calendar todate, Calendar createdate) {
		this.orgid = orgid;
		this.caption = caption;
		this.parentId = parent;
		this.isjc = isjc;
		this.enabled = enabled;
		this.governor = governor;
		this.tel = tel;
		this.description = description;
		this.fromdate = fromdate;
		this.todate = todate;
		this.createdate = createdate;
	}


	public String getOrgid() {
		return orgid;
	}


	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}


	public String getCaption() {
		return caption;
	}


	public void setCaption(String caption) {
		this.caption = caption;
	}


	public String getParentId() {
		return parentId;
	}


	public void setParentId(String parentId) {
		this.parentId = parentId;
	}


	public boolean isIsjc() {
		return isjc;
	}


	public void setIsjc(boolean isjc) {
		this.isjc = isjc;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	public String getGovernor() {
		return governor;
	}


	public void setGovernor(String governor) {
		this.governor = governor;
	}


	public String getTel() {
		return tel;
	}


	public void setTel(String tel) {
		this.tel = tel;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public Calendar getFromdate() {
		return fromdate;
	}


	public void setFromdate(Calendar fromdate) {
		this.fromdate = fromdate;
	}


	public Calendar getTodate() {
		return todate;
	}


	public void setTodate(Calendar todate) {
		this.todate = todate;
	}


	public Calendar getCreatedate() {
		return createdate;
	}


	public void setCreatedate(Calendar createdate) {
		this.createdate = createdate;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public Object[] getUpids() {
		return upids;
	}

	public void setUpids(Object[] upids) {
		this.upids = upids;
	}

	
	/**
	 * Counts the leading upids entries before the first "-" entry, capped at 9. For example,
	 * {"A","B","-","-"} gives 2, and ten or more non-"-" entries give 9. A null or empty array
	 * gives -1.
	 */
	public int getLevel() {
		Object[] upids = getUpids();
		if (upids == null || upids.length == 0) {
			return -1;
		}
		int level = 0;
		for (level = 0; level < upids.length && !"-".equals(upids[level]); level++) {
			// The loop stops with level at 9, so the result never goes above 9 even if more
			// entries follow.
			if (level == 9) {
				break;
			}
		}
		return level;
	}
	/**
	 * 机构扩展字段
	 * @return
	 */
	public Map<String, Object> getExtfields() {
		return getExtValues();
	}
	/**
	 * Merges the given entries into the existing extension map instead of replacing it, so keys
	 * that are already there and absent from the argument are kept.
	 */
	public void setExtfields(Map<String, Object> extfields) {
		getExtfields().putAll(extfields);
	}
	

	public Org clone() {
		// The constructor passes the Calendar fields by reference, so the clone and the original
		// share the same date objects.
		Org org = new Org(orgid, caption, parentId, isjc, enabled, governor, tel, description, fromdate, todate, createdate);
		org.setUpids(this.getUpids());
		// The extension values are first copied into a new HashMap and then merged into the
		// clone's own map. As a result, later puts on either org's map do not show up in the
		// other.
		Map<String, Object> fields = new HashMap<String, Object>(getExtfields());
		org.setExtfields(fields);
		org.setIsleaf(isIsleaf());
		org.setLocked(isLocked());
		return org;
	}

	public int hashCode() {
		int result = 0;
		result = result * 31 + orgid.hashCode();
		// Dates feed the hash only when both are set. This stays consistent with equals, because
		// orgs that compare equal have identical date pairs.
		if (fromdate != null && todate != null) {
			result = result * 31 + fromdate.hashCode();
			result = result * 31 + todate.hashCode();
		}
		return result;
	}

	/**
	 * Equality compares orgid and the validity dates of another org.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Org)) {
			return false;
		}
		Org other = (Org) obj;
		return Objects.equals(orgid, other.orgid) && Objects.equals(fromdate, other.fromdate) && Objects.equals(todate, other.todate);
	}

	
	protected Org _exp_getParent() {
		try {
			UserOrgServiceFactory factory = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
			// A null result from the query is passed straight back to the caller. Any exception is
			// rethrown as a runtime exception; the return after it only satisfies the compiler.
			return factory.getOrgService().query(null, parentId,false);
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
			return null;
		}
	}

	/**
	 * Walks up from this org through parent lookups and inserts each org at the front of the list.
	 * The returned Org[] therefore runs from the topmost ancestor found down to this org, which is
	 * last. The walk stops when an org has a null parentId or when the query finds no parent.
	 */
	protected Object _exp_getParents() {
		try {
			List lst = new ArrayList();
			Org department = this;
			while (department != null) {
				lst.add(0, department);
				String dptParentId = department.getParentId();
				if (dptParentId == null)
					break;
				UserOrgServiceFactory factory = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
				department = factory.getOrgService().query(null, dptParentId,false);
			}
			Org[] ids = new Org[lst.size()];
			lst.toArray(ids);
			return ids;
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
			return null;
		}
	}

	public Object _exp_getProperty(String propName, ExpEvaluateHelper helper) {
		// Lower-casing makes the names below case-insensitive, so "ID", "Id" and "id" all return
		// the orgid.
		propName = StrFunc.toLowerCase(propName);
		if ("id".equals(propName) || "name".equals(propName))
			return getOrgid();
		else if ("caption".equals(propName)) {
			return getCaption();
		}
		else if ("parent".equals(propName)) {	
			return _exp_getParent();
		} 
		else if ("parents".equals(propName)) {	
			return _exp_getParents();
		} else if ("isleaf".equals(propName)) {
			return isIsleaf();
		}
		
		// Only names not handled above reach the superclass. The server-side helper is consulted
		// only when the superclass gives null and a helper is present.
		Object prop = super._exp_getProperty(propName, helper);
		if(prop == null && helper != null) {
			Object serverExp = null;
			try {
				serverExp = helper.getObject(ServerExpCompilerHelper.VAR_SERVEREXP, helper);
			}catch(Exception e) {
				// A failure to fetch the server expression object is only logged, so the method
				// falls through and returns the superclass's null.
				log.error(I18N.getString("com.mellavex.eacl.org.getserverexperror", "获取serverexp对象失败"), e);
			}
			
			if(serverExp != null && serverExp instanceof ServerExpHelper){
				return ((ServerExpHelper) serverExp).getOrgExtProp(this, propName, helper);
			}
		}
		
	    return prop;
	}
	public String getId() {
		return getOrgid();
	}
	public void setId(String id) {
		 setOrgid(id);
	}
	public String getName() {
		return getCaption();
	}
	public void setName(String name) {
		setCaption(name);
		
	}
}
