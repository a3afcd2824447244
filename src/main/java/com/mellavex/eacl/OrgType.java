/*
 * Enumerates the three organisation storage modes, each pairing its config type code with the bean
 * names of its org and user services; getEnum matches the code ignoring case and throws
 * IllegalArgumentException for anything else, including null.
 */
package com.mellavex.eacl;

/**
 * 机构类型
 */
public enum OrgType {
	Org_Tree ("tree","orgServiceTree","userServiceImpl"), 		// 普通表树形结构
	Org_ScTree ("sctree","orgServiceScTree","userServiceImpl"), // 缓慢增长树形结构
	Org_ThirdTree ("thirdtree","orgServiceThirdTree","userServiceThirdImpl");;   // 第三方机构
	
	private String type;
	private String orgBeanNames;
	private String userBeanNames;
	
	OrgType(String type, String orgBeanNames, String userBeanNames) {
		this.type = type;
		this.orgBeanNames = orgBeanNames;
		this.userBeanNames = userBeanNames;
	}
	
	public String getType() {
		return type;
	}
	
	public String getOrgBeanNames() {
		return orgBeanNames;
	}
	
	public String getUserBeanNames() {
		return userBeanNames;
	}
	
	public static OrgType getEnum(String type) {
		for(OrgType v : values()) {
			if(v.getType().equalsIgnoreCase(type)) {
				return v;
			}
		}
		
		throw new IllegalArgumentException(type);
	}
}
