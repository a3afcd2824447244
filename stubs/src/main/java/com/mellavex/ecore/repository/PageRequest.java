// Stand-in for the platform's page request.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.Objects;

/** A 0-based page; a negative index or a size of 0 or less means all rows. */
public class PageRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int pageIndex, pageSize;
	private Sort sort;

	public PageRequest() {
		this(-1, -1);
	}

	public PageRequest(int pageIndex, int pageSize) {
		this(pageIndex, pageSize, null);
	}

	public PageRequest(int pageIndex, int pageSize, Sort sort) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.sort = sort;
	}

	public PageRequest addSort(Sort s) {
		if (sort == null)
			sort = s;
		else if (s != null)
			sort.addAll(s);
		return this;
	}

	public Sort getSort() {
		return sort;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isPaged() {
		return pageIndex >= 0 && pageSize > 0;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PageRequest))
			return false;
		PageRequest p = (PageRequest) o;
		return p.pageIndex == pageIndex && p.pageSize == pageSize && Objects.equals(p.sort, sort);
	}

	public int hashCode() {
		return Objects.hash(pageIndex, pageSize, sort);
	}

	public String toString() {
		return "page " + pageIndex + " of " + pageSize + (sort == null ? "" : " by " + sort);
	}
}
