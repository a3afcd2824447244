/*
 * Exposes organisations as nodes of a resource tree for the module type given by getModuleType. A
 * node's name is an org id, or a special name: empty or OrgUtil.getRootUpId() for the root node,
 * and "SELF" for the org-self node, which has neither parent nor children. Children of the root
 * come from findRootOrgs, children of an org node from findOrgs plus the inherited listing, and
 * any other node is read as a virtual org and expanded with findOrgByVid. The OrgService is
 * fetched from Spring on each call and the class keeps no fields, so its methods need no
 * particular call order.
 */
package com.mellavex.eacl.resource.helper;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.helper.DynamicResourceHelper;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 机构与虚拟机构寻址帮助类
 */
public class OrgResourceHelper extends DynamicResourceHelper {
	/**
	 *获得父目录节点ResourceId对象
	 * @param currentResource ResourceId  表示当前资源
	 * 
	 * @return ResourceId  表示父目录资源 当前资源为根节点或得到的父目录资源不存在时返回null
	 */
	public ResourceId getParentNode(ResourceId currentResource) {
		OrgService orgService = getOrgService();
		// Only ids of this helper's module type can have an org parent; any other id falls through
		// to null.
		if (ResourceUtil.getMoudleType(currentResource.getId()).equals(getModuleType())){
			String rootId = OrgUtil.getRootUpId();
			String name = currentResource.getName();
			// Empty names, the root id and "--" all mark top-level nodes, so they get no parent.
			if (!StrFunc.isNull(name) && !StrFunc.compareStr(rootId, name) &&!StrFunc.compareStr(name, "--") ) {
				if("SELF".equals(currentResource.getName())){
					//机构自身节点没有父目录
					return null;
				}
				Org org = (Org) currentResource.getResourceObj(Org.class);
				// An org whose parent id equals the root id hangs under the synthetic root node,
				// whose id is the module type followed by the root id.
				if (StrFunc.compareStr(rootId, org.getParentId())) {
					return getResId(getModuleType()+rootId, "根机构", "com.mellavex.eacl.resource.orgrsourcehelper.rootorg", "&#xe1a5;");
				}else{
					// Otherwise the parent org is looked up by id; if it no longer exists, the
					// node is treated as having no parent.
					Org parent = orgService.query(null, org.getParentId(), false);
					if(parent == null) return null;
					return  org2ResId(parent);
				}
			}
		}
		// 当前资源为根节点或不是机构资源
		return null;
	}
	/**
	 * 由当前资源获得子资源列表
	 * @param currentResource ResourceId  表示当前资源
	 * @return List<ResourceId> 子资源列表
	 */
	public List<ResourceId> listChildren(ResourceId currentResource, ResourceTreeBound context) {
		// getChildOrgs returns a newly built ArrayList on every path, so appending to it here is
		// allowed.
		List<ResourceId> resIds = getChildOrgs(currentResource, context);
		// Inherited children are added only for org-module nodes; virtual-org nodes list just the
		// orgs linked to them.
		if (ResourceUtil.getMoudleType(currentResource.getId()).equals(getModuleType())) {
			resIds.addAll(super.listChildren(currentResource, context));
		}
		return resIds;
	}
	/**
	 * Each org node's id is the module type followed by the org id, with no i18n key, and the Org
	 * itself is attached as the node's resource object.
	 */
	private ResourceId org2ResId(Org org) {
		return super.getResId(getModuleType()+org.getId(), org.getCaption(), null, "&#xe1a5;", org);
	}

	private List<ResourceId> changeOrg2ResId(Collection<Org> list) {
		List<ResourceId> resids = new ArrayList<ResourceId>();
		for (Org elem : list) {
			resids.add(org2ResId(elem));
		}
		return resids;
	}
	private OrgService getOrgService() {
		return SpringContextHolder.getBean(UserOrgServiceFactory.class).getOrgService();
	}
	/**
	 * 得到当前资源下的子机构资源列表，当前资源为根节点时得到所有根机构
	 * @param currentResource
	 * @param bound
	 * @return 子机构资源列表
	 */
	private List<ResourceId> getChildOrgs(ResourceId currentResource, ResourceTreeBound bound) {
		// The OrgContext stored in the bound under this key is passed to every org query below.
		OrgContext context = (OrgContext) bound.getContext("com.mellavex.eacl.org.date");
		OrgService orgService = getOrgService();
		// 仅机构自身机构节点下不展示，机构自身为最后一层，没有子节点
		if("SELF".equals(currentResource.getName())){
			return new ArrayList<ResourceId>();
		}
		String rootId = OrgUtil.getRootUpId();
		// An empty name or the root id means the tree root, whose children are the root orgs.
		if (StrFunc.isNull(currentResource.getName()) || StrFunc.compareStr(rootId, currentResource.getName())) {
			Collection<Org> orgs = orgService.findRootOrgs(context, new PageRequest()).list();
			return changeOrg2ResId(orgs);
		}else if (ResourceUtil.getMoudleType(currentResource.getId()).equals(getModuleType())) {
			Org org = (Org) currentResource.getResourceObj(Org.class);
			Collection<Org> list = orgService.findOrgs(context, org.getId(), false, new PageRequest()).list();
			return changeOrg2ResId(list);
		}else {
			VirtualOrg vorg = (VirtualOrg) currentResource.getResourceObj(VirtualOrg.class);
			Collection<Org> list = orgService.findOrgByVid(context, vorg.getParent(), vorg.getId(), new PageRequest()).list();
			return changeOrg2ResId(list);
		}
	}
	/**
	 * 由资源id获得实时资源
	 * 
	 * @param resId String  资源id
	 * @return ResourceId  返回资源id对应的实时资源 资源id对应的资源不存在时返回null
	 */
	public ResourceId getResourceId(String resId) {
		String name = ResourceUtil.getStrResId(resId).getName();
		String moudleType = getModuleType();
		if(ResourceUtil.getMoudleType(resId).equals(moudleType)){
			String rootId = OrgUtil.getRootUpId();
			// Root and "SELF" nodes are built without a query; every other name is read as an org
			// id.
			if (StrFunc.isNull(name)|| StrFunc.compareStr(rootId, name)) {
				return getResId(moudleType+name, "根机构", "com.mellavex.eacl.resource.orgrsourcehelper.rootorg", "&#xe1a5;");
			}else if("SELF".equals(name)){
                // The self node keeps the caller's resId unchanged.
                return getResId(resId, "机构自身", "com.mellavex.eacl.resource.orgrsourcehelper.selforg", "&#xe1a5;");
            }else {
				OrgService dao = getOrgService();
				Org org = dao.query(null, name, false);
				
				return (org == null) ? null :  org2ResId(org);
			}
		}else{
			return null;
		}
	}


	/**
	 * 由机构ID获得实时机构资源
	 *  
	 * @return ResourceId   机构ID对应的资源; 机构不存在时返回null
	 */
	public ResourceId getResByName(String name) {
		// Same lookup as the last branch of getResourceId, but without checking the module type.
		OrgService dao = getOrgService();
		Org org = dao.query(null, name, false);
		return (org == null) ? null : org2ResId(org);
	}
	
	public List<ResourceId> listResByParent(String name,
			ResourceTreeBound context) {
		return null;
	}
	
	/**由当前资源获取实体类对象
	 * @param currentResource 当前资源
	 * @return 实体对象
	 */
	public Object getResourceObj(ResourceId currentResource) {
		// Re-reads the Org from the service by node name on each call; ids of another module type
		// yield null.
		if (ResourceUtil.getMoudleType(currentResource.getId()).equals(getModuleType())) {
			OrgService orgService = getOrgService();
			return orgService.query(null, currentResource.getName(), false);
		}else {
			return null;
		}
	}
	/**
	 * 得到当前资源的父级资源名称
	 * @param currentResource
	 * @return 父级资源名称，此处总是null
	 */
	protected String getParentNameByRes(ResourceId currentResource) {
		return null;
	}

	public String getCaption(ResourceId currentResource) {
		 // Reads the caption from the node's attached Org; null when the node carries none.
		 Org obj = ((Org)currentResource.getResourceObj(Org.class));
		 if (obj != null) {
			 return obj.getCaption();
		 }
		 return null;
	}

	public String getIcon(ResourceId currentResource) {
		return "&#xe1a5;";
	}
	

	public String getOwner(ResourceId currentResource) {
		return null;
	}

}
