// Stand-in for the platform's page of results.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.mellavex.jdbc.orm.QueryResult;

/** Rows of one page and the total row count, both read when it is built. */
public class PageResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<T> rows;
	private final long totalCount;

	/** Reads the page's rows (all when page is null or unpaged) and the total count from result now. */
	public PageResult(QueryResult<T> result, PageRequest page) {
		if (page != null && page.isPaged())
			rows = new ArrayList<>(result.list(page.getPageIndex() * page.getPageSize(), page.getPageSize()));
		else
			rows = new ArrayList<>(result.list(-1, -1));
		totalCount = page != null && page.isPaged() ? result.calcTotalCount() : rows.size();
	}

	public PageResult(List<T> rows, long totalCount) {
		this.rows = rows == null ? new ArrayList<>() : rows;
		this.totalCount = totalCount;
	}

	public List<T> list() {
		return rows;
	}

	public long getTotalCount() {
		return totalCount;
	}
}
