/*
 * Schedules a periodic job that finds third-party users changed within a time window and re-runs
 * role expression matching for each of them. startSchedule creates at most one UserUpdateRunner,
 * and only when the organisation type is Org_ThirdTree; stopSchedule cancels it so that a later
 * start can schedule again. Both methods are synchronized because they share the runner field.
 * Each run moves the window forward: the previous end becomes the new start, the new end is
 * optionally written back through updatesql, and changed user ids between the two times are
 * selected.
 */
package com.mellavex.eacl.user.userthirdimpl;

import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgType;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.role.RoleMatchUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.ConnectFactoryManager;
import com.mellavex.jdbc.ConnectionFactory;
import com.mellavex.scheduling.IdleThread;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThirdUserUpdate {
	private static final Logger log = LoggerFactory.getLogger(ThirdUserUpdate.class);
	
	@Autowired
	private UserOrgServiceFactory userOrgService;
	
	/***
	 * 传入单位秒
	 * @param time
	 * @param sql
	 */    
	public synchronized void startSchedule(long time , String sql) {
		startSchedule(time , sql , 0);
    }
    
    /***
     * 传入单位秒
     * @param time
     * @param sql
     * @param lastupdatetime 读取该时间之后的数据
     */
    public synchronized void startSchedule(long time , String sql , long lastupdatetime) {
    	startSchedule(time , sql , lastupdatetime, null);
    }
    
    /***
     * 传入单位秒
     * @param time
     * @param sql
     * @param lastupdatetime 读取该时间之后的数据
     * @param updatesql 自动生成的sql，用于更新当前的时间到库表中
     */
    public synchronized void startSchedule(long time , String sql , long lastupdatetime , String updatesql) {
    	// A second start while a job is scheduled is ignored, even with a different SQL or
    	// interval.
    	if(runner != null) {
    		return;
    	}
    	OrgConfig orgConfig = userOrgService.getOrgConfig();
    	if(orgConfig.getOrgType() != OrgType.Org_ThirdTree) {
    		return;
    	}
    	String dsname=orgConfig.getDsname();
    	runner = new UserUpdateRunner(dsname , sql , updatesql, lastupdatetime);
    	// First run after 2000 ms, then every time seconds; for example, time 60 gives a 60000 ms
    	// period.
    	IdleThread.getDefault().scheduleAtFixedRate(runner, 2000, time*1000);
    }
    
    public synchronized void stopSchedule() {
    	if(runner != null) {
    		IdleThread idleThread = IdleThread.getDefault();
			idleThread.cancel(runner);
			runner = null;
    	}
    }
    
    /**
     * Currently scheduled job, or null when none; read and written only inside the synchronized
     * methods.
     */
    private Runnable runner;
    
	class UserUpdateRunner implements Runnable {
	
		private String dsName;
		private String sql;
		private String updatesql;
		/**
		 * Set while a run is in progress, so an overlapping run returns at once.
		 */
		private volatile boolean isrun;
		/**
		 * End of the last window already read; the next run reads from this time on.
		 */
		private volatile long updatetime=Calendar.getInstance().getTimeInMillis();

		public UserUpdateRunner(String dsName , String sql , String updatesql, long updatetime) {
			this.dsName=dsName;
			this.sql=sql;
			this.updatesql=updatesql;
            // A value of 0 or less means start from now, so changes made before the job started
            // are not read.
            this.updatetime = updatetime <= 0 ? Calendar.getInstance().getTimeInMillis() : updatetime;
		}

		@Override
		public void run() {
			if(isrun) {
				// 如果前一次更新没有结束，则本次直接退出
				log.warn(I18N.getString("com.mellavex.eacl.user.userthirdimpl.thirduserupdate.running", "当前任务正在更新，此次忽略"));
				return;
			}
			isrun = true;
			// Example: with updatetime 1000 and the clock at 5000, lastupdatetime becomes 1000,
			// updatetime becomes 5000, and the query binds 1000 and 5000.
			long lastupdatetime = updatetime;
			try {
				updatetime = System.currentTimeMillis();
				ConnectionFactory connectionFactory = SpringContextHolder.getBean(ConnectFactoryManager.class).getConnectionFactory(dsName, true);
				UserService userService = SpringContextHolder.getBean(UserOrgServiceFactory.class).getUserService();
				Connection conn = connectionFactory.getConnection();
				try {
					// Optional statement that stores the new window end; its single parameter
					// receives updatetime as a date.
					if(!StrFunc.isNull(updatesql)) {
						PreparedStatement stmt = conn.prepareStatement(updatesql);
						try {
							stmt.setDate(1, new Date(updatetime));
							stmt.execute();
						} finally {
						    stmt.close();
						}
					}
					
					// sql must take two timestamp parameters, window start then window end, and
					// return user ids in its first column.
					PreparedStatement stmt = conn.prepareStatement(sql);
					try {
						stmt.setTimestamp(1, new Timestamp(lastupdatetime));
						stmt.setTimestamp(2, new Timestamp(updatetime));
						ResultSet rs = stmt.executeQuery();
						try {
							while(rs.next()) {
								String userid = rs.getString(1);
								User user = userService.query(userid, false);
								if(user != null) {
									log.debug(I18N.getString("com.mellavex.eacl.user.userthirdimpl.thirduserupdate.updateuser", "第三方用户{0}有变更，进行角色表达式匹配", new Object[] {userid}));
									// Role matching runs under the id of the admin login built by
									// WebUtils.
									RoleMatchUtil.dealMatchRole(user, WebUtils.makeAdminUserLogin().getId());
								} else {
									log.warn(I18N.getString("com.mellavex.eacl.user.userthirdimpl.thirduserupdate.notfindupdateuser", "无法找到变更的用户{0}", new Object[] {userid}));
								}
							}
						} finally {
							rs.close();
						}
					} finally {
						stmt.close();
					}
				} finally {
					conn.close();
				}
			} catch (Exception e) {
				// Rolls back the window end so that the next run reads the same period again.
				updatetime = lastupdatetime;
				log.error(I18N.getString("com.mellavex.eacl.user.userthirdimpl.thirduserupdate.updateerror", "更新出错"), e);
			} finally {
				isrun = false;
			}
		}
	
	}

}
