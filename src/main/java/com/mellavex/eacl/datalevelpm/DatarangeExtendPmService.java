/*
 * Handles data-range permissions for the permission framework, registered under the operation key
 * "datarange". It saves and lists them through DataPmService, builds them from JSON, and deletes
 * them directly through DataPmRepository. Deletes clear DataPmService's cache after the rows are
 * removed.
 */
package com.mellavex.eacl.datalevelpm;

import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.permission.ExtendPmChecker;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatarangeExtendPmService implements ExtendPmService {
	@Autowired
	private DataPmService dataPmService;
	@Autowired
	protected DataPmRepository rep;
	
	public static final String OPER = "datarange";
	public DatarangeExtendPmService() {
	}
	
	@Override
	public String getOper() {
		return OPER;
	}

	/**
	 * 保存数据级别权限
	 * @param pms 权限对象集合
	 * @param host 保存权限宿主信息
	 */
	public void saveExpPermission(Collection<? extends Permission> pms,PmHost host) {
		// Every element must be a DataLevelPmEntity; any other Permission type fails the cast with
		// a ClassCastException before anything is saved.
		Collection<DataLevelPmEntity> dpms=new ArrayList<DataLevelPmEntity>();
		for(Permission p:pms){
			dpms.add((DataLevelPmEntity)p);
		}
		dataPmService.savePm(host, dpms);
	}
	
	public Collection<? extends Permission> listPms(Collection<PmHost> host){
		return dataPmService.listPm(host);
	}
	
	@Override
	public <T extends ExtendPmChecker> T createPmChecker(Login login) {
		return null;
	}

	@Override
	public <T extends ExtendPmChecker> T createPmChecker(String userid) {
		return null;
	}
	
	public DataLevelPmEntity createPermission(JSONObject json){
		DataLevelPmEntity pm=new DataLevelPmEntity(json);
		return pm;
	}

	@Override
	public void clearCache() {
		dataPmService.removeCache();
	}

	@Override
	public String[] getTablesName() {
		// Returns a one-element array naming the single table mapped by the repository's entity.
		return new String[]{rep.getEntityInfo().getTable()};
	}

	@Override
	public void deleteExtPermission(int authType, String authid) {
		// When StrFunc.isNull reports authid as null, every permission of this authType is
		// removed; otherwise only rows matching both authid and authType are removed.
		if(StrFunc.isNull(authid)){//删除该类型的所有权限
			rep.removeAll(new Expression("authType = ?"),new Object[]{Integer.valueOf(authType)});
		}else{//删除指定对象的权限
			rep.removeAll(new Expression("authid=? and authType = ?"),new Object[]{authid,Integer.valueOf(authType)});
		}
		// Clears cached permissions after removal so later lookups reload from the table.
		dataPmService.removeCache();
	}
}
