// Stand-in for the platform's entity service interface.
package com.mellavex.ecore.service;

import java.util.Collection;

import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.util.exp.Expression;

public interface Service<T> {
	T find(String id);

	T add(T entity);

	void save(T entity, String... properties);

	boolean remove(String id);

	long count(Expression where, Object... params);

	void removeByIdList(Collection<String> ids);

	PageResult<T> findAll(PageRequest page);

	PageResult<T> findAll(PageRequest page, Expression where, Object... params);
}
