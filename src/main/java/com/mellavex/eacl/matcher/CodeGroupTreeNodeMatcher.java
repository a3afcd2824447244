/*
 * Matches a tree node by the parent rule first. Failing that, it searches textPattern in the last
 * '$'-separated part of the node id.
 */
package com.mellavex.eacl.matcher;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.action.DefaultTreeNodeMatcher;

import java.util.regex.Matcher;

public class CodeGroupTreeNodeMatcher extends DefaultTreeNodeMatcher {

	@Override
	public boolean match(ResourceId treenode) {
		boolean bool = super.match(treenode);
		if (!bool)
			bool = matchId(treenode);
		return bool;
	}

	private boolean matchId(ResourceId treenode) {
		if (treenode == null)
			return false;
		String id = treenode.getId();
		// Example: id grp$001 gives 001, and an id with no '$' is used whole.
		String[] ids = id.split("\\$");
		String codeId = ids[ids.length-1];
		if (textPattern == null)
			return false;
		Matcher m = textPattern.matcher(codeId == null ? "" : codeId);
		return m.find();
	}
}
