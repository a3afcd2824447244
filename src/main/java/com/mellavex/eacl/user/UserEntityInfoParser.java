/*
 * Parses a user entity mapping. The inherited EntityInfoParser does the generic work, and the two
 * factory hooks make it produce a UserEntityInfoBean holding UserProperty objects.
 * parseEntityElement then walks the property elements a second time and copies the user-specific
 * attributes (display flags, code settings, description, default value, caption key, upcode) onto
 * the properties already created. It also copies the password element's encryptType onto the
 * entity.
 */
package com.mellavex.eacl.user;

import com.mellavex.jdbc.orm.EntityInfoBean;
import com.mellavex.jdbc.orm.EntityInfoParser;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.PropertyBean;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UserEntityInfoParser用于解析user实体的配置信息，在解析一个entity的基础上extends扩展了它。
 *
 */
public class UserEntityInfoParser extends EntityInfoParser {

	public UserEntityInfoParser(Document doc) {
		super(doc);
	}

	/**
	 * Factory hooks called by the inherited parser; they are what make the casts in
	 * parseEntityElement and in UserEntityInfoBean succeed.
	 */
	protected EntityInfoBean createEntityInfoBean() {
		return new UserEntityInfoBean();
	}

	protected PropertyBean createPropertyBean() {
		return new UserProperty();
	}
	
	/**
	 * Requires a properties element under the entity element; if none exists, an ORMException with
	 * the inherited properties error key is thrown. Only the first properties element is used, and
	 * getElementsByTagName returns every property element beneath it, nested ones included.
	 */
	public UserEntityInfoBean parseEntityElement(Element el) {
		// 得到属性
		UserEntityInfoBean entity = (UserEntityInfoBean) super.parseEntityElement(el);

		NodeList nodeList = el.getElementsByTagName("properties");
		if (nodeList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTIES[0], EXCEPTION_INFO_PROPERTIES[1]);
		}
		Element propertiesList = ((Element) nodeList.item(0));
		if (propertiesList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTIES[0], EXCEPTION_INFO_PROPERTIES[1]);
		}
		NodeList propNodeList = propertiesList.getElementsByTagName("property");
		if (propNodeList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTY[0], EXCEPTION_INFO_PROPERTY[1]);
		}

		for (int i = 0; i < propNodeList.getLength(); i++) {
			Element propElement = (Element) propNodeList.item(i);

			// 获取xml中的属性
			String propName = propElement.getAttribute("name");
			// Each boolean passes a default of true to StrFunc.parseBoolean, to be used when the
			// attribute is absent and getAttribute yields an empty string.
			boolean visible = StrFunc.parseBoolean(propElement.getAttribute("visible"), true);
			boolean canModify = StrFunc.parseBoolean(propElement.getAttribute("canModify"), true);
			String codeName = propElement.getAttribute("codeName");
			boolean onlyAcceptLeaf = StrFunc.parseBoolean(propElement.getAttribute("onlyAcceptLeaf"), true);
			String displayformat = propElement.getAttribute("displayformat");
			String inputMode = propElement.getAttribute("inputMode");

			if (StrFunc.compareStr(propName, "password")) {
				entity.setEncryptType(propElement.getAttribute("encryptType"));
			}

			String description = propElement.getAttribute("description");
			Expression defaultValue = null;
			// Only the first defaultValue descendant is read, from its CDATA content.
			NodeList childNodeList = propElement.getElementsByTagName("defaultValue");
			if (childNodeList != null) {
				Node item = childNodeList.item(0);
				if (item != null) {
					defaultValue = new Expression(XmlFunc.getItemCDATAContent(item, null));
				}
			}

			// Looks up the property that the inherited parse registered under this name; a name it
			// did not register yields null, and the first setter then throws.
			UserProperty property = entity.getProperty(propName);
			property.setVisible(visible);
			property.setCanModify(canModify);
			property.setCodeName(codeName);
			property.setOnlyAcceptLeaf(onlyAcceptLeaf);
			property.setDisplayformat(displayformat);
			property.setInputMode(inputMode);
			property.setDescription(description);
			property.setDefaultValue(defaultValue);
			property.setCaptionKey(propElement.getAttribute("captionkey"));

			// upcode is read only for coded properties, mirroring saveToDocument.
			if (!StrFunc.isNull(codeName)) {
				// 取上层编码表达式
				childNodeList = propElement.getElementsByTagName("upcode");

				if (childNodeList != null) {
					Node item = childNodeList.item(0);
					if (item != null) {
						property.setUpCode(new Expression(XmlFunc.getItemCDATAContent(item, null)));
					}
				}
			}

		}

		return entity;
	}

}
