/*
 * Collects the audit items that failed. The list is created on the first addItem, and toString
 * gives one description per line.
 */
package com.mellavex.eacl.org.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证结果<br>
 * <br>
 * 验证结果有返回所有没有通过的项目
 */
public class OrgAuditResult {

	private List<OrgAuditItem> results;

	public int size() {
		return results == null ? 0 : results.size();
	}

	public OrgAuditItem getItem(int i) {
		// Check size() first: before any addItem the list is null.
		return results.get(i);
	}

	public void addItem(OrgAuditItem item) {
		if (results == null) {
			results = new ArrayList<OrgAuditItem>();
		}
		results.add(item);
	}

	@Override
	public String toString() {
		
		StringBuffer buf = new StringBuffer(128);
		for (int i = 0; i < size(); i++) {
			buf.append(getItem(i).getDesc()).append("\n");
		}

		return buf.toString();
	}
}
