/*
 * Extends the organisation entity XML so that the mapping records the fromdate and todate property
 * names. Each property that is marked as slowly changing gets the flag slowgrowth="true".
 */
package com.mellavex.eacl.org.sctree;

import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SCOrgEntityInfoBean extends OrgEntityInfoBean {

	@Override
	protected void addExtendedNode(Document doc, Element entity) {
		super.addExtendedNode(doc, entity);
		Element scinfo = addNode(doc, entity, "slowlychange");
		scinfo.setAttribute("fromdate", getFromDatePropertyName());
		scinfo.setAttribute("todate", getToDatePropertyName());
	}
	
	@Override
	protected void addExtendedAttribute(Element property, OrgProperty tempProperty) {
		super.addExtendedAttribute(property, tempProperty);
		if (tempProperty.isSlowchange())
			property.setAttribute("slowgrowth", "true");
	}
	
}
