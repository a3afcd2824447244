/*
 * Serves the code group tree under /eacl/code, reusing the resource tree controller but listing
 * every child the bound allows, with no per-user filtering in this class. Nodes backed by a
 * dimension item also carry that item's real id as code, and matching uses the code group matcher.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.matcher.CodeGroupTreeNodeMatcher;
import com.mellavex.ecore.dim.IDimensionItem;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.eres.action.DefaultTreeNodeMatcher;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/eacl/code")
public class ActionCodeGroupTree extends ActionResourceTree {

	@Override
	protected void setTreeNode2Obj(HttpServletRequest req, ResourceId node,
			JSONObject obj, ResourceTreeBound bound) throws Exception {
		super.setTreeNode2Obj(req, node, obj, bound);
		IDimensionItem item = (IDimensionItem)node.getResourceObj(IDimensionItem.class);
		if (item != null) {
			// Nodes without a dimension item get no code field.
			obj.put("code",item.getRealId());
		}
	}

	@Override
	protected List<ResourceId> listChildren(ResourceId node, ResourceTreeBound bound) throws Exception {
		return node.listChildren(bound);
	}
	
	protected DefaultTreeNodeMatcher getMatcher() {
		return new CodeGroupTreeNodeMatcher();
	}
}
