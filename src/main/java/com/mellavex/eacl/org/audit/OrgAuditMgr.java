/*
 * Spring bean holding the audit items in an insertion-ordered synchronized map keyed by guid. init
 * reads orgaudit.xml from the virtual file system, or the bundled default if that file is absent.
 * It then parses the orgaudits root, its orgaudit groups (one type each) and their audititem
 * elements (desc, enable, CDATA expression). Callers query items by type or guid and can add or
 * remove them. save writes the map back as XML under a new syncver, and reInit clears and reloads.
 */
package com.mellavex.eacl.org.audit;

import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;
import com.mellavex.vfs2.VfsOperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 组织审核管理器
 */
@Component
public class OrgAuditMgr {

	// orgaudits的属性和节点/////////////////////////////////////////////////////////////////
	/**
	 * 审计项的类型
	 */
	private static final String ATTRIBUTE_NAME_TYPE = "type";

	/**
	 * 审计项的描述信息
	 */
	private static final String ATTRIBUTE_NAME_DESC = "desc";

	/**
	 * 是否启动审计项
	 */
	private static final String ATTRIBUTE_NAME_ENABLE = "enable";

	/**
	 * 所有审计的根节点的名字
	 */
	private static final String TAG_NAME_ORGAUDITS = "orgaudits";

	/**
	 * 所有审计的分组节点的名字
	 */
	private static final String TAG_NAME_ORGAUDIT = "orgaudit";

	/**
	 * 在orgaudits上代表同步号，每次保存时重新生成
	 */
	private static final String TAG_NAME_SYNCVER = "syncver";
	/**
	 * 选项节点
	 */
	private static final String TAG_NAME_AUDITITEM = "audititem";

	// orgaudits的属性和节点/////////////////////////////////////////////////////////////////

	// 同步号
	private String syncver;

	public static final String ORG_AUDIT_RESOURCEID = "EACL$16$ORGAUDIT";

	/**
	 * 审计项在虚拟文件中的路径
	 */
	private static final String FILENAME_AUDIT = "root/products/eacl/orgaudit.xml";

	/**
	 * 抽象的默认配置文件目录
	 */
	public static final String DEFAULTORGCONFIG = "/config/org/orgaudit.xml";

	/**
	 * 保存所有审核项
	 */
	private Map<String, OrgAuditItem> auditItems = Collections
			.synchronizedMap(new LinkedHashMap<String, OrgAuditItem>());

	/**
	 * vfs and vfsoper together resolve the same file path in both init and save.
	 */
	@Autowired
	private Vfs2 vfs;

	@Autowired
	private VfsOperator vfsoper;

	@PostConstruct
	public void init() {

		Document doc;

		VfsFile2 confFile = vfs.getVfsFile(FILENAME_AUDIT, vfsoper);

		// A directory at that path also falls back to the default configuration.
		if (confFile.exists() && confFile.isFile()) {// 如果在虚拟文件系统中有配置文件，则使用虚拟文件系统中的配置

			doc = confFile.getAsXml();

		} else {
			doc = VfsHelper.loadConfigFile(DEFAULTORGCONFIG);
		}

		load(doc);

	}

	/**
	 * 加载审核组及其子项
	 */
	private void load(Document doc) {

		// Parsed items get a fresh random guid on every load, so without this clear a reload would
		// keep old copies beside the new ones.
		this.auditItems.clear();

		Element root = doc.getDocumentElement();

		// Read as an attribute of the root. DOM returns "" when the attribute is absent.
		syncver = root.getAttribute(TAG_NAME_SYNCVER);

		NodeList childNodes = root.getChildNodes();

		int i = 0;
		// i advances only past elements. Removing a non-element shifts the live NodeList, so the
		// same index is checked again. This also strips whitespace and comment nodes from doc.
		while (i < childNodes.getLength()) {

			Node item = childNodes.item(i);

			if (!(item instanceof Element)) {// 如果不是元素节点，则删除
				root.removeChild(item);
				continue;
			}

			// 只可能是审核的类型节点
			Element n = (Element) item;

			parseAuditElement(n);

			i++;
		}
	}

	/**
	 * 解析表示审核标签
	 */
	private void parseAuditElement(Element elem) {

		// Every item under this group gets this type. It is "" when the attribute is missing.
		String type = elem.getAttribute(ATTRIBUTE_NAME_TYPE);// 获取审核项的类型

		NodeList childNodes = elem.getChildNodes();

		int i = 0;
		while (i < childNodes.getLength()) {

			Node item = childNodes.item(i);

			if (!(item instanceof Element)) {
				elem.removeChild(item);
				continue;
			}

			Element n = (Element) item;
			parseAuditItemElement(n, type);

			i++;
		}

	}

	/**
	 * 解析审核项标签
	 */
	private void parseAuditItemElement(Element n, String type) {

		// 获得描述信息
		String desc = n.getAttribute(ATTRIBUTE_NAME_DESC);
		// A missing enable attribute counts as enabled.
		boolean enable = StrFunc.parseBoolean(n
				.getAttribute(ATTRIBUTE_NAME_ENABLE), true);// 默认启动，如果不存在

		// 表达式，以CDATA的形式存储
		String exp = XmlFunc.getItemCDATAContent(n, null);

		// No guid is read from the XML, so OrgAuditItem assigns a random one. Guids hold only
		// until the next load.
		OrgAuditItem auditItem = new OrgAuditItem(new Expression(exp), desc,
				type, enable);

		auditItems.put(auditItem.getGuid(), auditItem);

	}

	/**
	 * 保存到虚拟文件系统中
	 */
	public void save() throws Exception {

		VfsFile2 confFile = vfs.getVfsFile(FILENAME_AUDIT, vfsoper);

		// Overwrites the file in UTF-8. The next init or reInit will read this version.
		confFile.saveAsXml(createDocument(), "UTF-8");
	}

	/**
	 * 生成xml文档
	 */
	private Document createDocument() throws Exception {

		Document doc = XmlFunc.createDocument(TAG_NAME_ORGAUDITS);

		Element root = doc.getDocumentElement();

		// 修改同步号
		syncver = UNID.randomID();
		root.setAttribute(TAG_NAME_SYNCVER, syncver);

		Collection<Element> eles = getAuditItemElement(doc);

		for (Iterator<Element> iterator = eles.iterator(); iterator.hasNext();) {
			Element element = iterator.next();
			root.appendChild(element);
		}

		return doc;
	}

	/**
	 * 构建审核标签
	 */
	private Collection<Element> getAuditItemElement(Document doc) {

		// Groups the items by type in a HashMap. The order of orgaudit groups in the output is
		// therefore not fixed, while items within a group keep the map's insertion order.
		Map<String, Element> orgaudit = new HashMap<String, Element>();

		Iterator<OrgAuditItem> itemIterator = auditItems.values().iterator();
		while (itemIterator.hasNext()) {
			OrgAuditItem item = itemIterator.next();
			String type = item.getType();

			Element itemElem = doc.createElement(TAG_NAME_AUDITITEM);
			// getDesc returns the I18N text for the item's type and falls back to the stored desc
			// only when no text is found. That resolved text is what gets written.
			XmlFunc.setElementAttribute(itemElem, ATTRIBUTE_NAME_DESC, item
					.getDesc());

			XmlFunc.setElementAttribute(itemElem, ATTRIBUTE_NAME_ENABLE, String
					.valueOf(item.isEnable()));

			// The expression's string form goes into CDATA, where parseAuditItemElement reads it
			// back.
			XmlFunc.setItemCDATAContent(itemElem, item.getExp().toString());

			Element elem = orgaudit.get(type);

			if (elem == null) {
				elem = doc.createElement(TAG_NAME_ORGAUDIT);
				XmlFunc.setElementAttribute(elem, ATTRIBUTE_NAME_TYPE, type);
			}

			elem.appendChild(itemElem);

			orgaudit.put(type, elem);
		}

		return orgaudit.values();

	}

	/**
	 * The array is a snapshot of the same item objects, so later map changes don't alter it but
	 * changes to an item do show.
	 */
	public OrgAuditItem[] getAuditItems() {
		Collection<OrgAuditItem> values = auditItems.values();
		return values == null ? null : values.toArray(new OrgAuditItem[values
				.size()]);
	}

	/**
	 * Returns an empty array when StrFunc.isNull holds for type or the map is empty. Otherwise it
	 * returns the items whose type matches by StrFunc.compareStr, in insertion order.
	 */
	public OrgAuditItem[] getAuditItemByType(String type) {

		List<OrgAuditItem> lists = new ArrayList<OrgAuditItem>();

		Collection<OrgAuditItem> values = auditItems.values();

		if (StrFunc.isNull(type) || values == null || values.size() == 0) {
			return lists.toArray(new OrgAuditItem[lists.size()]);// 返回空数组
		}

		for (OrgAuditItem item : values) {
			if (StrFunc.compareStr(item.getType(), type)) {
				lists.add(item);
			}
		}

		return lists.toArray(new OrgAuditItem[lists.size()]);

	}

	/**
	 * An item with a guid already present replaces the earlier one.
	 */
	public void addItem(OrgAuditItem item) {
		auditItems.put(item.getGuid(), item);
	}

	public OrgAuditItem getItem(String guid) {
		return auditItems.get(guid);
	}

	/**
	 * Returns the removed item, or null if no item had that guid.
	 */
	public OrgAuditItem remove(String guid) {
		return auditItems.remove(guid);
	}

	@PreDestroy
	public void destory() {
		auditItems.clear();
	}

	/**
	 * 重新加载资源
	 */
	public void reInit() {
		// init's load clears the map again and repopulates it with new guids, so guids held by
		// callers stop matching.
		destory();
		init();
	}

	/**
	 * Replaces the map every other method uses, load included. The synchronized wrapper applies
	 * only if the caller passes one.
	 */
	public void setAuditItems(Map<String, OrgAuditItem> auditItems) {
		this.auditItems = auditItems;
	}

	/**
	 * Returns the live map, so changes through it act on this manager directly.
	 */
	public Map<String, OrgAuditItem> getAuditItemsMap() {
		return this.auditItems;
	}

}
