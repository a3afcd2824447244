/*
 * Two plain, unsynchronized HashMap caches: orgs by id, and child lists by a key the caller
 * chooses.
 */
package com.mellavex.eacl.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mellavex.eacl.Org;

/**
 * 一次查找请求内的机构缓存，避免同一机构或同一父机构的下级被重复查询。
 */
public class OrgSearchObj {
	private final Map<String, Org> orgs = new HashMap<String, Org>();

	private final Map<String, List<Org>> childs = new HashMap<String, List<Org>>();

	public Org getOrg(String orgid) {
		return orgs.get(orgid);
	}

	public void addOrg(String orgid, Org org) {
		orgs.put(orgid, org);
	}

	/**
	 * @return 没有缓存时返回null
	 */
	public List<Org> getOrgChilds(String key) {
		// A cached empty list comes back as is, so it can be told apart from null.
		return childs.get(key);
	}

	public void addOrgChilds(String key, List<Org> orgChilds) {
		childs.put(key, orgChilds);
	}
}
