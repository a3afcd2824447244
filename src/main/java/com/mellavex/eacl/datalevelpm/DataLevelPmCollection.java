/*
 * Groups data-level permissions by resource id for lookup and drops repeats of the same permission
 * item on the same resource.
 */
package com.mellavex.eacl.datalevelpm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据级别权限集合，根据资源id缓存权限
 */
public class DataLevelPmCollection implements Serializable{
	private static final long serialVersionUID = 1158649037359578681L;
	private Map<String, List<DataLevelPmEntity>> pms = new HashMap<String, List<DataLevelPmEntity>>();

	public DataLevelPmCollection(Collection<DataLevelPmEntity> list){
		addPermission(list);
	}

	/**
	 * Within one call, only the first entity for each pair of resource id and item id is kept. For
	 * example, A/x, A/x, A/y gives A -> [A/x, A/y]. The map of seen items is local to the call, so
	 * a later addPermission call is not checked against earlier ones. A null list adds nothing.
	 */
	public void addPermission(Collection<DataLevelPmEntity> list) {
		// 资源Id对应的权限项
		Map<String, List<String>> itemResidMap = new HashMap<String, List<String>>();
		if (list != null) {
			for (DataLevelPmEntity pm : list) {
				List<String> itemResIdList = itemResidMap.get(pm.getResourceid());
				if (itemResIdList != null && itemResIdList.contains(pm.getItemresid())) {
					continue;
				}
				addPm(pms,pm, pm.getResourceid(), itemResidMap);
			}
		}
	}
	
	private void addPm(Map<String, List<DataLevelPmEntity>> pms, DataLevelPmEntity pm, String key, Map<String, List<String>> itemResidMap){
		List<DataLevelPmEntity> list = pms.get(key);
		if (list == null){
			list = new ArrayList<DataLevelPmEntity>();
			pms.put(key, list);
		}

		List<String> itemIdList = itemResidMap.get(key);
		if (itemIdList == null) {
			itemIdList = new ArrayList<String>();
			itemResidMap.put(key, itemIdList);
		}

		itemIdList.add(pm.getItemresid());
		list.add(pm);
	}

	/**
	 * Returns the stored list itself, or null for a resource id that has no permissions.
	 */
	public List<DataLevelPmEntity> getPmByResId(String resId) {
		return pms.get(resId);
	}

}
