/*
 * Decides whether an admin should see a licence-expiry warning and, if so, how many days are left.
 * getClusterWarnDay checks the login, and getCurrentNodeWarnDay reads the date limit from
 * ServerChecker. getWarnDay then compares the days left with the configured start threshold and
 * with the last-warning time stored in server configuration. refreshWarnDate stores a new time
 * whenever a warning is issued, so calls have a side effect, and -1 means no warning is due.
 */
package com.mellavex.eacl.expire;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.ServerConfigBean;
import com.mellavex.ecore.server.ServerConfigService;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * @Description: 授权到期提示
 * 
 */
@Component
public class ExpireWarnManager {
	
	private static final Logger log=LoggerFactory.getLogger(ExpireWarnManager.class);
	
	@Autowired
	 private ServerChecker serverChecker;
	@Autowired
	private ServerConfigService serverConfigService;
	@Autowired
	private Cluster cluster;
		
	/**
	 * Milliseconds per day (86,400,000); the int product fits before widening to long.
	 */
	public static final long DAY_CONST=1000*60*60*24;
	/** 上次提示的日期 */
	public static final String WARNDATA_CONST="lisence_warndate";
	/**默认多少天开始提示*/
	public static final int DEF_STARTWARNDAY=30;
	
	/**集群环境下获取当前节点反馈的提示天数。
	 * 
	 * @return int 
	 */
	public int getClusterWarnDay() {
		int warnDay=-1;
		try {
			Login login=WebUtils.getLogin();
			// Non-admins get -1 before any configuration is read or written.
			if(!login.isAdmin()) return warnDay;
			warnDay=getCurrentNodeWarnDay();
		} catch (Exception e) {
			log.error(I18N.getString("com.mellavex.eacl.expire.expirewarnmanager.gainlicensewarndayerror", "获取注册码警告天数出现错误，原因如下："),e);
		}
		return warnDay;
	}
	
	private int getCurrentNodeWarnDay() throws Exception{
		Calendar date=serverChecker.getDateLimit();
		// A null date limit yields -1 without touching configuration.
		if(date==null) return -1;
		long limitTimeLong=date.getTimeInMillis();
		int startwarnday=getStartwarnday();
		int warnDay= getWarnDay(limitTimeLong,startwarnday);
		return warnDay;
	}

	/**配置中的提示天数。*/
	public int getStartwarnday() throws Exception{
		ServerConfigBean serverConf=serverConfigService.getServerConf();
		int startwarnday=(Integer)serverConf.getProperty("lisence_startwarnday", Integer.class, DEF_STARTWARNDAY );
		return startwarnday;
	}
	
	private int getWarnDay(long limitTimeLong,int startwarnday) throws Exception{
		long curtime=System.currentTimeMillis();
		// Division truncates toward zero: 2.9 days left gives 2, and a limit passed by under a day
		// gives 0.
		int remainDay=(int)((limitTimeLong-curtime)/DAY_CONST);
		ServerConfigBean serverConf=serverConfigService.getServerConf();
		String licWarnDateKey="";
		if(remainDay<=startwarnday){
			// In a cluster the key is prefixed with the node id, so each node keeps its own
			// last-warning time.
			if(cluster.isCluster()){
				String nodeId=cluster.getCurrentNode().getNodeId();
				licWarnDateKey=nodeId+"_"+WARNDATA_CONST;
			}else{
				licWarnDateKey=WARNDATA_CONST;
			}
			String warndateStr=(String)serverConf.getProperty(licWarnDateKey,String.class,"");
			// With no stored time, this is the first warning: record it now and report the days
			// left.
			if(StrFunc.isNull(warndateStr)){
				refreshWarnDate(licWarnDateKey);
				return remainDay;
			}else{
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date warndate=dateFormat.parse(warndateStr);
				long warndateTime=warndate.getTime();
				// Rounds the stored time up to the next whole day since the epoch; a warning at
				// 1.5 days blocks further warnings until 2.0 days.
				long nextDayTime=(warndateTime/DAY_CONST +1)*DAY_CONST;
				if(curtime-nextDayTime>0){
					refreshWarnDate(licWarnDateKey);
					return remainDay;
				}else{
					return -1;
				}
			}
		}
		else return -1;
	}
	
	/**
	 * Saves a new bean holding only this key, set to the current time in the same pattern that
	 * getWarnDay parses.
	 */
	private void refreshWarnDate(String licWarnDateKey) throws Exception{
		long curtime=System.currentTimeMillis();
		Date date= new Date(curtime);
		String warnDate=StrFunc.formatDate("yyyy-MM-dd HH:mm:ss", date);
		ServerConfigBean bean=new ServerConfigBean();
		bean.setProperty(licWarnDateKey, warnDate);
		serverConfigService.save(bean);
	}
			  
}
