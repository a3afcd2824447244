/*
 * Serves the resource tree shown on the authorization page, building on the shared resource tree
 * controller. Each node gains its icon, and the tree's bound merges in filter and leaf types
 * registered with the helper factory. For non-admin users, a child node is kept only when the
 * login passes a view permission check on it. Nodes the base class keeps are handed to the helper
 * for a further filter decision.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.pmchecker.AuthPmTreeHelperFactory;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eres.action.ActionAbstractResTree;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/eacl/pmtree")
public class ActionAuthPmTree extends ActionAbstractResTree {
	
	@Autowired
	private ResourceTree resTree;
	
	@Autowired(required=false)
	private AuthPmTreeHelperFactory authTree;
	
	@Autowired
	private PmFactory pmFactory;

	@Override
	protected void setTreeNode2Obj(HttpServletRequest req, ResourceId node, JSONObject obj, ResourceTreeBound bound) throws Exception {
		super.setTreeNode2Obj(req, node,obj,bound);
		obj.put("img0", StrFunc.null2blank(node.getIcon()));
	}
	
	/**
	 * 左侧树数据权限控制，过滤
	 * 授权管理这边不提供过滤，将所有树展示出来，使用登记下来的（由其他模块插入）显示或者隐藏的节点类型来过滤
	 */
	@Override
	protected ResourceTreeBound getBound(HttpServletRequest req) {
		ResourceTreeBound bound = super.getBound(req);
		
		// Registered types are appended to the request's own list: a base of a,b plus a helper
		// value of c gives a,b,c; an empty base list is replaced by the helper's value, and an
		// empty helper value leaves a non-empty base list unchanged.
		String filterTypes = ArrayFunc.array2Str(bound.getFilterTypes(), ",");
		String addFilterTypes = authTree.getFilterTypes();
		if(!StrFunc.isNull(filterTypes)){
			if(!StrFunc.isNull(addFilterTypes)){
				bound.setFilterTypes(filterTypes + "," + addFilterTypes);
			}
		}else{
			bound.setFilterTypes(addFilterTypes);
		}
		
		
		// Leaf types are merged by the same rule as filter types.
		String leafTypes = ArrayFunc.array2Str(bound.getLeafTypes(), ",");
		String addLeafTypes = authTree.getLeafTypes();
		if(!StrFunc.isNull(leafTypes)){
			if(!StrFunc.isNull(addLeafTypes)){
				bound.setLeafTypes(leafTypes + "," + addLeafTypes);
			}
		}else{
			bound.setLeafTypes(addLeafTypes);
		}
		
		return bound;
	}

	protected ResourceTree getResTree() {
		return resTree;
	}
	
	/**
	 * 获取树节点，不存在时给出报错信息
	 */
	protected ResourceId createTreeNode(String id) {
		// Any lookup failure becomes a runtime error that tells the user to refresh and retry.
		try {
			return getResTree().getResource(id);
		} catch (Exception e) {
			// 如果系统模块获取树节点发生异常，应该提示方式。
			ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actionresourcetree.refreshtree", "{0}请刷新后重试！",new Object[]{e.getMessage()});
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionresourcetree.resourceidnoteixtrefresh", "所访问资源\"{0}\"不存在或已被删除，请刷新后重试!", new Object[]{id});
		}
		return null;
	}
	
	protected List<ResourceId> listChildren(ResourceId node,ResourceTreeBound bound) throws Exception{
		List<ResourceId> childs = node.listChildren(bound);
		Login login = WebUtils.getLogin();
		// Admins see every child without a permission check.
		if(login.isAdmin()){
			return childs;
		}
		List<ResourceId> resid = new ArrayList<ResourceId>();
		if(childs==null||childs.isEmpty()){
			return resid;
		}
		//获取所有父节点，用来匹配相似资源
		Collection<ResourceId> parents=ResourceUtil.listParentResource(childs.get(0));
		// Parents are read once from the first child and reused for every sibling, since children
		// of one node share their ancestors; each child must pass the VIEW check against them to
		// be kept.
		PmChecker checker = pmFactory.createAuthPmChecker(login);
		for (ResourceId rid : childs) {
			boolean check = checker.check(rid,parents,ResourceOper.VIEW.getOperId());
			if(check){
				resid.add(rid);
			}
		}
		return resid;
	}
	
	@Override
	protected boolean filterResId(ResourceId childnode, ResourceTreeBound bound){
		// A node the base class already filters stays filtered; otherwise the helper decides.
		boolean filter=super.filterResId(childnode, bound);
		if(!filter){
			return authTree.doFilter(childnode);
		}
		return true;
	}

}
