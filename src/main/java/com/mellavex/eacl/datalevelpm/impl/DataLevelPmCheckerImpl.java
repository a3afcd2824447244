/*
 * Builds the data-level permission of one login. Host lists are gathered through PmService,
 * DataPmService.listPm turns them into permission entries, and DataPermissionImpl computes the
 * result using the login this instance was constructed with. Spring injects the two services into
 * fields after construction, so only instances made by the container can run the methods.
 */
package com.mellavex.eacl.datalevelpm.impl;

import com.mellavex.eacl.DataLevelPmChecker;
import com.mellavex.eacl.DataPermission;
import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.util.StrFunc;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 数据级别权限检查，<font color="red">多例性对象</font>，由PmFactory.getDataPmChecker按登录创建
 */
@Component
@Scope("prototype")
public class DataLevelPmCheckerImpl implements DataLevelPmChecker {

	private final Login login;

	@Autowired
	private PmService pmService;

	@Autowired
	private DataPmService dataPmService;

	public DataLevelPmCheckerImpl(Login login) {
		this.login = login;
	}

	@Override
	public DataPermission getDataLevelPermission(String userId, String orgId) throws Exception {
		// 用户本身、所属机构及上级机构、角色；再加上指定机构及其上级机构和角色
		Set<PmHost> hosts = new LinkedHashSet<PmHost>();
		// Blank ids are skipped. The LinkedHashSet drops hosts that the user list and the org list
		// share. With both ids blank, listPm receives an empty collection.
		if (!StrFunc.isNull(userId)) {
			hosts.addAll(pmService.listPmHosts(userId));
		}
		if (!StrFunc.isNull(orgId)) {
			hosts.addAll(pmService.listHosts(PmHost.createPmHost(orgId, AuthType.ORG.getType())));
		}
		return createPermission(hosts);
	}

	@Override
	public DataPermission getSelfDataLevelPermission(String authUser) throws Exception {
		return createPermission(Collections.singleton(PmHost.createPmHost(authUser, AuthType.USER.getType())));
	}

	private DataPermission createPermission(Collection<PmHost> hosts) {
		return new DataPermissionImpl(dataPmService.listPm(hosts), login);
	}
}
