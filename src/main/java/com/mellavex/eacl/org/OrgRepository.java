/*
 * Repository contract for organizations that adds date-aware lookup, paged browsing of child and
 * virtual organizations, two search forms, history queries, deletion and data repair. Most methods
 * take an OrgContext, whose date and count-only flag shape what an implementation reads.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.Org;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.Repository;

/**
 * 机构信息仓库对象实现
 */

public interface OrgRepository extends Repository<Org> {
	/**
	 * 查询组织信息,根据日期context设置返回历史数据or当前数据
	 * @param orgId
	 * @param includeAllProperties 是否包括所有属性,包括slowchange=1的属性在内的所有属性
	 * @return
	 */
	public Org query(OrgContext context,String orgId,boolean includeAllProperties);
	
	/**
	 * 根据父结点id,查询符合条件的组织信息
	 * @param context
	 * @param orgid
	 * @param onlyenabled 是否只返回状态为有效(enabled=1)的组织节点,不包括其他状态的
	 * @param cnt 是否只返回组织个数,true时只返回组织个数cnt=1
	 * @param paging 分页对象
	 * @return
	 */
	public PageResult<Org> browseOrgs(OrgContext context,String orgid,boolean onlyenabled,boolean cnt,PageRequest paging);
	
	/**
	 * Returns paged VirtualOrg results for the given orgid, not Org results.
	 */
	public PageResult<VirtualOrg> browseVOrg(OrgContext context,String orgid,PageRequest paging);
	
	/**
	 * Takes both a virtual org id and an org id.
	 */
	public PageResult<Org> browseOrgByVid(OrgContext context,String vorgid,String orgid,PageRequest paging);
	
	/**
	 * Searches by structured condition parameters; the overload below takes one search string.
	 * Both put the criteria before the context.
	 */
	public PageResult<Org> search(OrgConditionParams params, OrgContext context, PageRequest paging);
	
	public PageResult<Org> search(String search, OrgContext context, PageRequest paging);
	
	/**
	 * Takes no OrgContext, unlike the other queries, so no context date is passed in.
	 */
	public PageResult<Org> queryHistory(String orgid,PageRequest paging);
	
	public void delete(OrgContext context,String orgid);

	void repairData() throws Exception;

	void distory();
}
