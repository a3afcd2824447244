// Stand-in for the platform's entity-to-table-definition writer.
package com.mellavex.jdbc.orm.helper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Index;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;

public class XmlWriter {
	/**
	 * The table definition DbDefiner.repairTable reads: <table name><field name type length scale nullable
	 * autoinc/>...<primarykey fields/><index name fields unique/></table>. A slowly-changing tree keys on id and fromdate.
	 */
	public static Document entityToDbdfinerDoc(EntityInfo<?> e) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new ORMException("com.mellavex.jdbc.orm.entityinfobean.createdocfail", "创建Document失败", ex);
		}
		Element t = doc.createElement("table");
		doc.appendChild(t);
		t.setAttribute("name", e.getTable());
		for (Property p : e.getProperties()) {
			Element f = doc.createElement("field");
			t.appendChild(f);
			f.setAttribute("name", p.getFieldName());
			f.setAttribute("type", String.valueOf(p.getType()));
			f.setAttribute("length", String.valueOf(p.length()));
			f.setAttribute("scale", String.valueOf(p.getScale()));
			f.setAttribute("nullable", String.valueOf(p.isNullable() && !p.isPrimaryKey() && p != e.getPrimaryKey()));
			f.setAttribute("autoinc", String.valueOf(p.isAutoInc()));
		}
		List<String> pk = new ArrayList<>();
		if (e.getPrimaryKey() != null)
			pk.add(e.getPrimaryKey().getFieldName());
		if (e instanceof SCTreeEntityInfo && ((SCTreeEntityInfo<?>) e).getFromDatePropertyName() != null) {
			Property from = e.getPropertyIgoreCase(((SCTreeEntityInfo<?>) e).getFromDatePropertyName());
			if (from != null && !pk.isEmpty())
				pk.add(from.getFieldName());
		}
		if (!pk.isEmpty()) {
			Element k = doc.createElement("primarykey");
			t.appendChild(k);
			k.setAttribute("fields", String.join(",", pk));
		}
		if (e.listIndexes() != null)
			for (Index i : e.listIndexes()) {
				Element x = doc.createElement("index");
				t.appendChild(x);
				List<String> fs = new ArrayList<>();
				for (String f : i.getIndexFields().split(",")) {
					Property p = e.getPropertyIgoreCase(f.trim());
					fs.add(p == null ? f.trim() : p.getFieldName());
				}
				x.setAttribute("name", i.getIndexName() == null ? "" : i.getIndexName());
				x.setAttribute("fields", String.join(",", fs));
				x.setAttribute("unique", String.valueOf(i.isUnique()));
			}
		return doc;
	}
}
