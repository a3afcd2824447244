/*
 * Manages free-access bindings between users and IP addresses. Writes go through addAceessUser,
 * which validates IP format and conflicts against the cached IP map before persisting. Every write
 * then evicts FreeAccessCache, and getUserIdByIp answers lookups from that cache alone.
 */
package com.mellavex.eacl.freeaccess.impl;

import com.mellavex.eacl.freeaccess.FreeAccessReporsitory;
import com.mellavex.eacl.freeaccess.FreeAccessService;
import com.mellavex.eacl.freeaccess.FreeAccessUserEntity;
import com.mellavex.ecore.annotation.ApplicationService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;

import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;

/**
 * 
 * @Description: 免登录用户实现类 
 *  
 */
@ApplicationService
public class FreeAccessServiceImpl implements FreeAccessService {
	
	@Autowired
	private FreeAccessReporsitory free;
	@Autowired
	private FreeAccessCache cache;
	
	//ip正则表达式
	private static final Pattern pattern = Pattern
            .compile("^((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)$");
	
	@PostConstruct
	public void init(){
		// Loads the cache at startup so the first lookup does not pay for the full repository
		// read.
		cache.getFreeMap();
	}

	@Override
	public FreeAccessUserEntity addFreeAccessUser(String userId, String ips) {
		FreeAccessUserEntity entity=addAceessUser(UNID.randomID(),userId,ips,true);
		cache.removeCache();
		return entity;
	}

	@Override
	public String getUserIdByIp(String ip) {
		// Matches the exact IP string; an unbound IP returns null.
		FreeAccessUserEntity entity=cache.getFreeMap().get(ip);
		if(entity!=null){
			return entity.getUserId();
		}
		return null;
	}

	@Override
	public void deleteFreeAccessUser(String id) {
		FreeAccessUserEntity entity=free.find(id);
		// An unknown id is reported through ExceptionHandler with the id inserted into the
		// message.
		if(entity==null)
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.freeaccess.impl.freeaccessserviceimpl.idnotexist", "要删除的免登录用户的唯一id【{0}】不存在，请检查！", new Object[]{id});
		free.remove(id);
		cache.removeCache();
	}

	@Override
	@CacheEvict(allEntries = true)
	public void deleteFreeAccessUserByUser(String userId) {
		free.removeAll(new Expression("userId=?"), new Object[]{userId});
		cache.removeCache();
	}

	@Override
	public PageResult<FreeAccessUserEntity> listFreeAccessUsers(PageRequest req) {
		return free.findAll(req);
	}

	@Override
	public FreeAccessUserEntity updateFreeAccessUsers(String id, String userId, String ips) {
		FreeAccessUserEntity entity=addAceessUser(id,userId,ips,false);
		cache.removeCache();
		return entity;
	}
	
	private FreeAccessUserEntity addAceessUser(String id,String userId,String ips,boolean isadd){
		// Format is checked before conflicts, and both checks run before anything is persisted.
		String[] ip=StrFunc.splitByChar(ips, ',');
		ipRegexCheck(ip);
		ipCantainsCheck(ip,id,cache.getFreeMap());
		FreeAccessUserEntity freeAccUser=new FreeAccessUserEntity(id,userId,ips);
		// Update also resets bindTime to now.
		freeAccUser.setBindTime(Calendar.getInstance());
		// add inserts a new record; save writes the existing id on update.
		if(isadd)
			free.add(freeAccUser);
		else
			free.save(freeAccUser);
		return freeAccUser;
	}

	private void ipCantainsCheck(String[] ips,String id,Map<String,FreeAccessUserEntity> freeAccMap){
		for(String ip:ips){
			FreeAccessUserEntity entity=freeAccMap.get(ip);
			// The entity's own id is excluded, so updating id A while keeping its IP passes, but
			// reusing an IP held by id B is reported with B's user id.
			if(entity!=null&&!StrFunc.compareStr(id, entity.getId()))
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.freeaccess.impl.freeaccessserviceimpl.reip", "您输入的ip：{0}已经捆绑到用户{1}，请先解绑再进行捆绑！", new Object[]{ip,entity.getUserId()});
		}
	}
	
	private void ipRegexCheck(String[] ips){
		for(String ip:ips){
        	Matcher m = pattern.matcher(ip);
        	if (!m.find())
        		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.freeaccess.impl.freeaccessserviceimpl.wrongip", "您输入的ip：{0}有误，请重新输入！", new Object[]{ip});
        }
	}

}
