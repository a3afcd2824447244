/*
 * Collects every injected ExtendPmService and, after injection, indexes them by operation for
 * lookup. When no services exist, init replaces the null array with an empty one, so the listing,
 * map and cache methods simply iterate nothing. getOperPermissionMap builds a fresh map on each
 * call with an empty list per operation.
 */
package com.mellavex.eacl.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description 扩展权限管理者默认实现类
 */
@Service
public class ExtendPmManagerImpl implements ExtendPmManager {

    @Autowired(required = false)
    ExtendPmService[] extendPmServices;

    private Map<String, ExtendPmService> expOperPermission = new HashMap<String, ExtendPmService>();

    @PostConstruct
    public void init() {
        if(extendPmServices==null){
            extendPmServices = new ExtendPmService[0];
            return ;
        }
        // Later services overwrite earlier ones with the same operation in the lookup map, yet
        // both stay in the array used by getAllExtendPmService and clearCache.
        for (ExtendPmService opPer : extendPmServices) {
            String oper = opPer.getOper();
            expOperPermission.put(oper, opPer);
        }
    }

    @Override
    public ExtendPmService getExpOperPermissionByOper(String oper) {
        return expOperPermission.get(oper);
    }

	@Override
	public ExtendPmService[] getAllExtendPmService() {
		return extendPmServices;
	}

	@Override
	public Map<String, Collection<Permission>> getOperPermissionMap(){
		Map<String, Collection<Permission>> operPermissionMap = new HashMap<>();
		for (ExtendPmService opPer : extendPmServices) {
			String oper = opPer.getOper();
			operPermissionMap.put(oper, new ArrayList<Permission>());
		}
		return operPermissionMap;
	}

    @Override
    public void clearCache() {
        for (ExtendPmService opPer : extendPmServices) {
            opPer.clearCache();
        }
    }
	
}
