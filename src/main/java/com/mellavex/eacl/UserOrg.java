package com.mellavex.eacl;

import java.io.Serializable;

/**
 * Link between a user and an organisation; isprime marks the user's main organisation.
 */
public class UserOrg implements Serializable,Cloneable{
	
	private static final long serialVersionUID = -1042661948421124928L;
	/**
	 * Position of the link; not set by the constructor and defaults to 0.
	 */
	private int index;
	private String userid; //用户ID
	private String orgid; //组织ID
	private String orgcaption; //组织描述
	private boolean isprime;//是否主组织
	
	public UserOrg() {
		super();
	}
	
	public UserOrg(String userid, String orgid, String orgcaption,
			boolean isprime) {
		super();
		this.userid = userid;
		this.orgid = orgid;
		this.orgcaption = orgcaption;
		this.isprime = isprime;
	}
	
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}
	/**
	 * @param userid the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}
	/**
	 * @return the orgid
	 */
	public String getOrgid() {
		return orgid;
	}
	/**
	 * @param orgid the orgid to set
	 */
	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}
	
	/**
	 * @return the orgcaption
	 */
	public String getOrgcaption() {
		return orgcaption;
	}

	/**
	 * @param orgcaption the orgcaption to set
	 */
	public void setOrgcaption(String orgcaption) {
		this.orgcaption = orgcaption;
	}

	/**
	 * @return the isprime
	 */
	public boolean isIsprime() {
		return isprime;
	}
	/**
	 * @param isprime the isprime to set
	 */
	public void setIsprime(boolean isprime) {
		this.isprime = isprime;
	}

	/**
	 * Builds a fresh object rather than calling super.clone, so it never throws; index is copied
	 * separately.
	 */
	protected Object clone() throws CloneNotSupportedException {
		UserOrg userorg = new UserOrg(userid, orgid, orgcaption, isprime);
		userorg.setIndex(index);
		return userorg;
	}
	
	

}
