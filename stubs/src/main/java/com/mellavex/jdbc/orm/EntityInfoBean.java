// Stand-in for the platform's ORM entity bean.
package com.mellavex.jdbc.orm;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EntityInfoBean<T> implements EntityInfo<T>, Serializable {
	private static final long serialVersionUID = 1L;
	private String entityName, table, primaryKey;
	private Class<T> bean;
	private final List<Property> properties = new ArrayList<Property>();
	private CachePolicy cachePolicy;
	private List<Index> indexes;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public Class<T> getBean() {
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setBean(Class bean) {
		this.bean = bean;
	}

	public Property getProperty(String name) {
		for (Property p : properties)
			if (p.getName().equals(name))
				return p;
		return null;
	}

	public Property getPropertyIgoreCase(String name) {
		for (Property p : properties)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	/** Case-insensitive lookup by field (column) name. */
	public Property getPropertyByField(String fieldName) {
		for (Property p : properties)
			if (p.getFieldName() != null && p.getFieldName().equalsIgnoreCase(fieldName))
				return p;
		return null;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public void addProperty(Property prop) {
		properties.add(prop);
	}

	public void addProperty(List<Property> props) {
		for (Property p : props)
			addProperty(p);
	}

	public void removeProperty(String name) {
		properties.removeIf(p -> p.getName().equals(name));
	}

	public void removeAllProperty() {
		properties.clear();
	}

	public void setPrimaryKey(String propName) {
		this.primaryKey = propName;
	}

	public Property getPrimaryKey() {
		Property p = primaryKey == null ? null : getProperty(primaryKey);
		if (p != null)
			return p;
		for (Property q : properties)
			if (q.isPrimaryKey())
				return q;
		return null;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public List<Index> listIndexes() {
		return indexes;
	}

	public void addIndex(Index index) {
		if (indexes == null)
			indexes = new ArrayList<Index>();
		indexes.add(index);
	}

	/** The mapping XML of this entity (format of EntityInfoParser). */
	public Document saveToDocument() {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.entityinfobean.createdocfail", "创建Document失败", e);
		}
		doc.appendChild(doc.createElement("mapping"));
		Element entity = addNode(doc, doc.getDocumentElement(), "entity");
		entity.setAttribute("name", entityName);
		entity.setAttribute("table", table);
		if (bean != null)
			entity.setAttribute("bean", bean.getName());
		if (cachePolicy != null) {
			Element c = addNode(doc, addNode(doc, entity, "caches"), "cache");
			c.setAttribute("enable", String.valueOf(cachePolicy.isEnable()));
			c.setAttribute("maxsize", String.valueOf(cachePolicy.getMaxsize()));
			c.setAttribute("idletime", String.valueOf(cachePolicy.getIdleTime()));
			c.setAttribute("livetime", String.valueOf(cachePolicy.getLiveTime()));
			c.setAttribute("policy", cachePolicy.getPolicy().toString());
			c.setAttribute("overflowtodisk", String.valueOf(cachePolicy.isOverflowToDisk()));
		}
		Element props = addNode(doc, entity, "properties");
		Property pk = getPrimaryKey();
		for (Property p : properties) {
			Element e = addNode(doc, props, "property");
			e.setAttribute("name", p.getName());
			if (p.getFieldName() != null)
				e.setAttribute("field", p.getFieldName());
			if (p.getCaption() != null)
				e.setAttribute("caption", p.getCaption());
			if (p == pk)
				e.setAttribute("pk", "true");
			if (p.isUnique())
				e.setAttribute("unique", "true");
			if (!p.isNullable())
				e.setAttribute("nullable", "false");
			e.setAttribute("type", String.valueOf(p.getType()));
			e.setAttribute("length", String.valueOf(p.length()));
			e.setAttribute("scale", String.valueOf(p.getScale()));
			if (p.isAutoInc())
				e.setAttribute("autoinc", "true");
		}
		Element idx = addNode(doc, entity, "indexes");
		if (indexes != null)
			for (Index i : indexes) {
				Element e = addNode(doc, idx, "index");
				e.setAttribute("name", i.getIndexName());
				e.setAttribute("fields", i.getIndexFields());
				e.setAttribute("unique", String.valueOf(i.isUnique()));
			}
		return doc;
	}

	/** Writes saveToDocument() as UTF-8 XML. */
	public void saveTo(OutputStream out) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(saveToDocument()), new StreamResult(out));
		} catch (ORMException e) {
			throw e;
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.entityinfobean.savefail", "保存实体定义失败", e);
		}
	}

	/** Creates a child element of parent and returns it. */
	protected static Element addNode(Document doc, Node parent, String tag) {
		if (doc == null || parent == null || tag == null)
			throw new ORMException("com.mellavex.jdbc.orm.entityinfobean.addnodefail", "添加节点失败");
		Element e = doc.createElement(tag);
		parent.appendChild(e);
		return e;
	}

	public String toString() {
		return entityName + "(" + table + ")";
	}
}
