/*
 * Holds the organization-manager display settings, categories and sort conditions as a Spring
 * singleton, loading them from an XML config file when the bean starts and writing them back as
 * XML on request. init reads the document, and load passes each top-level element, matched by tag
 * name, to a parse method that fills one string field or one of two insertion-ordered maps.
 * createDocument builds the same element structure from the current fields, and saveBaseConfig
 * stores that document. reInit clears all state through destroy and then reads the file again.
 * Callers can change values through the setters and the add/remove methods before calling
 * saveBaseConfig.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring creates the springContextHolder bean before this one, so that bean already exists when
 * init runs.
 */
@Component
@DependsOn("springContextHolder")
public class BaseConfig {
	
	/**
	 * Path read by init; saveBaseConfig writes to the path returned by getVfsBaseConfig instead.
	 */
	private static final String DEFAULTBASECONFIG = "/config/org/orgmgr-baseconfig.xml";

	//节点图标
	private String nodeIcon;
	//字体颜色
	private String fontColor;
	//显示内容
	private String showText;
	//用户图标
	private String userIcon;
	//角色图标
	private String roleIcon;
	//缺省的模糊查询条件
	private String defSearch;

	//分类节点,以guid为键
	private Map<String, Category> categorys = new LinkedHashMap<String, Category>();
	
	/**
	 * Keyed by field name. A second condition with the same field replaces the first one's value
	 * but keeps the first one's place in iteration order, because LinkedHashMap.put on an existing
	 * key does not move the entry.
	 */
	private Map<String, SortCondition> sortConditions = new LinkedHashMap<String, SortCondition>();

	/**
	 * When loadConfigFile returns null nothing is parsed, and the fields keep their current
	 * values, which after destroy are nulls and empty maps.
	 */
	@PostConstruct
	public void init() {
		Document doc = VfsHelper.loadConfigFile(DEFAULTBASECONFIG);
		if (doc != null) {
			load(doc);
		}
	}
	
	private String getVfsBaseConfig(){
		return "root/config/org/orgmgr-baseconfig.xml";
	}
	
	/**
	 * Tags are matched by name, so the order of elements in the file does not matter, and unknown
	 * tags are skipped. Non-element children such as whitespace text and comments are removed as
	 * they are met, which changes the loaded document itself.
	 */
	private void load(Document doc) {
		if (doc == null)
			return;
		Element root = doc.getDocumentElement();
		NodeList childNodes = root.getChildNodes();
		int i = 0;
		// 非元素节点被移除后列表前移,此时不递增下标
		while (i < childNodes.getLength()) {
			Node node = childNodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				// Example: with children [text, categorys], the text node at index 0 is removed,
				// categorys moves to index 0, and it is read on the next pass with i still 0.
				root.removeChild(node);
				continue;
			}
			Element element = (Element) node;
			String tagName = element.getTagName();
			if (StrFunc.compareStr(tagName, OrgConst.CATEGORYS_NODE)) {
				parseCategorysNode(element);
			}else if(StrFunc.compareStr(tagName, OrgConst.NODEICON_NODE)){
				parseNodeIconNode(element);
			}else if (StrFunc.compareStr(tagName, OrgConst.FONTCOLOR_NODE)) {
				parseFontColorNode(element);
			}else if (StrFunc.compareStr(tagName, OrgConst.SHOWTEXT_NODE)) {
				parseShowTextNode(element);
			}else if(StrFunc.compareStr(tagName, OrgConst.USERICON_NODE)){
				parseUserIconNode(element);
			}else if(StrFunc.compareStr(tagName, OrgConst.ROLEICON_NODE)){
				parseRoleIconNode(element);
			}else if (StrFunc.compareStr(tagName, OrgConst.DEFSEARCH_NODE)) {
				parseDefSearchNode(element);
			}else if(StrFunc.compareStr(tagName, OrgConst.SORTCONDITIONS_NODE)){
				parseSortConditionsNode(element);
			}
			i++;
		}
	}

	/**
	 * Clears the existing categories first, so the file's entries replace the in-memory ones
	 * instead of merging with them. If a file has two categorys elements, only the entries from
	 * the last one remain. Child elements with other tags are skipped.
	 */
	private void parseCategorysNode(Element element) {
		if (categorys != null) {
			categorys.clear();
		}
		NodeList childNodes = element.getChildNodes();
		int i = 0;
		while (i < childNodes.getLength()) {
			Node node = childNodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				element.removeChild(node);
				continue;
			}
			Element elem = (Element) node;
			String tagName = elem.getTagName();
			if (StrFunc.compareStr(tagName, OrgConst.CATEGORY_NODE)) {
				parseCategoryNode(elem);
			}
			i++;
		}
	}

	/**
	 * Builds one Category from its child elements, and each of the four values with no matching
	 * element stays null. Because the five-argument constructor is used, every parsed category
	 * gets a fresh random guid, so the map keys differ after each load.
	 */
	private void parseCategoryNode(Element element) {
		boolean enabled = StrFunc.str2boolean(element
				.getAttribute(OrgConst.CATEGORY_ENABLED_ATTR));
		String categoryExp = null;
		String categoryField = null;
		String codegroup = null;
		String codes = null;
		NodeList childNodes = element.getChildNodes();
		int i = 0;
		while (i < childNodes.getLength()) {
			Node node = childNodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				element.removeChild(node);
				continue;
			}
			Element elem = (Element) node;
			String tagName = elem.getTagName();
			if (StrFunc.compareStr(tagName, OrgConst.CATEGORYEXP_NODE)) {
				categoryExp = XmlFunc.getItemCDATAContent(elem, null);
			} else if (StrFunc
					.compareStr(tagName, OrgConst.CATEGORYFIELD_NODE)) {
				categoryField = elem.getTextContent();
			} else if (StrFunc.compareStr(tagName, OrgConst.CODEGROUP_NODE)) {
				codegroup = elem.getTextContent();
			} else if (StrFunc.compareStr(tagName, OrgConst.CODES_NODE)) {
				codes = elem.getTextContent();
			}
			i++;
		}
		Category cg = new Category(enabled, new Expression(categoryExp),
				categoryField, codegroup, codes);
		addCategory(cg);
	}

	/**
	 * Each scalar parse method stores the element's CDATA content and passes an empty string as
	 * the fallback argument.
	 */
	private void parseNodeIconNode(Element element) {
		nodeIcon = XmlFunc.getItemCDATAContent(element, "");
	}

	private void parseFontColorNode(Element element) {
		fontColor = XmlFunc.getItemCDATAContent(element, "");
	}
	
	private void parseShowTextNode(Element element) {
		showText = XmlFunc.getItemCDATAContent(element, "");
	}

	private void parseUserIconNode(Element element) {
		userIcon = XmlFunc.getItemCDATAContent(element, "");
	}

	private void parseRoleIconNode(Element element) {
		roleIcon = XmlFunc.getItemCDATAContent(element, "");
	}

	private void parseDefSearchNode(Element element) {
		defSearch = XmlFunc.getItemCDATAContent(element, "");
	}

	/**
	 * Unlike the other loops, this one skips non-element children without removing them, so a
	 * plain indexed for loop is enough. Every element child is read as a condition whatever its
	 * tag, and the map is not cleared here, so conditions are added to any already present.
	 */
	private void parseSortConditionsNode(Element element) {
		NodeList childNodes = element.getChildNodes();
		int i = 0;
		for (; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element elem = (Element) node;
			String field = elem.getAttribute(OrgConst.FIELD_ATTR);
			String method = elem.getAttribute(OrgConst.METHOD_ATTR);
			
			// Example: two conditions with field caption leave one entry, which holds the second
			// one's method.
			addSortCondition(new SortCondition(field,method));
		}
	}
	
	public String getNodeIcon() {
		return nodeIcon;
	}

	public void setNodeIcon(String nodeIcon) {
		this.nodeIcon = nodeIcon;
	}
	
	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	
	public String getShowText() {
		return showText;
	}

	public void setShowText(String showText) {
		this.showText = showText;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getRoleIcon() {
		return roleIcon;
	}

	public void setRoleIcon(String roleIcon) {
		this.roleIcon = roleIcon;
	}

	public String getDefSearch() {
		return defSearch;
	}

	public void setDefSearch(String defSearch) {
		this.defSearch = defSearch;
	}
	
	/**
	 * Iterates values in insertion order over the live map, so the iterator supports remove and
	 * fails fast if the map is changed during iteration.
	 */
	public Iterator<Category> getCategorys() {
		return categorys.values().iterator();
	}

	public Category getCategory(String guid) {
		return categorys.get(guid);
	}

	/**
	 * Stored under getGuid, so adding a category whose guid is already present replaces the stored
	 * one and keeps its position.
	 */
	public void addCategory(Category category) {
		categorys.put(category.getGuid(), category);
	}

	public void removeCategory(String guid) {
		categorys.remove(guid);
	}
	
	public void clearCategorys() {
		categorys.clear();
	}
	
	public Iterator<SortCondition> getSortConditions() {
		return sortConditions.values().iterator();
	}
	
	public void addSortCondition(SortCondition condition){
		sortConditions.put(condition.getField(),condition);
	}
	
	/**
	 * Removes by field, so a stored condition with the same field is removed even if it is a
	 * different instance.
	 */
	public void removeSortCondition(SortCondition condition){
		sortConditions.remove(condition.getField());
	}
	
	public void clearSortConditions(){
		sortConditions.clear();
	}
	
	/**
	 * 保存基础配置
	 * @throws ParserConfigurationException
	 */
	public void saveBaseConfig() throws ParserConfigurationException {
		// Builds the XML from the current in-memory state and writes it to the path from
		// getVfsBaseConfig.
		Document doc = createDocument();
		VfsHelper.saveConfigFile2Vfs(getVfsBaseConfig(), doc);
	}
	
	/**
	 * 将配置信息保存为XML文档对象
	 * @return Document xml文档对象实现
	 */
	public Document createDocument() throws ParserConfigurationException  {
		// Writes categorys, the six CDATA items and then sortConditions, using the same tag and
		// attribute names that load reads, so a saved document can be parsed again by load.
		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element root = doc.createElement(OrgConst.BASECONFIG_NODE);
		Element catsNode = doc.createElement(OrgConst.CATEGORYS_NODE);
		Iterator<Category> catsIt = getCategorys();
		while (catsIt.hasNext()) {
			Category category = (Category) catsIt.next();
			Element catNode = doc.createElement(OrgConst.CATEGORY_NODE);
			catNode.setAttribute(OrgConst.CATEGORY_ENABLED_ATTR, String.valueOf(category.isEnabled()));
			Element catexpNode = doc.createElement(OrgConst.CATEGORYEXP_NODE);
			// The expression is stored as its toString text inside CDATA, which parseCategoryNode
			// later reads with getItemCDATAContent.
			CDATASection catexpSection = doc.createCDATASection(category
					.getCategoryExp().toString());
			catexpNode.appendChild(catexpSection);
			catNode.appendChild(catexpNode);
			Element catfieldNode = doc.createElement(OrgConst.CATEGORYFIELD_NODE);
			// Plain text content here, which parseCategoryNode reads back with getTextContent.
			catfieldNode.setTextContent(category.getCategoryField());
			catNode.appendChild(catfieldNode);
			Element codegroupNode = doc.createElement(OrgConst.CODEGROUP_NODE);
			codegroupNode.setTextContent(category.getCodegroup());
			catNode.appendChild(codegroupNode);
			Element codesNode = doc.createElement(OrgConst.CODES_NODE);
			codesNode.setTextContent(category.getCodes());
			catNode.appendChild(codesNode);
			catsNode.appendChild(catNode);
		}
		root.appendChild(catsNode);
		Element nodeIconElem = doc.createElement(OrgConst.NODEICON_NODE);
		CDATASection nodeIconSection = doc.createCDATASection(getNodeIcon());
		nodeIconElem.appendChild(nodeIconSection);
		root.appendChild(nodeIconElem);
		
		Element fontColorElem = doc.createElement(OrgConst.FONTCOLOR_NODE);
		CDATASection fontColorSection = doc.createCDATASection(getFontColor());
		fontColorElem.appendChild(fontColorSection);
		root.appendChild(fontColorElem);
		
		Element showTextElem = doc.createElement(OrgConst.SHOWTEXT_NODE);
		CDATASection showTextSection = doc.createCDATASection(getShowText());
		showTextElem.appendChild(showTextSection);
		root.appendChild(showTextElem);
		
		
		Element userIconElem = doc.createElement(OrgConst.USERICON_NODE);
		CDATASection userIcontSection = doc.createCDATASection(getUserIcon());
		userIconElem.appendChild(userIcontSection);
		root.appendChild(userIconElem);
		
		Element roleIconElem = doc.createElement(OrgConst.ROLEICON_NODE);
		CDATASection roleIconSection = doc.createCDATASection(getRoleIcon());
		roleIconElem.appendChild(roleIconSection);
		root.appendChild(roleIconElem);
		
		Element defSearchElem = doc.createElement(OrgConst.DEFSEARCH_NODE);
		// A null defSearch is written as an empty CDATA section.
		CDATASection defSearchSection = doc.createCDATASection(getDefSearch() ==null?"":getDefSearch());
		defSearchElem.appendChild(defSearchSection);
		root.appendChild(defSearchElem);

		// Written under CONDITION_NODE tags, although parseSortConditionsNode accepts any element
		// tag when loading.
		Element scNode = doc.createElement(OrgConst.SORTCONDITIONS_NODE);
		Iterator<SortCondition> sortsIt = getSortConditions();
		while(sortsIt.hasNext()){
			SortCondition condition = (SortCondition)sortsIt.next();
			Element conditionNode = doc.createElement(OrgConst.CONDITION_NODE);
			conditionNode.setAttribute(OrgConst.FIELD_ATTR,condition.getField());
			conditionNode.setAttribute(OrgConst.METHOD_ATTR, condition.getMethod());
			
			scNode.appendChild(conditionNode);
		}
		root.appendChild(scNode);
		
		// The root is attached only after all of its children are built, and a Document holds a
		// single root element.
		doc.appendChild(root);
		return doc;
	}

	/**
	 * Resets every setting: both maps and all six string fields.
	 */
	@PreDestroy
	public void destroy() {
		clearCategorys();
		clearSortConditions();
		nodeIcon = null;
		fontColor = null;
		showText  = null;
		userIcon = null;
		roleIcon = null;
		defSearch = null;
	}

	/**
	 * destroy must run first. parseCategorysNode clears the categories itself, but sort conditions
	 * only accumulate, and string fields missing from the file would otherwise keep their old
	 * values.
	 */
	public void reInit() {
		destroy();
		init();
	}

	/**
	 * Replaces the map itself, so later add and remove calls and createDocument work on the
	 * caller's map.
	 */
	public void setSortConditions(Map<String, SortCondition> sortConditions) {
		this.sortConditions = sortConditions;
	}

	/**
	 * Returns a copy, so changes to it do not reach this config.
	 */
	public Map<String, SortCondition> getSortConditionsMap() {
		return new LinkedHashMap<String, SortCondition>(sortConditions);
	}

	public void setCategorys(Map<String, Category> categorys) {
		this.categorys = categorys;
	}

	/**
	 * Returns the live map, unlike getSortConditionsMap, so changes made through it affect this
	 * config and what createDocument writes.
	 */
	public Map<String, Category> getCategorysMap() {
		return categorys;
	}

}
