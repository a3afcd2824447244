// Stand-in for the platform's base entity service.
package com.mellavex.ecore.service;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.util.exp.Expression;

/** Delegates to the repository bean of T (found by its generic type). */
public abstract class AbstractService<T> implements Service<T> {
	@Autowired
	private AbstractRepository<T> repository;

	public AbstractService() {
	}

	public T find(String id) {
		return repository.find(id);
	}

	public T add(T entity) {
		return repository.add(entity);
	}

	public void save(T entity, String... properties) {
		repository.save(entity, properties);
	}

	public boolean remove(String id) {
		return repository.remove(id);
	}

	public long count(Expression where, Object... params) {
		return repository.count(where, params);
	}

	public void removeByIdList(Collection<String> ids) {
		for (String id : ids)
			repository.remove(id);
	}

	public PageResult<T> findAll(PageRequest page) {
		return repository.findAll(page);
	}

	public PageResult<T> findAll(PageRequest page, Expression where, Object... params) {
		return repository.findAll(page, where, params);
	}
}
