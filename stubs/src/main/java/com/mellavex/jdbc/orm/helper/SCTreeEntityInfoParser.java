// Stand-in for the platform's tree mapping parser.
package com.mellavex.jdbc.orm.helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.mellavex.jdbc.orm.EntityInfoParser;
import com.mellavex.jdbc.orm.PropertyBean;

/** Also reads <tree root id upid btype upids/> and the optional <slowlychange fromdate todate/>. */
public class SCTreeEntityInfoParser extends EntityInfoParser {
	public SCTreeEntityInfoParser(Document doc) {
		super(doc);
	}

	@SuppressWarnings("rawtypes")
	protected SCTreeEntityInfoBean createEntityInfoBean() {
		return new SCTreeEntityInfoBean();
	}

	protected PropertyBean createPropertyBean() {
		return new PropertyBean();
	}

	@SuppressWarnings("rawtypes")
	protected SCTreeEntityInfoBean parseEntityElement(Element el) {
		SCTreeEntityInfoBean e = (SCTreeEntityInfoBean) super.parseEntityElement(el);
		Element tree = child(el, "tree");
		if (tree != null) {
			if (tree.getAttribute("root").length() > 0)
				e.setRootUpid(tree.getAttribute("root"));
			e.setIdPropertyName(attr(tree, "id"));
			e.setUpIdPropertyName(attr(tree, "upid"));
			e.setBtypePropertyName(attr(tree, "btype"));
			e.setUpidsPropertyName(attr(tree, "upids"));
		}
		Element sc = child(el, "slowlychange");
		if (sc != null) {
			e.setFromDatePropertyName(attr(sc, "fromdate"));
			e.setToDatePropertyName(attr(sc, "todate"));
		}
		return e;
	}

	private static String attr(Element e, String name) {
		String v = e.getAttribute(name).trim();
		return v.length() == 0 ? null : v;
	}
}
