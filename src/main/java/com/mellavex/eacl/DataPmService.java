/*
 * Declares the service that lists data-level permission entries by permission hosts or by resource
 * id, saves the entries for one host, and clears its cache.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.datalevelpm.DataLevelPmCollection;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.permission.PmHost;

import java.util.Collection;

public interface DataPmService {
	
	public Collection<DataLevelPmEntity> listPm(Collection<PmHost> pmHosts);

	public Collection<DataLevelPmEntity> listPm(String resId);

	public DataLevelPmCollection listDataLevelPms(String resId);

	public void savePm(PmHost host, Collection<DataLevelPmEntity> pms);
	
	/**
	 * 在委派、引入、引出的时候，清除缓存
	 */
	public void removeCache();

}
