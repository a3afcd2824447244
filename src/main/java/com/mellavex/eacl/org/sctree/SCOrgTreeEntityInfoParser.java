/*
 * Organisation tree parser whose only change is to supply an SCOrgEntityInfoBean.
 */
package com.mellavex.eacl.org.sctree;

import com.mellavex.eacl.org.tree.OrgTreeEntityInfoParser;

import org.w3c.dom.Document;

public class SCOrgTreeEntityInfoParser extends OrgTreeEntityInfoParser {

	public SCOrgTreeEntityInfoParser(Document doc) {
		super(doc);
	}

	@Override
	protected SCOrgEntityInfoBean createEntityInfoBean() {
		return new SCOrgEntityInfoBean();
	}
}
