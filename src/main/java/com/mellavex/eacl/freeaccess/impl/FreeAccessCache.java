/*
 * Builds and caches a map from each bound IP address to its free-access entity. getFreeMap loads
 * all entities once and splits their IP lists into map keys. removeCache discards the cached map
 * so the next call rebuilds it.
 */
package com.mellavex.eacl.freeaccess.impl;

import com.mellavex.eacl.freeaccess.FreeAccessReporsitory;
import com.mellavex.eacl.freeaccess.FreeAccessUserEntity;
import com.mellavex.util.StrFunc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * 
 * @Description: 免登录用户缓存类
 *  
 */
@CacheConfig(cacheNames = "eacl_freeaccess")
@Component
public class FreeAccessCache {
	
	@Autowired
	private FreeAccessReporsitory free;
	
	/**
	 * The single key 'freemap' means the first call loads all entities, and later calls return
	 * that same map until removeCache runs.
	 */
	@Cacheable(key ="'freemap'")
	public Map<String,FreeAccessUserEntity> getFreeMap(){
		Collection<FreeAccessUserEntity> users=free.findAll();
		return users2IpMap(users);
	}
	
	private Map<String,FreeAccessUserEntity> users2IpMap(Collection<FreeAccessUserEntity> users){
		Map<String,FreeAccessUserEntity> freeAccMap=new HashMap<String,FreeAccessUserEntity>();
		for(FreeAccessUserEntity user:users){
			String ips=user.getIps();
			String[] ip=StrFunc.splitByChar(ips, ',');
			addFreeAccessUser2Map(ip,user,freeAccMap);
		}
		return freeAccMap;
	}
	
	private void addFreeAccessUser2Map(String[] ips,FreeAccessUserEntity user,Map<String,FreeAccessUserEntity> map){
		for(String ip:ips){
			// If two entities list the same IP, the one later in findAll order overwrites the
			// earlier one.
			map.put(ip, user);
		}
	}
	
	/**
	 * The body is empty on purpose; the annotation performs the eviction when the method is called
	 * through the Spring proxy.
	 */
	@CacheEvict(allEntries = true)
	public void removeCache(){
		
	}

}
