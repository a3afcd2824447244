/*
 * Reduces data-level permission entries to a set of items per dimension plus extra conditions. The
 * constructor sorts each entry into filters, allowed items or denied items, subtracts the denials
 * from the grants, drops dimensions left empty and records the largest numeric item code; after
 * that the object is only read. Dimensions keep the order in which their first entry arrived, and
 * getDim, getDimItems, getFilter and the ResourceId lists all index through dimIds.
 */
package com.mellavex.eacl.datalevelpm.impl;

import com.mellavex.eacl.DataPermission;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.ecore.dim.IDimensionDefine;
import com.mellavex.ecore.dim.IDimensionRef;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据级别权限的计算结果：维度为权限的resourceid，维码为权限项itemresid（宏表达式按登录计算），
 * 过滤表达式（EBI$6$=）直接拼入sql；拒绝的权限项从结果中去掉
 */
public class DataPermissionImpl implements DataPermission {

	/** 维度资源id -> 权限项资源id */
	private final Map<String, Set<String>> dims = new LinkedHashMap<String, Set<String>>();

	/**
	 * SQL conditions, each already wrapped in parentheses, which getFilter joins after the
	 * dimension clauses.
	 */
	private final List<String> filters = new ArrayList<String>();

	/**
	 * Keys of dims, fixed after empty dimensions are removed, so each index here matches an entry
	 * in dims.
	 */
	private final List<String> dimIds;

	/**
	 * Largest item code of one to nine digits, or 0 when no item is numeric.
	 */
	private int maxLevel;

	public DataPermissionImpl(Collection<DataLevelPmEntity> pms, Login login) {
		Map<String, Set<String>> denies = new LinkedHashMap<String, Set<String>>();
		// Created only when the first macro entry appears, then reused for the rest.
		ServerExpCompilerHelper macro = null;
		if (pms != null) {
			for (DataLevelPmEntity pm : pms) {
				int type = pm.getType();
				if (type == DataLevelPmEntity.TYPE_FILTER) {
					// A denying filter x becomes not (x), and an allowing one becomes (x).
					filters.add(pm.isDeny() ? "not (" + pm.getExp() + ")" : "(" + pm.getExp() + ")");
					continue;
				}
				String item = pm.getExp();
				if (type == DataLevelPmEntity.TYPE_MACO) {
					if (macro == null)
						macro = new ServerExpCompilerHelper(login);
					item = macro.getMacroValue(item);
				}
				// A macro that evaluates to null or empty adds neither a grant nor a denial.
				if (item == null || item.isEmpty())
					continue;
				Map<String, Set<String>> to = pm.isDeny() ? denies : dims;
				to.computeIfAbsent(pm.getResourceid(), k -> new LinkedHashSet<String>()).add(item);
			}
		}
		// Denials only narrow dimensions that have grants. When they remove every item, (1=0) is
		// added so the filter matches nothing. For example, granted {a,b} and denied {a,b} leave
		// an empty set and add (1=0), while denying only c changes nothing.
		for (Map.Entry<String, Set<String>> e : denies.entrySet()) {
			Set<String> items = dims.get(e.getKey());
			if (items != null && items.removeAll(e.getValue()) && items.isEmpty())
				filters.add("(1=0)");
		}
		dims.values().removeIf(Set::isEmpty);
		dimIds = new ArrayList<String>(dims.keySet());
		for (Set<String> items : dims.values()) {
			for (String item : items) {
				// With at most nine digits Integer.parseInt cannot overflow, since 999999999 is
				// below 2147483647.
				String code = code(item);
				// 整数权限项视为级别
				if (code.matches("\\d{1,9}"))
					maxLevel = Math.max(maxLevel, Integer.parseInt(code));
			}
		}
	}

	/** module$type$name 形式的id取name，否则原样 */
	private static String code(String resId) {
		String name = ResourceUtil.getStrResId(resId).getName();
		return name == null ? resId : name;
	}

	@Override
	public int getDimCount() {
		return dimIds.size();
	}

	@Override
	public String getDim(int i) {
		return code(dimIds.get(i));
	}

	@Override
	public String[] getDimItems(int i) {
		Set<String> items = dims.get(dimIds.get(i));
		String[] codes = new String[items.size()];
		int n = 0;
		for (String item : items)
			codes[n++] = code(item);
		return codes;
	}

	@Override
	public String getFilter() {
		// 如 (corp in ('a','b')) and (year in ('2020'))，无权限时为空串
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dimIds.size(); i++) {
			// Single quotes inside a code are doubled, so O'Neil is written 'O''Neil'.
			sb.append(sb.length() > 0 ? " and " : "").append('(').append(getDim(i)).append(" in (");
			String[] codes = getDimItems(i);
			for (int j = 0; j < codes.length; j++)
				sb.append(j > 0 ? "," : "").append('\'').append(codes[j].replace("'", "''")).append('\'');
			sb.append("))");
		}
		for (String f : filters)
			sb.append(sb.length() > 0 ? " and " : "").append(f);
		return sb.toString();
	}

	@Override
	public int getDataLevelMaxLevel() {
		return maxLevel;
	}

	@Override
	public List<ResourceId> getDataLevelItemResIds() {
		return toResIds(dimIds);
	}

	@Override
	public List<ResourceId> getDataLevelItemResIdsByDim(IDimensionRef dim) {
		if (dim == null)
			return getDataLevelItemResIds();
		// IDimensionRef has no members; a code group is matched by its name.
		String name = dim instanceof IDimensionDefine ? ((IDimensionDefine) dim).getName() : String.valueOf(dim);
		List<String> ids = new ArrayList<String>();
		for (String id : dimIds) {
			if (id.equals(name) || code(id).equals(name))
				ids.add(id);
		}
		return toResIds(ids);
	}

	/**
	 * An item granted under several of the given dimensions appears once, in first-seen order.
	 */
	private List<ResourceId> toResIds(List<String> ids) {
		Set<String> items = new LinkedHashSet<String>();
		for (String id : ids)
			items.addAll(dims.get(id));
		List<ResourceId> list = new ArrayList<ResourceId>();
		for (String item : items)
			list.add(ResourceUtil.getNotInitResource(item));
		return list;
	}
}
