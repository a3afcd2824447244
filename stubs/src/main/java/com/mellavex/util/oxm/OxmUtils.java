// Stand-in for the platform's XML-to-object mapping.
package com.mellavex.util.oxm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;

/**
 * Rules: a List holds one value per child element; a Map holds the element's attributes and its
 * child elements by name; an element with neither is its text. A bean gets each attribute and each
 * child element's text through the setter of that name (ignoring case), converted to its type
 * (setters of other types are left alone).
 */
public final class OxmUtils {
	private static final Object UNMAPPED = new Object();

	private OxmUtils() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T readFromXml(Element e, Class<T> cls) throws Exception {
		if (e == null)
			return null;
		if (List.class.isAssignableFrom(cls)) {
			List<Object> l = new ArrayList<Object>();
			for (Element c : XmlFunc.getChildElements(e))
				l.add(toValue(c));
			return (T) l;
		}
		if (Map.class.isAssignableFrom(cls) || cls == Object.class)
			return (T) (cls == Object.class ? toValue(e) : toMap(e));
		if (cls == String.class)
			return (T) e.getTextContent().trim();
		T bean = cls.getDeclaredConstructor().newInstance();
		Map<String, Object> values = toMap(e);
		for (Method m : cls.getMethods()) {
			if (!m.getName().startsWith("set") || m.getParameterCount() != 1)
				continue;
			for (Map.Entry<String, Object> v : values.entrySet())
				if (m.getName().substring(3).equalsIgnoreCase(v.getKey()) && v.getValue() instanceof String) {
					Object cv = convert((String) v.getValue(), m.getParameterTypes()[0]);
					if (cv != UNMAPPED)
						m.invoke(bean, cv);
				}
		}
		return bean;
	}

	private static Object toValue(Element e) {
		return e.hasAttributes() || !XmlFunc.getChildElements(e).isEmpty() ? toMap(e) : e.getTextContent().trim();
	}

	private static Map<String, Object> toMap(Element e) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			m.put(((Attr) attrs.item(i)).getName(), ((Attr) attrs.item(i)).getValue());
		for (Element c : XmlFunc.getChildElements(e))
			m.put(c.getTagName(), toValue(c));
		return m;
	}

	private static Object convert(String s, Class<?> t) {
		if (t == String.class || t == Object.class)
			return s;
		if (t == int.class || t == Integer.class)
			return StrFunc.parseInt(s, 0);
		if (t == long.class || t == Long.class)
			return StrFunc.parseLong(s, 0);
		if (t == double.class || t == Double.class)
			return StrFunc.parseDouble(s, 0);
		if (t == float.class || t == Float.class)
			return (float) StrFunc.parseDouble(s, 0);
		if (t == boolean.class || t == Boolean.class)
			return StrFunc.parseBoolean(s, false);
		if (t == char.class || t == Character.class)
			return s.isEmpty() ? '\0' : s.charAt(0);
		if (t == Calendar.class)
			return StrFunc.parseCalendar(s, null);
		return UNMAPPED;
	}
}
