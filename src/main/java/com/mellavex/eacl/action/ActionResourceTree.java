/*
 * Serves a resource tree as JSON under /eacl/listtree, adding tenant-aware navigation and
 * view-permission filtering to the base tree action. getBound copies the "displaytenant" request
 * parameter into the bound's context. Both getParent and listChildren read that flag back,
 * defaulting to true, to decide whether to reroute through the login's "tenantresids" map.
 * listChildren follows a mapped node to its replacement, then keeps only the children a non-admin
 * login may view. setTreeNode2Obj adds an icon and a link to each node's JSON.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.util.TenantUtil;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eres.action.ActionAbstractResTree;
import com.mellavex.eweb.actionsmgr.ActionMapping;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/eacl/listtree")
public class ActionResourceTree extends ActionAbstractResTree {
	
	@Autowired
	private ResourceTree resTree;

	protected ResourceTree getResTree() {
		return resTree;
		
	}

	
	/**
	 * The id is resolved through the injected tree, and a lookup failure is rethrown as a runtime
	 * exception whose message asks the user to refresh and retry.
	 */
	protected ResourceId createTreeNode(String id) {
		try {
			return this.getResTree().getResource(id);
		} catch (Exception e){
			ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actionresourcetree.refreshtree" ,"{0}请刷新后重试！"
								,new Object[]{e.getMessage()});			
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionresourcetree.resourceidnoteixtrefresh"
					,"所访问资源\"{0}\"不存在或已被删除，请刷新后重试!", new Object[]{id});
			return null;
		}
	}
	
	protected ResourceTreeBound getBound(HttpServletRequest req){
		ResourceTreeBound bound = super.getBound(req);
		// The raw parameter is stored here because getParent and listChildren only receive the
		// bound; a missing parameter later parses to true.
		bound.setContext("displaytenant", req.getParameter("displaytenant"));
		return bound;
		
	}
	
	protected void setTreeNode2Obj(HttpServletRequest req,
			ResourceId node,JSONObject obj, ResourceTreeBound bound)
			throws Exception {
		super.setTreeNode2Obj(req, node, obj, bound);
		obj.put("img0", StrFunc.null2blank(node.getIcon()));
		
		// A node's own "urllink" property takes priority, and the cast assumes it is a String when
		// present.
		Object linkobj = node.getProperty("urllink");
		String link = (String)linkobj;
		// Only when urllink is empty is the link looked up from the action mapping registered
		// under the node id.
		if (StrFunc.isNull(link)) {
			String actionURL = ActionMapping.getInstance().getActionURL(
					node.getId());
			link = StrFunc.null2blank(actionURL);
		} 
		obj.put("link", link);
	
	}

	protected ResourceId getParent(ResourceId node, ResourceTreeBound bound) {
		ResourceId parent = super.getParent(node, bound);
		Login login = WebUtils.getLogin();
		// A missing or unparsable flag defaults to true, so tenant rerouting applies unless the
		// request turns it off.
		boolean displaytenant = StrFunc.parseBoolean(bound.getContext("displaytenant", String.class), true);
		if (displaytenant && TenantUtil.isTenant(login)) {
			HashMap<String, String> tenantres = login.getProperty("tenantresids", HashMap.class);
			// A parent that appears as a target (a value) in the tenant map is hidden by stepping
			// up one more level, matching listChildren, which jumps from a mapped key node into
			// the target's children.
			if (tenantres != null && tenantres.containsValue(parent.getId())) {
				return super.getParent(parent, bound);
			}
		}
		return parent;
	}
	
	protected List<ResourceId> listChildren(ResourceId node,
			ResourceTreeBound bound) throws Exception {

		boolean displaytenant = StrFunc.parseBoolean(bound.getContext("displaytenant", String.class), true);
		
		Login login = WebUtils.getLogin();
		if (displaytenant && TenantUtil.isTenant(login)) {
			HashMap<String, String> tenantres = login.getProperty("tenantresids", HashMap.class);
			// A node present as a key is replaced by its mapped resource, and listing restarts
			// there, so the tenant check runs again on the replacement.
			if (tenantres != null && tenantres.containsKey(node.getId())) {
				ResourceId child = ResourceUtil.getResource(tenantres.get(node.getId()));
				return listChildren(child, bound);
			}
		}
		
		List<ResourceId> childs =  node.listChildren(bound);
		
		// Admins get every child returned by the node, with no permission check.
		if(login.isAdmin()){
			return childs;
		}
		
		
		PmChecker pmChecker = login.getPmChecker();
		List<ResourceId> resid = new ArrayList<ResourceId>();
		// A null or empty child list gives a new empty list rather than null.
		if (childs == null || childs.isEmpty()) {
			return resid;
		}
		// The parent chain is computed once from the first child and reused for every sibling,
		// since all children share the same ancestors.
		Collection<ResourceId> parents = ResourceUtil.listParentResource(childs.get(0));
		
		for(int i=0;i<childs.size();i++){
			ResourceId child = childs.get(i);
			// Only children that pass the VIEW operation check are kept, in their original order.
			boolean  check = pmChecker.check(child, parents,ResourceOper.VIEW.getOperId());
			if(check){
				resid.add(child);
			}
		}
		return resid;
	}


}
