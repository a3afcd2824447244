/*
 * Compares the total row counts of the org and user services against the licensed limits and
 * publishes one of four TableState values to the TableCfgManager bean. Both beans are fetched from
 * SpringContextHolder on every run, while the services come in through the constructor.
 */
package com.mellavex.eacl.tablecfg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.UserService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.spring.SpringContextHolder;

/**
 * 第三方表状态检测：第三方机构表和用户表的记录数是否超过了授权数，结果记录到TableCfgManager。
 */
public class ThirdTableCfgTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(ThirdTableCfgTask.class);

	private final OrgService orgService;

	private final UserService userService;

	public ThirdTableCfgTask(OrgService orgService, UserService userService) {
		this.orgService = orgService;
		this.userService = userService;
	}

	@Override
	public void run() {
		ServerChecker serverChecker = SpringContextHolder.getBean(ServerChecker.class);
		int orgLimit = serverChecker.getOrgLimit();
		int userLimit = serverChecker.getUserLimit();
		try {
			// A one-row page is enough because only getTotalCount is read. A limit of 0 means
			// unlimited, and && then skips the query.
			boolean orgOver = orgLimit != 0 && orgService.findAll(null, new PageRequest(0, 1)).getTotalCount() > orgLimit;
			boolean userOver = userLimit != 0 && userService.findAll(new PageRequest(0, 1)).getTotalCount() > userLimit;
			// Example: 1200 orgs against a limit of 1000, with users within their limit, gives
			// STATE_ORG_OVER.
			TableState state = orgOver && userOver ? TableState.STATE_USERANDORG_OVER
					: orgOver ? TableState.STATE_ORG_OVER : userOver ? TableState.STATE_USER_OVER : TableState.STATE_NORMAL;
			SpringContextHolder.getBean(TableCfgManager.class).setTableState(state);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
