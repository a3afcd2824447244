/*
 * Holds a single TableState shared between the checking task and its readers, starting at
 * STATE_NORMAL.
 */
package com.mellavex.eacl.tablecfg;

import org.springframework.stereotype.Component;

/**
 * 保存第三方表的当前状态，由定时检测任务设置，机构管理页面读取。
 */
@Component
public class TableCfgManager {
	/**
	 * volatile, so a state set on the task's thread is seen by other threads without locking.
	 */
	private volatile TableState tableState = TableState.STATE_NORMAL;

	public TableState getTableState() {
		return tableState;
	}

	public void setTableState(TableState tableState) {
		this.tableState = tableState;
	}
}
