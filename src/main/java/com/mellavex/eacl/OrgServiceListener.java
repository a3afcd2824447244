package com.mellavex.eacl;

/**
 * Hooks around org changes; each before call comes ahead of the change and the matching after call
 * follows it.
 */
public interface OrgServiceListener {
	/**
	 * 添加前执行
	 * @param org
	 */
	public void beforeAdd(Org org);
	/**
	 * 添加后执行
	 * @param org
	 */
	public void afterAdd(Org org);
	/**
	 * 删除前执行
	 * @param org
	 */
	public void beforeDelete(Org org);
	/**
	 * 删除后执行
	 * @param org
	 */
	public void afterDelete(Org org);
	/**
	 * 修改前执行
	 * @param org
	 */
	public void beforeModify(Org org);
	/**
	 * 修改后执行
	 * @param org
	 */
	public void afterModify(Org org);
	/**
	 * 导入前执行
	 * @param isImportSlowChangeTbl 是否导入当前数据
	 * @param isImportSlowChangeTblHis 是否导入历史数据
	 */
	public void beforeImportOrgs(boolean isImportSlowChangeTbl, boolean isImportSlowChangeTblHis);
	/***
	 * 导入后执行
	 * @param isImportSlowChangeTbl 是否导入当前数据
	 * @param isImportSlowChangeTblHis 是否导入历史数据
	 */
	public void afterImportOrgs(boolean isImportSlowChangeTbl, boolean isImportSlowChangeTblHis);
}
