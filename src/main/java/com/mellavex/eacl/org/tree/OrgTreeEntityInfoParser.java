/*
 * Parses a mapping document into an OrgEntityInfoBean, mirroring what
 * OrgEntityInfoBean.saveToDocument writes. The two factory overrides make the base parser build
 * OrgEntityInfoBean and OrgProperty objects. parseEntityElement lets the base read the standard
 * entity and property data, then walks the property elements again to set the org-specific fields
 * on properties the base already registered.
 */
package com.mellavex.eacl.org.tree;

import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.PropertyBean;
import com.mellavex.jdbc.orm.helper.SCTreeEntityInfoParser;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrgTreeEntityInfoParser extends SCTreeEntityInfoParser {

	public OrgTreeEntityInfoParser(Document doc) {
		super(doc);
	}

	protected OrgEntityInfoBean createEntityInfoBean() {
		return new OrgEntityInfoBean();
	}
	
	protected PropertyBean createPropertyBean(){
		return new OrgProperty();
	}

	public OrgEntityInfoBean parseEntityElement(Element el) {
		OrgEntityInfoBean entity = (OrgEntityInfoBean) super.parseEntityElement(el);

		NodeList nodeList = el.getElementsByTagName("properties");
		if (nodeList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTIES[0],
					EXCEPTION_INFO_PROPERTIES[1]);
		}

		// Only the first properties element is used; if there is none, an ORMException is thrown.
		Element propertiesList = (Element) nodeList.item(0);
		if (propertiesList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTIES[0],
					EXCEPTION_INFO_PROPERTIES[1]);
		}

		NodeList propNodeList = propertiesList
				.getElementsByTagName("property");
		if (propNodeList == null) {
			throw new ORMException(EXCEPTION_INFO_PROPERTY[0],
					EXCEPTION_INFO_PROPERTY[1]);
		}

		for (int i = 0; i < propNodeList.getLength(); i++) {
			Element propElement = (Element) propNodeList.item(i);
			String propName = propElement.getAttribute("name"); // 属性名
			// visible, canModify and onlyAcceptLeaf are parsed with a default of true and
			// slowgrowth with a default of false; DOM getAttribute returns an empty string for a
			// missing attribute.
			boolean visible = StrFunc.parseBoolean(propElement
					.getAttribute("visible"), true); // 是否可见
			boolean slowchange = StrFunc.parseBoolean(propElement
					.getAttribute("slowgrowth"), false); // 是否是缓慢变化
			boolean canModify = StrFunc.parseBoolean(propElement
					.getAttribute("canModify"), true); // 是否可修改
			String codeName = propElement.getAttribute("codeName"); // 码表定义编码
			boolean onlyAcceptLeaf = StrFunc.parseBoolean(propElement
					.getAttribute("onlyAcceptLeaf"), true); // 是否只接受叶子点
			String displayformat = propElement.getAttribute("displayformat"); // 显示模式
			String inputMode = propElement.getAttribute("inputMode"); // 输入法
			String description = propElement.getAttribute("description"); // 描述
			
			Expression defaultValue = null;	//默认值
			NodeList childNodeList = propElement
			.getElementsByTagName("defaultValue");
			if (childNodeList != null) {
				Node item = childNodeList.item(0);
				if (item != null) {
					// The default value is taken from the CDATA of the first defaultValue
					// descendant; if that element is absent, defaultValue stays null.
					defaultValue = new Expression(XmlFunc.getItemCDATAContent(item, null));
				}
			}

			// The property must already exist in the entity parsed by the base; a property element
			// whose name was not registered there yields null and fails on the next line with
			// NullPointerException.
			OrgProperty property = (OrgProperty) entity.getProperty(propName);
			
			property.setVisible(visible);
			property.setSlowchange(slowchange);
			property.setCodeName(codeName);
			property.setOnlyAcceptLeaf(onlyAcceptLeaf);
			property.setDisplayformat(displayformat);
			property.setInputMode(inputMode);
			property.setCanModify(canModify);
			property.setDescription(description);
			property.setDefaultValue(defaultValue);
			property.setCaptionKey(propElement.getAttribute("captionkey"));

			// upcode is read only for properties with a code name, the same condition
			// addExtendedAttribute uses when writing it.
			if (!StrFunc.isNull(codeName)) {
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
