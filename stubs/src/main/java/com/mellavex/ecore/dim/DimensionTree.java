// Stand-in for the platform's code-group tree: the codes of one group, in file order.
package com.mellavex.ecore.dim;

import com.mellavex.exception.RuntimeException4I18N;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DimensionTree {
	private final String name;
	private final Map<String, IDimensionItem> items = new LinkedHashMap<>();

	DimensionTree(String name) {
		this.name = name;
	}

	void add(String code, String caption) {
		items.put(code, new IDimensionItem() {
			public String getCaption() {
				return caption;
			}

			public String getRealId() {
				return code;
			}

			public String toString() {
				return code + "=" + caption;
			}
		});
	}

	/** throwIfMissing: an unknown code throws instead of giving null. */
	public IDimensionItem findDimensionItem(String code, boolean throwIfMissing) {
		IDimensionItem item = code == null ? null : items.get(code);
		if (item == null && throwIfMissing)
			throw new RuntimeException4I18N("com.mellavex.ecore.dim.dimensiontree.nocode", "代码组{0}中没有代码{1}", name, code);
		return item;
	}

	/** The codes in file order (the resource tree lists them as a group's nodes). */
	public List<IDimensionItem> listItems() {
		return new ArrayList<>(items.values());
	}

	/** The stand-in's codes are their own real ids. */
	public IDimensionItem findDimensionItemByRealId(String realId, boolean throwIfMissing) {
		return findDimensionItem(realId, throwIfMissing);
	}
}
