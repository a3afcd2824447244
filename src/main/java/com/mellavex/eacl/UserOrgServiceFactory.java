/*
 * Builds and owns the active OrgService and UserService pair for the organisation type in
 * OrgConfig. init runs after bean creation and repairs tables only on the cluster's first starting
 * node. reInit and cacheReInit tear everything down and rebuild, with or without table repair. For
 * the third-party tree type, a ThirdTableCfgTask is scheduled daily on the default IdleThread; any
 * other type cancels that task and resets the table state to normal. @DependsOn makes Spring
 * create the context holder, connection factory and ukey beans first.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.tablecfg.TableCfgManager;
import com.mellavex.eacl.tablecfg.TableState;
import com.mellavex.eacl.tablecfg.ThirdTableCfgTask;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.scheduling.IdleThread;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

@Component("userOrgServiceFactory")
@DependsOn({ "springContextHolder","jdbc_connfactorymgr","ukeyService"})
public class UserOrgServiceFactory {

	private OrgService  orgService;
	private UserService userService;
	private OrgConfig orgConfig;

	private ThirdTableCfgTask thirdTableCfgTask;

	@Autowired
	private TableCfgManager tableCfgManager;

	@Autowired
	private Cluster cluster;

	@PostConstruct
	public void init() {
		serviceInit(cluster.isFirstStartNode(), true);
	}

	private void serviceInit(boolean isRepairTable, boolean isServerStart) {
		orgConfig = new OrgConfig();
		OrgType orgType = orgConfig.getOrgType();
		//服务重启时，需要处理类型切换情况
		if (isServerStart && orgType == OrgType.Org_ThirdTree) {
			Document doc = VfsHelper.loadBakConfigFile();
			OrgService oldOrgService = null;
			if (doc != null) {
				OrgConfig oldConfig = new OrgConfig();
				oldConfig.load(doc);
				oldOrgService = SpringContextHolder
						.getBean(oldConfig.getOrgType().getOrgBeanNames(), OrgService.class);
			} else {
				oldOrgService = SpringContextHolder.getBean(OrgType.Org_Tree.getOrgBeanNames(), OrgService.class);
			}
			UserService oldUserService = SpringContextHolder.getBean(OrgType.Org_Tree.getUserBeanNames(),
					UserService.class);
			oldOrgService.init();
			oldUserService.init();
			oldOrgService.destroy();
			oldUserService.destroy();
		}

		orgService = SpringContextHolder.getBean(orgType.getOrgBeanNames(), OrgService.class);
		userService = SpringContextHolder.getBean(orgType.getUserBeanNames(), UserService.class);
		// init repairs tables and fills caches, while cacheInit only rebuilds caches; either way
		// cleanCache follows.
		if (isRepairTable) {
			//初始化，修复表及缓存。
			orgService.init();
			userService.init();
		} else {
			//初始化缓存
			orgService.cacheInit();
			userService.cacheInit();
		}
		orgService.cleanCache();
		userService.cleanCache();

		//启动第三方表定时监测任务
		if (orgType == OrgType.Org_ThirdTree) {
			startThirdTableListener();
		} else {
			//有可能是切换过类型，如果是从原来的类型切换过来的，需要停止定时任务
			stopThirdTableListener();
		}
	}

	/**
	 * 开启第三方表状态检测。
	 */
	private synchronized void startThirdTableListener() {
		// A repeated start does not schedule a second task; it runs the existing one at once on
		// the calling thread.
		if (thirdTableCfgTask == null) {
			IdleThread idleThread = IdleThread.getDefault();
			thirdTableCfgTask = new ThirdTableCfgTask(orgService, userService);
			idleThread.schedule(thirdTableCfgTask, "0 0 0 * * ?");//每天0:00监测一次
		} else {
			//立即运行状态监测
			thirdTableCfgTask.run();
		}
	}

	/**
	 * 停止检测第三方表状态。
	 */
	private synchronized void stopThirdTableListener() {
		if (thirdTableCfgTask != null) {
			IdleThread idleThread = IdleThread.getDefault();
			idleThread.cancel(thirdTableCfgTask);
			thirdTableCfgTask = null;
		}
		// The state reset runs even when no task existed.
		tableCfgManager.setTableState(TableState.STATE_NORMAL);
	}

	/**
	 * @return the orgConfig
	 */
	public OrgConfig getOrgConfig() {
		return orgConfig;
	}

	public void reInit() {
		// destory clears both services and the third-table task before serviceInit rebuilds them.
		destory();
		serviceInit(true, false);
	}

	public void cacheReInit() {
		destory();
		serviceInit(false, false);
	}

	@PreDestroy
	public void destory() {
		// orgService is destroyed under the userService null check, which relies on serviceInit
		// always setting both together.
		if (userService != null) {
			userService.destroy();
			userService = null;

			orgService.destroy();
			orgService = null;
		}

		stopThirdTableListener();
	}

	public OrgService getOrgService() {
		return this.orgService;
	}

	public UserService getUserService() {
		return this.userService;
	}

}
