/*
 * Answers EACL cluster queries on the node that receives them. The oper parameter picks either the
 * online session count or the org ids of logged-in users, and the answer goes back through
 * setResult; any other oper leaves the message without a result.
 */
package com.mellavex.eacl.cluster;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.ecluster.api.listener.ClusterMessageListener;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class EaclClusterMessageListener implements ClusterMessageListener{
	public static final String OP_ONLINE="online";//当前服务器在线人数获取
	public static final String OP_LOGINS="logins";//当前服务器在线人所在部门获取
	public String getModule() {
		return "EACL";
	}

	public void handleMessage(ClusterMessage message) {
		// The session manager is looked up from the Spring context on every message rather than
		// injected.
		SessionManager sessionManager=SpringContextHolder.getBean(SessionManager.class);
		String oper=message.getParamStr("oper");
		if(StrFunc.compareStr(OP_ONLINE, oper)){
			message.setResult(sessionManager.getOnlineSize());
		}else if(StrFunc.compareStr(OP_LOGINS, oper)){
			Collection<Login> sessions=  sessionManager.listSessions();
			// One id is added per session, so the list can hold the same org id more than once.
			// Sessions without an org are skipped, and no sessions gives an empty list.
			Collection<String> orgIds=new ArrayList<String>();
			if(!CollectionUtils.isEmpty(sessions)){
				for(Login login:sessions){
					Org org=login.getOrg();
					if(org!=null){
						orgIds.add(org.getOrgid());
					}
				}
			}
			message.setResult(orgIds);
		}
	}
}
