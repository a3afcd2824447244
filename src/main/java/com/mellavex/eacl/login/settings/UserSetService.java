/*
 * Reads and writes per-user key/value settings through UserSettingRepository. getUserSet loads
 * every stored row of a user into a UserSettings object. Callers change values with setProperty
 * and pass the object back to save. save compares only the changed keys with rows it reads again
 * from the repository. Other methods look up rows or users by a key and value pair, or delete
 * portal URL rows by value.
 */
package com.mellavex.eacl.login.settings;

import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSetService {

	@Autowired
	private UserSettingRepository rep;
	@Autowired
	private AdminsManager admins;
	@Autowired
	private UserOrgServiceFactory userorgService;

	public UserSetService() {
	}

	/**
	 * 默认用户-门户的关联信息查询
	 * @param userId 用户id
	 * @return
	 */
	public UserSettings getUserSet(String userId) {
		return new UserSettings(userId,rep.queryUserSet(userId));
	}

	/**
	 * 查询值为value的所有用户
	 * @param key 
	 * @param value
	 * @return
	 */
	public Collection<UserInfo> lisUsers(String key,String value) {
		// Each matching row's user id is resolved first as an administrator, then through the user
		// service. Ids found by neither are left out, so the result can be shorter than the row
		// list.
		Collection<UserSetBean> sets = rep.getUsersByValue(key,value); 
		Collection<UserInfo> users = new ArrayList<UserInfo>();
		for(UserSetBean set : sets){
			UserInfo user = admins.getAdmin(set.getUserid());
			if(user == null)
				user = userorgService.getUserService().query(set.getUserid(), false);
			if(user!=null){
				users.add(user);
			}
		}
		return users;
	}
	
	/**
	 * 查询值为value的所有公共设置
	 * @param key
	 * @param value
	 * @return
	 */
	public Collection<UserSetBean> lisUserSets(String key,String value) {
		return rep.getUsersByValue(key,value);
	}
	
	/**
	 * 设置默认关联信息
	 * @param sets
	 */
	public synchronized void save(UserSettings sets) {
		// Only keys changed through setProperty are written. The method is synchronized, so two
		// saves on this service cannot both read the old rows and then add the same new key.
		Map<String, String> props = sets.getUpdateProps();
		String userId = sets.getUserId();
		// Rows are read fresh here rather than taken from the values the UserSettings object was
		// built with.
		Collection<UserSetBean> oldSet = rep.queryUserSet(userId);
		
			Collection<UserSetBean> addsets = new ArrayList<>();
			//需要更新的公共设置
			Collection<UserSetBean> updateSets = new ArrayList<>();
			//遍历所有更新的属性
			for(String key : props.keySet()) {
				boolean update = false;
				UserSetBean userset = new UserSetBean(userId, key, props.get(key));
				// A key already stored takes that row's id, so the write replaces it. Example:
				// stored {theme=dark} and changes {theme=null, lang=en, tip=null} remove the theme
				// row, add lang and skip tip.
				for(UserSetBean set : oldSet){
					//只要存在相同的配置项就是update
					if(StrFunc.compareStr(set.getKey(), key)){
						userset.setId(set.getId());
						updateSets.add(userset);
						update = true;
						break;
					}
				}
				//不存在相同的配置项则新增
				if(!update){
					addsets.add(userset);
				}
			}
			for(UserSetBean set : updateSets) {
				//如果为null，直接删除记录，不更新
				if(null == set.getValue()){
					rep.remove(set);
					continue;
				}
				rep.save(set);
			}
			for(UserSetBean set : addsets) {
				if(null == set.getValue()){
					continue;
				}
				rep.add(set);
			}
	}

	/**
	 * 删除值为value的所有门户配置关联数据
	 * @param value
	 */
	public void removePortalidSet(String value) {
		// Deletes, across all users, rows whose key is portalurl and whose value equals the
		// argument.
		rep.removeAll(new Expression("key = 'portalurl' and value = ?"), value);
	}


}
