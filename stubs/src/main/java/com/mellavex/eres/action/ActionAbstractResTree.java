// Stand-in for the platform's base of a resource-tree controller: answers the tree commands as JSON through its hooks.
package com.mellavex.eres.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eres.resource.DefaultResourceId;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.StrFunc;

public abstract class ActionAbstractResTree {
	protected abstract ResourceTree getResTree();

	/** The node of the id, or null when it does not exist. */
	protected abstract ResourceId createTreeNode(String id);

	/**
	 * The tree commands, picked by the parameter action (node JSON: {id,caption,leaf,...} from setTreeNode2Obj;
	 * a path: the ids from the start node startuid down to the node):
	 * children (default): the child nodes of id, or of the start node without id, as an array;
	 * start: the start node; path: the path of id, walked up through getParent (to the root without startuid);
	 * search: the nodes under the start node whose caption matches text (wildcards * ?), at most max (100),
	 * each with its path; locate: the path of the first match after the node after, depth first, or [].
	 */
	@RequestMapping(produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String execute(HttpServletRequest req) throws Exception {
		String action = StrFunc.null2default(req.getParameter("action"), "children"), id = req.getParameter("id"),
				startuid = req.getParameter("startuid");
		ResourceTreeBound bound = getBound(req);
		switch (action) {
		case "children": {
			JSONArray arr = new JSONArray();
			for (ResourceId c : children(StrFunc.isNull(id) ? startNode(startuid) : node(id), bound))
				arr.put(toJson(req, c, bound));
			return arr.toString();
		}
		case "start":
			return toJson(req, startNode(startuid), bound).toString();
		case "path": {
			LinkedList<String> path = new LinkedList<>();
			Set<String> seen = new HashSet<>();
			for (ResourceId n = node(id); n != null && seen.add(n.getId()); n = n.getId().equals(startuid) ? null : getParent(n, bound))
				path.addFirst(n.getId());
			return new JSONArray(path).toString();
		}
		case "search":
		case "locate": {
			DefaultTreeNodeMatcher matcher = getMatcher();
			matcher.textPattern = StrFunc.isNull(req.getParameter("text")) ? null : StrFunc.wildcard2RegexPattern(req.getParameter("text"));
			ResourceId start = startNode(startuid);
			List<Object[]> found = new ArrayList<>();
			String after = req.getParameter("after");
			boolean[] passed = { StrFunc.isNull(after) || after.equals(start.getId()) };
			int max = "locate".equals(action) ? 1 : StrFunc.parseInt(req.getParameter("max"), 100);
			List<String> path = new ArrayList<>();
			path.add(start.getId());
			Set<String> seen = new HashSet<>(path);
			walk(start, path, bound, seen, (n, p) -> {
				if (!passed[0])
					passed[0] = n.getId().equals(after);
				else if (matcher.match(n))
					found.add(new Object[] { n, new JSONArray(p) });
				return found.size() < max;
			});
			if ("locate".equals(action))
				return found.isEmpty() ? "[]" : found.get(0)[1].toString();
			JSONArray arr = new JSONArray();
			for (Object[] f : found)
				arr.put(toJson(req, (ResourceId) f[0], bound).put("path", f[1]));
			return arr.toString();
		}
		default:
			throw new RuntimeException4I18N("com.mellavex.eres.action.actionabstractrestree.unknownaction", "不支持的树操作：{0}", action);
		}
	}

	/** The bound of the request: filterTypes and leafTypes, comma-separated id prefixes. */
	protected ResourceTreeBound getBound(HttpServletRequest req) {
		ResourceTreeBound bound = new ResourceTreeBound();
		bound.setFilterTypes(req.getParameter("filterTypes"));
		bound.setLeafTypes(req.getParameter("leafTypes"));
		return bound;
	}

	protected ResourceId createStartTreeNode(String startuid) {
		return createTreeNode(startuid);
	}

	/** Writes id, caption (in the request's language) and whether the node shows no children. */
	protected void setTreeNode2Obj(HttpServletRequest req, ResourceId node, JSONObject obj, ResourceTreeBound bound) throws Exception {
		obj.put("id", node.getId());
		obj.put("caption", StrFunc.null2blank(node.getCaption(ServletFunc.getLocale(req))));
		obj.put("leaf", DefaultResourceId.matches(bound.getLeafTypes(), node.getId()) || children(node, bound).isEmpty());
	}

	/** The parent set on the node as its property parentRes, else its parent in the resource tree. */
	protected ResourceId getParent(ResourceId node, ResourceTreeBound bound) {
		Object p = node.getProperty("parentRes");
		return p instanceof ResourceId ? (ResourceId) p : node.getParentNode();
	}

	protected List<ResourceId> listChildren(ResourceId node, ResourceTreeBound bound) throws Exception {
		return node.listChildren(bound);
	}

	/** True drops the child: a node of the bound's filter types. */
	protected boolean filterResId(ResourceId child, ResourceTreeBound bound) {
		return DefaultResourceId.matches(bound.getFilterTypes(), child.getId());
	}

	protected DefaultTreeNodeMatcher getMatcher() {
		return new DefaultTreeNodeMatcher();
	}

	private List<ResourceId> children(ResourceId node, ResourceTreeBound bound) throws Exception {
		List<ResourceId> list = new ArrayList<>();
		List<ResourceId> l = listChildren(node, bound);
		if (l != null)
			for (ResourceId c : l)
				if (c != null && !filterResId(c, bound))
					list.add(c);
		return list;
	}

	/** Depth first below node; visit gets each node with its path and returns false to stop. */
	private boolean walk(ResourceId node, List<String> path, ResourceTreeBound bound, Set<String> seen,
			BiPredicate<ResourceId, List<String>> visit) throws Exception {
		for (ResourceId c : children(node, bound)) {
			if (!seen.add(c.getId()))
				continue;
			path.add(c.getId());
			boolean go = visit.test(c, path) && walk(c, path, bound, seen, visit);
			path.remove(path.size() - 1);
			if (!go)
				return false;
		}
		return true;
	}

	private JSONObject toJson(HttpServletRequest req, ResourceId node, ResourceTreeBound bound) throws Exception {
		JSONObject obj = new JSONObject();
		setTreeNode2Obj(req, node, obj, bound);
		return obj;
	}

	private ResourceId startNode(String startuid) {
		if (StrFunc.isNull(startuid))
			throw new RuntimeException4I18N("com.mellavex.eres.action.actionabstractrestree.nostart", "缺少树的起始节点参数startuid");
		return exists(createStartTreeNode(startuid), startuid);
	}

	private ResourceId node(String id) {
		return exists(StrFunc.isNull(id) ? null : createTreeNode(id), id);
	}

	private static ResourceId exists(ResourceId node, String id) {
		if (node == null)
			throw new RuntimeException4I18N("com.mellavex.eres.action.actionabstractrestree.notexists", "树节点\"{0}\"不存在", id);
		return node;
	}
}
