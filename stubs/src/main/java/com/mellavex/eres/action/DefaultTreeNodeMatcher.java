// Stand-in for the platform's tree search matcher: finds the search text in a node's caption.
package com.mellavex.eres.action;

import java.util.regex.Pattern;

import com.mellavex.ecore.resource.ResourceId;

public class DefaultTreeNodeMatcher {
	/** The search text as a case-insensitive wildcard pattern ('*', '?'), for find(); null when there is no text. */
	protected Pattern textPattern;

	/** True when the search text occurs in the node's caption. */
	public boolean match(ResourceId treenode) {
		if (treenode == null || textPattern == null)
			return false;
		String caption = treenode.getCaption();
		return caption != null && textPattern.matcher(caption).find();
	}
}
