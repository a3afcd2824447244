/*
 * Routes permission-tree work to AuthPmTreeHelper beans by module type. init indexes each helper
 * under every module type it reports, and filtering and checking look up a node's module type in
 * that index. Leaf types, filter types and permission caches are gathered from all helpers in
 * array order. With no helpers, lookups find nothing, the joined type strings are empty and the
 * cache list is empty.
 */
package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.AuthPmTreeHelper;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 权限树辅助工厂，按模块分发
 */
@Component
public class AuthPmTreeHelperFactory {

	/**
	 * Optional injection, so the array stays null when no helper bean exists; every use checks for
	 * that.
	 */
	@Autowired(required=false)
	private AuthPmTreeHelper[] helpers;
	
	private Map<String,AuthPmTreeHelper> moduleHelpers;
	
	@PostConstruct
	public void init(){
		this.moduleHelpers = new HashMap<String,AuthPmTreeHelper>();
		if(helpers != null){
			for (AuthPmTreeHelper helper : helpers) {
				String []types = helper.getModuleType();
				if(types != null){
					for(String type : types){
						// The map keeps one helper per key, so a later helper overwrites an
						// earlier one that reports the same module type.
						this.moduleHelpers.put(type, helper);
					}
				}
			}
		}
	}
	
	/**
	 * 获取叶子资源类型，以逗号分割
	 * @return
	 */
	public String getLeafTypes(){
		StringBuilder leafTypes = new StringBuilder();
		if(helpers != null){
			for (AuthPmTreeHelper helper : helpers) {
				String []types = helper.getLeafTypes();
				String typeStr = ArrayFunc.array2Str(types, ",");
				if(!StrFunc.isNull(typeStr)){
					leafTypes.append(",").append(typeStr);
				}
			}
		}
		// Each part is prefixed with a comma and the first comma is cut off; for example, parts x
		// and y build ",x,y" and return "x,y".
		return leafTypes.length() > 0 ? leafTypes.substring(1):"";
	}
	
	/**
	 * 获取需要过滤的资源类型
	 * @return
	 */
	public String getFilterTypes(){
		StringBuilder filterTypes = new StringBuilder();
		if(helpers != null){
			for (AuthPmTreeHelper helper : helpers) {
				String []types = helper.getFilterTypes();
				String typeStr = ArrayFunc.array2Str(types, ",");
				if(!StrFunc.isNull(typeStr)){
					filterTypes.append(",").append(typeStr);
				}
			}
		}
		return filterTypes.length() > 0 ? filterTypes.substring(1):"";
	}
	
	/**
	 * 资源过滤
	 * @param node
	 * @return
	 */
	public boolean doFilter(ResourceId node){
		// A node whose module has no helper is not filtered.
		AuthPmTreeHelper helper = moduleHelpers.get(ResourceUtil.getMoudleType(node.getId()));
		if(helper!=null){
			return helper.doFilter(node);
		}
		return false;
	}
	
	/**
	 * 权限交给具体业务模块检查
	 * @param node
	 * @param oper
	 * @param operarea
	 * @return 0-无权限，1-有权限，-1-权限拒绝
	 */
	public int check(ResourceId node,String oper,int operarea,PmChecker pmChecker){
		// Without a helper the result is 0, the same no-decision value that the base checker's
		// helperCheck uses to go on with its own rules.
		AuthPmTreeHelper helper = moduleHelpers.get(ResourceUtil.getMoudleType(node.getId()));
		if(helper!=null){
			return helper.check(node, oper, operarea, pmChecker);
		}
		return 0;
	}
	
	/**
	 * 交给具体业务模块处理
	 * @param login
	 * @return
	 */
	public List<PmCollection> listPmCache(Login login){
		List<PmCollection> pms = new ArrayList<PmCollection>();
		if(helpers != null){
			for (AuthPmTreeHelper helper : helpers) {
				List<PmCollection> cache = helper.listPmCache(login);
				// Null results from a helper are skipped, and the returned list is never null.
				if(cache != null){
					pms.addAll(cache);
				}
			}
		}
		return pms;
	}
	
}
