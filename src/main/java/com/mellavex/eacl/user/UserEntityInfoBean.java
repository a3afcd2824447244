/*
 * Holds the ORM mapping of the user entity and keeps two derived lists that split its properties
 * into system and extension fields according to UserProperty.isSysfield. Every addProperty and
 * removeProperty call rebuilds both lists through loadProperties, and the two getters build them
 * on first use, so the lists follow the inherited property list. saveToDocument walks the entity,
 * its cache policy, each property and each index and writes them into a mapping DOM, using the
 * attribute names that UserEntityInfoParser reads back. The password property also carries the
 * encryptType kept on this bean.
 */
package com.mellavex.eacl.user;

import com.mellavex.jdbc.orm.CachePolicy;
import com.mellavex.jdbc.orm.EntityInfoBean;
import com.mellavex.jdbc.orm.Index;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * user实体的配置信息，属性分为系统字段和扩展字段。
 */
public class UserEntityInfoBean extends EntityInfoBean {

	private static final long serialVersionUID = -7965398592560474484L;

	/**
	 * Encryption type of the password property; the parser fills it from the password element's
	 * encryptType attribute, and saveToDocument writes it back only on that element.
	 */
	private String encryptType;
 // 密码加密类型

	public UserProperty getProperty(String propertyName) {
		// Casts the inherited lookup, so every property held here must be a UserProperty, which
		// UserEntityInfoParser.createPropertyBean ensures; a null lookup result passes through the
		// cast unchanged.
		return (UserProperty) super.getProperty(propertyName);
	}

	/**
	 * Replaces an existing property of the same name by removing it and adding the new object; a
	 * name not yet present is ignored rather than added. Synchronized on this bean so the
	 * remove-add pair does not interleave with another update or with loadProperties.
	 */
	public synchronized void updateProperty(UserProperty property) {
		String propertyName = property.getName();
		if (getProperty(propertyName) != null) {
			removeProperty(propertyName);
			addProperty(property);
			loadProperties();
		}
	}

	/**
	 * Overrides the inherited add so both derived lists are rebuilt after each change; otherwise
	 * getSysProperties and getExtProperties would keep returning the lists built before the
	 * change.
	 */
	public void addProperty(Property prop) {
		super.addProperty(prop);
		// 重新加载扩展字段和系统字段
		loadProperties();
	}

	/**
	 * Same rebuild as addProperty, after a removal.
	 */
	public void removeProperty(String propname) {
		super.removeProperty(propname);
		// 重新加载扩展字段和系统字段
		loadProperties();
	}

	/* 系统字段列表 */
	private List<UserProperty> sysProperties = null;

	/* 扩展字段列表 */
	private List<UserProperty> extProperties = null;

	/**
	 * Builds both lists lazily on the first call. The iterator walks the list object current at
	 * call time; a later rebuild assigns new lists rather than changing that one.
	 */
	public Iterator<UserProperty> getExtProperties() {
		if (extProperties == null) {
			loadProperties();
		}
		return extProperties.iterator();
	}

	public Iterator<UserProperty> getSysProperties() {
		if (sysProperties == null) {
			loadProperties();
		}
		return sysProperties.iterator();
	}

	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	/**
	 * 保存成Document 格式
	 */
	public Document saveToDocument() {

		Document doc = null;

		try {
			// Wraps any creation failure in an ORMException with a message key, so the method
			// declares no checked exception. The root element is mapping.
			doc = XmlFunc.createDocument("mapping");
		} catch (Exception e) {
			throw new ORMException("com.mellavex.eacl.user.userentityinfobean.failcreatedoc", "创建Document失败", e);
		}

		Element root = doc.getDocumentElement();

		// The entity element carries name, table and the bean's name; getBean() must be non-null
		// here.
		Element entity = addNode(doc, root, "entity");
		entity.setAttribute("name", this.getEntityName());
		entity.setAttribute("table", this.getTable());
		entity.setAttribute("bean", this.getBean().getName());

		// The caches element is always written, but it gets a cache child only when a cache policy
		// is set, and getPolicy() must then be non-null.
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

		/* 存储属性值 */
		Element properties = addNode(doc, entity, "properties");

		// Each property is cast to UserProperty. The optional attributes are written only when
		// StrFunc.isNull says they are non-empty, while visible, canModify, codeName and
		// description are always written.
		if (this.getProperties() != null) {
			List<Property> allProperties = this.getProperties();
			for (int i = 0; i < allProperties.size(); i++) {
				UserProperty tempProperty = (UserProperty) allProperties.get(i);
				Element property = addNode(doc, properties, "property");
				property.setAttribute("name", tempProperty.getName());
				// Only the property named password receives the entity-wide encryptType.
				if (StrFunc.compareStr(tempProperty.getName(), "password")) {
					property.setAttribute("encryptType", this.getEncryptType());
				}
				// 后面四个属性非必选
				if (!StrFunc.isNull(tempProperty.getFieldName())) {
					property.setAttribute("field", tempProperty.getFieldName());
				}
				if (!StrFunc.isNull(tempProperty.getCaption())) {
					property.setAttribute("caption", tempProperty.getCaption());
				}
				// The primary key gets pk and skips unique and nullable. For other properties,
				// unique is written only when true and nullable only when false, so a nullable
				// non-unique column gets neither attribute.
				if (((Object) tempProperty).equals(this.getPrimaryKey())) { // 如果当前属性为主键
					property.setAttribute("pk", "true");
				} else {
					// 需要判断一下属性是否约束唯一和不能为空
					if (tempProperty.isUnique()) {
						property.setAttribute("unique", Boolean.toString(tempProperty.isUnique()));
					}
					if (!tempProperty.isNullable()) {
						property.setAttribute("nullable", Boolean.toString(tempProperty.isNullable()));
					}
				}

				char typeValue = tempProperty.getType();
				property.setAttribute("type", String.valueOf(typeValue));
				if (typeValue == 'I' || typeValue == 'C' || typeValue == 'N') {
					property.setAttribute("length", Integer.toString(tempProperty.length()));
				}
				if (typeValue == 'I' && tempProperty.isAutoInc()) {
					property.setAttribute("autoinc", "true");
				}
				if (typeValue == 'N') {
					property.setAttribute("scale", Integer.toString(tempProperty.getScale()));
				}

				property.setAttribute("visible", String.valueOf(tempProperty.isVisible()));
				property.setAttribute("canModify", String.valueOf(tempProperty.isCanModify()));
				property.setAttribute("codeName", tempProperty.getCodeName());

				if (!StrFunc.isNull(tempProperty.getCaptionKey())) {
					property.setAttribute("captionkey", tempProperty.getCaptionKey());
				}

				// 只有编码字段存在以下几个属性
				if (!StrFunc.isNull(tempProperty.getCodeName())) {
					property.setAttribute("onlyAcceptLeaf", String.valueOf(tempProperty.isOnlyAcceptLeaf()));
					property.setAttribute("displayformat", tempProperty.getDisplayformat());
					property.setAttribute("inputMode", tempProperty.getInputMode());
					Expression upcode = tempProperty.getUpCode();
					if (upcode != null) {
						XmlFunc.addNodeCDATAValue(property, "upcode", upcode.toString());
					}
				}

				property.setAttribute("description", tempProperty.getDescription());
				// The default value expression is stored through Expression.toString as a CDATA
				// child named defaultValue and is left out when absent.
				Expression defaultValue = tempProperty.getDefaultValue();
				if (defaultValue != null) {
					XmlFunc.addNodeCDATAValue(property, "defaultValue", defaultValue.toString());
				}
			}
		}

		/* 存储索引 */
		Element indexes = addNode(doc, entity, "indexes");

		List<Index> listIndexes = this.listIndexes();
		// A null index list still leaves an empty indexes element.
		for (int i = 0; listIndexes != null && i < listIndexes.size(); i++) {
			// 循环输出索引内容
			Index tempIndex = listIndexes.get(i);
			Element index = addNode(doc, indexes, "index");
			index.setAttribute("name", tempIndex.getIndexName());
			index.setAttribute("fields", tempIndex.getIndexFields());
			index.setAttribute("unique", Boolean.toString(tempIndex.isUnique()));
		}

		return doc;

	}

	/**
	 * Rebuilds both lists from scratch in the inherited property order, so each property lands in
	 * exactly one of them. Assigning new lists instead of clearing the old ones keeps iterators
	 * already handed out working on the previous lists. getProperties() must return a non-null
	 * list here.
	 */
	private synchronized void loadProperties() {
		sysProperties = new ArrayList<UserProperty>();
		extProperties = new ArrayList<UserProperty>();
		List<Property> properties = this.getProperties();
		for (int i = 0; i < properties.size(); i++) {
			UserProperty property = (UserProperty) properties.get(i);
			if (!property.isSysfield()) {
				// 扩展字段
				extProperties.add(property);
			} else {
				// 系统字段
				sysProperties.add(property);
			}
		}
	}// end of loadProperties

}
