// Stand-in for the platform's mapping-XML parser.
package com.mellavex.jdbc.orm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads mapping/entity: name, table, bean, caches/cache, properties/property, indexes/index. */
public class EntityInfoParser {
	protected static final String[] EXCEPTION_INFO_PROPERTIES = { "com.mellavex.jdbc.orm.entityinfoparser.noproperties", "实体定义缺少properties节点" };
	protected static final String[] EXCEPTION_INFO_PROPERTY = { "com.mellavex.jdbc.orm.entityinfoparser.noproperty", "实体定义缺少property节点" };
	protected final Document doc;

	public EntityInfoParser(Document doc) {
		this.doc = doc;
	}

	@SuppressWarnings("rawtypes")
	public EntityInfo parse() {
		if (doc == null || doc.getDocumentElement() == null)
			throw new ORMException("com.mellavex.jdbc.orm.entityinfoparser.nodoc", "实体定义文档为空");
		Element root = doc.getDocumentElement();
		Element entity = "entity".equals(root.getTagName()) ? root : child(root, "entity");
		if (entity == null)
			throw new ORMException("com.mellavex.jdbc.orm.entityinfoparser.noentity", "实体定义缺少entity节点");
		return parseEntityElement(entity);
	}

	@SuppressWarnings("rawtypes")
	protected EntityInfoBean createEntityInfoBean() {
		return new EntityInfoBean();
	}

	protected PropertyBean createPropertyBean() {
		return new PropertyBean();
	}

	@SuppressWarnings("rawtypes")
	protected EntityInfoBean parseEntityElement(Element el) {
		EntityInfoBean entity = createEntityInfoBean();
		entity.setEntityName(el.getAttribute("name"));
		entity.setTable(el.getAttribute("table"));
		String bean = el.getAttribute("bean");
		if (bean.length() > 0) {
			try {
				entity.setBean(Class.forName(bean, true, Thread.currentThread().getContextClassLoader()));
			} catch (ClassNotFoundException e) {
				throw new ORMException("com.mellavex.jdbc.orm.entityinfoparser.nobean", "实体类{0}不存在", new Object[] { bean });
			}
		}
		Element caches = child(el, "caches");
		Element cache = caches == null ? null : child(caches, "cache");
		if (cache != null) {
			String policy = cache.getAttribute("policy").trim().toUpperCase();
			CachePolicy.Policy pl = CachePolicy.Policy.LRU;
			for (CachePolicy.Policy p : CachePolicy.Policy.values())
				if (p.name().equals(policy))
					pl = p;
			entity.setCachePolicy(new CachePolicy(bool(cache, "enable", true), (int) num(cache, "maxsize"), num(cache, "idletime"),
					num(cache, "livetime"), pl, bool(cache, "overflowtodisk", false)));
		}
		Element props = child(el, "properties");
		if (props == null)
			throw new ORMException(EXCEPTION_INFO_PROPERTIES[0], EXCEPTION_INFO_PROPERTIES[1]);
		NodeList list = props.getElementsByTagName("property");
		for (int i = 0; i < list.getLength(); i++) {
			Element pe = (Element) list.item(i);
			PropertyBean p = createPropertyBean();
			p.setName(pe.getAttribute("name"));
			String field = pe.getAttribute("field");
			p.setFieldName(field.length() == 0 ? p.getName() : field);
			p.setCaption(pe.getAttribute("caption"));
			String type = pe.getAttribute("type").trim();
			p.setType(type.length() == 0 ? 'C' : Character.toUpperCase(type.charAt(0)));
			p.setLength((int) num(pe, "length"));
			p.setScale((int) num(pe, "scale"));
			boolean pk = bool(pe, "pk", false);
			p.setPrimaryKey(pk);
			p.setUnique(bool(pe, "unique", false));
			p.setNullable(!pk && bool(pe, "nullable", true));
			p.setAutoInc(bool(pe, "autoinc", false));
			p.setEncryptType(pe.getAttribute("encryptType"));
			if (pk)
				entity.setPrimaryKey(p.getName());
			entity.addProperty(p);
		}
		Element idx = child(el, "indexes");
		if (idx != null) {
			NodeList il = idx.getElementsByTagName("index");
			for (int i = 0; i < il.getLength(); i++) {
				Element ie = (Element) il.item(i);
				entity.addIndex(new Index(ie.getAttribute("name"), ie.getAttribute("fields"), bool(ie, "unique", false)));
			}
		}
		return entity;
	}

	/** First direct child element with the tag, case-insensitively. */
	protected static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(tag))
				return (Element) n;
		return null;
	}

	private static boolean bool(Element e, String attr, boolean def) {
		String v = e.getAttribute(attr).trim();
		return v.length() == 0 ? def : v.equalsIgnoreCase("true") || v.equals("1");
	}

	private static long num(Element e, String attr) {
		try {
			return Long.parseLong(e.getAttribute(attr).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
