/*
 * Holds the mapping description of a tree-shaped org entity whose properties are OrgProperty
 * objects, and writes it back out as a "mapping" XML document. addProperty, removeProperty and
 * updateProperty each rebuild two cached lists that split the properties by isSysfield into system
 * and extended groups; the two getters build those lists lazily on first use. saveToDocument emits
 * the entity, caches, properties and indexes nodes, then calls the protected hooks
 * addExtendedAttribute and addExtendedNode to add the org-specific property attributes and a tree
 * node.
 */
package com.mellavex.eacl.org.tree;

import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.jdbc.orm.CachePolicy;
import com.mellavex.jdbc.orm.Index;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.helper.SCTreeEntityInfoBean;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 树形结构实体，可以保存成mapping文件，并解析
 * 
 */
public class OrgEntityInfoBean extends SCTreeEntityInfoBean {

	private static final long serialVersionUID = -9014956908170050207L;

	/**
	 * The cast throws ClassCastException if the parent holds a property that is not an
	 * OrgProperty.
	 */
	public OrgProperty getProperty(String propertyName) {
		return (OrgProperty) super.getProperty(propertyName);
	}

	/**
	 * A property is replaced only when one with the same name already exists; an unknown name is
	 * ignored without error. The method is synchronized on this bean, the same lock loadProperties
	 * uses.
	 */
	public synchronized void updateProperty(OrgProperty property) {
		String propertyName = property.getName();
		if (this.getProperty(propertyName) != null) {
			this.removeProperty(propertyName);
			addProperty(property);
			loadProperties();//重新加载属性列表
		}
	}

	/**
	 * Null until the first loadProperties call. It is always reassigned together with
	 * extProperties, so the two lists describe the same snapshot of the property list.
	 */
	private List<OrgProperty> sysProperties = null;

	private List<OrgProperty> extProperties = null;

	/**
	 * Returns an iterator over the current list object. loadProperties assigns new lists rather
	 * than clearing them, so an iterator obtained earlier keeps walking the older snapshot.
	 */
	public Iterator<OrgProperty> getExtProperties() {
		if (null == extProperties) {
			loadProperties();
		}
		return extProperties.iterator();
	}

	/**
	 * Every add rebuilds both cached lists, which keeps the system/extended split in step with the
	 * parent's property list.
	 */
	public void addProperty(Property prop) {
		super.addProperty(prop);
		loadProperties();
	}

	public void removeProperty(String propname) {
		super.removeProperty(propname);
		loadProperties();
	}

	public Iterator<OrgProperty> getSysProperties() {
		if (null == sysProperties) {
			loadProperties();
		}
		return sysProperties.iterator();
	}

	/**
	 * 保存为xml文档
	 */
	public Document saveToDocument() {
		Document doc = null;
		try {
			//创建XML文档
			doc = XmlFunc.createDocument("mapping");
		} catch (Exception e) {
			// Any failure to create the document is rethrown as an ORMException carrying a message
			// key, so callers see a single exception type.
			throw new ORMException("com.mellavex.jdbc.orm.entityinfobean.createdocfail", "创建Document失败", e);
		}
		Element root = doc.getDocumentElement();
		Element entity = addNode(doc, root, "entity");
		entity.setAttribute("name", this.getEntityName());
		entity.setAttribute("table", this.getTable());
		entity.setAttribute("bean", this.getBean().getName());
		//保存缓存信息
		Element caches = addNode(doc, entity, "caches");
		CachePolicy cachePolicy = this.getCachePolicy();
		if (cachePolicy != null) {
			Element cache = addNode(doc, caches, "cache");
			cache.setAttribute("enable", Boolean.toString(cachePolicy.isEnable()));
			cache.setAttribute("maxsize", String.valueOf(cachePolicy.getMaxsize()));
			cache.setAttribute("idletime", String.valueOf(cachePolicy.getIdleTime()));
			cache.setAttribute("livetime", String.valueOf(cachePolicy.getLiveTime()));
			cache.setAttribute("policy", cachePolicy.getPolicy().toString());
			cache.setAttribute("overflowtodisk", String.valueOf(cachePolicy.isOverflowToDisk()));
		}
		Element properties = addNode(doc, entity, "properties");
		if (this.getProperties() != null) {
			List<Property> allProperties = this.getProperties();
			for (int i = 0; i < allProperties.size(); i++) {
				// Each property is cast to OrgProperty, so a property of another type stops the
				// save with ClassCastException.
				OrgProperty tempProperty = (OrgProperty) allProperties.get(i);
				Element property = addNode(doc, properties, "property");
				property.setAttribute("name", tempProperty.getName());
				if (!StrFunc.isNull(tempProperty.getFieldName())) {
					property.setAttribute("field", tempProperty.getFieldName());
				}
				if (!StrFunc.isNull(tempProperty.getCaption())) {
					property.setAttribute("caption", tempProperty.getCaption());
				}
				// The primary key is marked only with pk="true", and its unique and nullable flags
				// are not written. Other properties get unique only when it is true and nullable
				// only when it is false, so values matching those cases are left out.
				if (tempProperty.equals(this.getPrimaryKey())) {
					property.setAttribute("pk", "true");
				} else {
					if (tempProperty.isUnique()) {
						property.setAttribute("unique", Boolean.toString(tempProperty.isUnique()));
					}
					if (!tempProperty.isNullable()) {
						property.setAttribute("nullable", Boolean.toString(tempProperty.isNullable()));
					}
				}
				char typeValue = tempProperty.getType();
				property.setAttribute("type", String.valueOf(typeValue));
				// Length is written only for types 'I', 'C' and 'N', autoinc only for 'I', and
				// scale only for 'N'; for example, a type 'N' property gets both length and scale.
				if (typeValue == 'I' || typeValue == 'C' || typeValue == 'N') {
					property.setAttribute("length", Integer.toString(tempProperty.length()));
				}
				if (typeValue == 'I' && tempProperty.isAutoInc()) {
					property.setAttribute("autoinc", "true");
				}
				if (typeValue == 'N') {
					property.setAttribute("scale", Integer.toString(tempProperty.getScale()));
				}

				// 扩充了属性信息
				addExtendedAttribute(property, tempProperty);
			}
		}
		Element indexes = addNode(doc, entity, "indexes");
		List<Index> listIndexes = listIndexes();
		// A null index list still leaves an empty indexes element.
		for (int i = 0; listIndexes != null && i < listIndexes.size(); i++) {
			Index tempIndex = (Index) listIndexes.get(i);
			Element index = addNode(doc, indexes, "index");
			index.setAttribute("name", tempIndex.getIndexName());
			index.setAttribute("fields", tempIndex.getIndexFields());
			index.setAttribute("unique", Boolean.toString(tempIndex.isUnique()));
		}

		// 扩充了树形结构信息
		addExtendedNode(doc, entity);

		return doc;
	}

	// 由于SCTree没有Mapping文件，所以使用<Tree>节点来替代
	// <Tree root="eacl.h_org.ROOTID" id="ORGID" upid="UPORGID" btype="BTYPE"
	// upids="UPIDS"/>
	protected void addExtendedNode(Document doc, Element entity) {
		// Writes the tree settings (root, id, upid, btype, upids) as attributes on a tree child of
		// the entity element, which saveToDocument adds after the indexes node.
		Element treeinfo = addNode(doc, entity, "tree");
		treeinfo.setAttribute("root", this.getRootUpid());
		treeinfo.setAttribute("id", this.getIdPropertyName());
		treeinfo.setAttribute("upid", this.getUpIdPropertyName());
		treeinfo.setAttribute("btype", this.getBtypePropertyName());
		treeinfo.setAttribute("upids", this.getUpidsPropertyName());
	}

	// 对标准的mapping扩展属性定义
	protected void addExtendedAttribute(Element property, OrgProperty tempProperty) {
		setAttribute(property, "visible", Boolean.valueOf(tempProperty.isVisible()));
		setAttribute(property, "canModify", Boolean.valueOf(tempProperty.isCanModify()));
		setAttribute(property, "codeName", tempProperty.getCodeName());
		setAttribute(property, "captionkey", tempProperty.getCaptionKey());

		// onlyAcceptLeaf, displayformat, inputMode and upcode are written only for properties with
		// a code name, matching the parser, which reads upcode only in that case.
		if (!StrFunc.isNull(tempProperty.getCodeName())) {
			setAttribute(property, "onlyAcceptLeaf", Boolean.valueOf(tempProperty.isOnlyAcceptLeaf()));
			setAttribute(property, "displayformat", tempProperty.getDisplayformat());
			setAttribute(property, "inputMode", tempProperty.getInputMode());

			Expression upcode = tempProperty.getUpCode();
			if (upcode != null) {
				XmlFunc.addNodeCDATAValue(property, "upcode", upcode.toString());
			}
		}
		setAttribute(property, "description", tempProperty.getDescription());

		Expression defaultValue = tempProperty.getDefaultValue();
		if (defaultValue != null) {
			// Expressions are stored as CDATA child elements holding their toString text.
			XmlFunc.addNodeCDATAValue(property, "defaultValue", defaultValue.toString());
		}
	}

	protected void setAttribute(Element property, String attributeName, Object obj) {
		// A true Boolean is written as "true". Any other value is written as its String.valueOf
		// text unless StrFunc.isNull rejects that text; a null object reaches that test as the
		// text "null".
		if (obj instanceof Boolean && StrFunc.parseBoolean(obj, false)) {
			property.setAttribute(attributeName, "true");
		} else {
			String attr = String.valueOf(obj);
			if (!StrFunc.isNull(attr)) {
				property.setAttribute(attributeName, attr);
			}
		}
	}

	/**
	 * Replaces both lists with new ones and puts each property into exactly one of them by
	 * isSysfield.
	 */
	private synchronized void loadProperties() {
		sysProperties = new ArrayList();
		extProperties = new ArrayList();
		List<Property> properties = this.getProperties();
		for (int i = 0; i < properties.size(); i++) {
			OrgProperty property = (OrgProperty) properties.get(i);
			if (!property.isSysfield()) {
				extProperties.add(property);
			} else {
				sysProperties.add(property);
			}
		}
	}

	/**
	 * Sets only the root, id and upid settings; btype and upids keep their previous values.
	 */
	public void setTreeProperty(String root, String id, String upid) {
		this.setRootUpid(root);
		this.setIdPropertyName(id);
		this.setUpIdPropertyName(upid);
	}

}
