package com.mellavex.eacl;

import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Storage-backed organization operations; the implementation is picked by OrgType bean names.
 */
public interface OrgService {
	/**
	 * 初始化
	 */
	public abstract void init();
	/**
	 * 初始化表头数据的缓存
	 */
	public void cacheInit();
	/**
	 * 销毁
	 */
	public abstract void destroy();
	/**
	 * 获取机构实体的描述信息Bean
	 * @return
	 */
	public abstract OrgEntityInfoBean getEntityInfo();
	/**
	 * 当版本升级，表的结构变化时的修补
	 * @throws Exception
	 */
	public abstract void repairTable() throws Exception;
	/**
	 * 添加机构
	 * @param orgBean
	 */
	public abstract void add(Org orgBean);
	/**
	 * 删除机构
	 * @param ctx
	 * @param upcode
	 */
	public abstract void delete(OrgContext ctx, String upcode);
	/**
	 * 机构的查询（单条）
	 * @param ctx
	 * @param orgid
	 * @param containsParent true：查询父机构机构、false：不查询父机构
	 * @return
	 */
	public abstract Org query(OrgContext ctx, String orgid, boolean containsParent);
	/**
	 * 修改机构
	 * @param info
	 */
	public abstract void modify(Org info);
	/**
	 * 判断是否含有虚拟机构
	 * @param orparent
	 * @return boolean 返回结果
	 */
	public abstract boolean isVParentOrg(Org orparent);
	/**
	 * 多个机构锁定
	 * @param ctx 上下问对象
	 * @param orgids 机构id
	 * @param type
	 */
	public abstract void lockOrgs(OrgContext ctx, String[] orgids, int type);
	/**
	 * 多个机构解锁
	 * @param ctx
	 * @param orgids 机构id
	 * @param type
	 */
	public abstract void unlockOrgs(OrgContext ctx, String[] orgids, int type);
	/**
	 * 机构，导出
	 * @param ctx
	 * @param upcode
	 * @param outs
	 */
	public abstract void exportOrgs(OrgContext ctx, String upcode, OutputStream outs) throws Exception;
	/**
	 * 机构数据的导入
	 * @param inpstm 数据来源
	 * @param params 附加参数
	 */
	public abstract void importOrgs(InputStream inpstm, Map<String, Object> params) throws Exception;
	/**
	 * 清除缓存
	 */
	public abstract void clear();
	/**
	 * 缓慢增长机构修复错误数据
	 */
	public abstract void repairData() throws Exception;
	/**
	 * 查询所有机构
	 * @param ctx
	 * @return
	 */
	public abstract PageResult<Org> findAll(OrgContext ctx, PageRequest pr);
	/**
	 * 查询顶级机构
	 * @param ctx 
	 * @return
	 */
	public abstract PageResult<Org> findRootOrgs(OrgContext ctx, PageRequest pr);
	/**
	 * 查询所有子机构
	 * @param parentid
	 * @param containsParent
	 * @return
	 */
	public abstract PageResult<Org> findOrgs(OrgContext ctx, String parentid, boolean containsParent, PageRequest pr);
	
	/**
	 * queryLeaf further limits which children are returned.
	 */
	public abstract PageResult<Org> findOrgs(OrgContext ctx, String parentid, boolean containsParent, boolean queryLeaf, PageRequest pr);
	
	/**
	 * Virtual organizations visible to the given user, paged.
	 */
	public abstract PageResult<VirtualOrg> findVOrg(OrgContext ctx, String user, PageRequest pr);
	
	public abstract PageResult<Org> findOrgByVid(OrgContext ctx, String vid, String filter, PageRequest pr);
	
	/**
	 * 搜索机构
	 * @param para
	 * @return
	 */
	public abstract PageResult<Org> search(OrgConditionParams para, OrgContext ctx, PageRequest pr);
	
	/**
	 * Keyword search, paged by pr.
	 */
	public abstract PageResult<Org> search(String kw, OrgContext ctx, PageRequest pr);
	
	/**
	 * Past records of one organization, paged.
	 */
	public abstract PageResult<Org> findHistory(String orgId, PageRequest pr);
	
	/**
	 * 清缓存
	 */
	public void cleanCache();
}
