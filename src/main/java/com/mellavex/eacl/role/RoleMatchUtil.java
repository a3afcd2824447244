/*
 * Recomputes "match" role grants: role permissions given to users or organizations because the
 * role's match expression evaluates true for them. Each public entry point queues a Runnable on
 * the shared default thread pool with a fresh Log, and the runnable calls one of the private
 * recompute methods. A role save or bulk run turns the compiled expression into a SQL WHERE clause
 * and replaces every match grant of that role from the query result. A user or organization save
 * instead evaluates each role's expression in memory and replaces only that subject's grants.
 * Whether the expression references the user variable decides whether grants go to users or to
 * organizations.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.exp.RoleMatchFormatExpToSqlExp;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.ServerExpressionCompiler;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.OperAreaType;
import com.mellavex.ethreadpool.req.RequestTaskManagerFactory;
import com.mellavex.ethreadpool.thread.ThreadPool;
import com.mellavex.jdbc.DefaultConnectionFactory;
import com.mellavex.jdbc.FormatExpToSqlExp;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpVar;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.i18n.I18N;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RoleMatchUtil {

	/**
	 * Private constructor so the class is only used through its static methods.
	 */
	private RoleMatchUtil() {
	}

	/**
	 * 将匹配的角色授权到机构/用户
	 * 
	 * @param loginid
	 */
	public static void dealMatchRoles(String loginid) {
		// The work runs asynchronously, so this returns before any grant changes. The Log created
		// here travels into the runnable, so every entry of one run goes to the same log.
		ThreadPool pool = getDefaultPool();
		Log log = getLogService().create();
		Runnable runnable = new RolesMatchRunnable(loginid, log);
		pool.execute(runnable);
	}

	private static ThreadPool getDefaultPool() {
		return SpringContextHolder.getBean(RequestTaskManagerFactory.class)
				.getDefaultThreadPool();
	}

	private static RoleService getRoleService() {
		return SpringContextHolder.getBean(RoleService.class);
	}

	private static LogService getLogService() {
		return SpringContextHolder.getBean(LogService.class);
	}

	/**
	 * 在线程池中按单个角色的匹配公式授权，过程记录到日志
	 * 
	 * @param role
	 * @param loginid
	 */
	public static void dealMatchRole(Role role, String loginid) {
		ThreadPool pool = getDefaultPool();
		Log log = getLogService().create();
		Runnable runnable = new RoleMatchRunnable(loginid, role, log);
		pool.execute(runnable);
	}

	/**
	 * 在线程池中为单个用户匹配角色，过程记录到日志
	 * 
	 * @param user
	 * @param loginid
	 */
	public static void dealMatchRole(User user, String loginid) {
		ThreadPool pool = getDefaultPool();
		Log log = getLogService().create();
		Runnable runnable = new UserRoleMatchRunnable(user, loginid, log);
		pool.execute(runnable);
	}

	/**
	 * 用含用户变量的角色匹配公式为用户重新匹配角色
	 * 
	 * @param user
	 * @param loginid
	 * @param log
	 * @throws Exception
	 */
	private static void synchronizedUserMatchRole(User user,
			String loginid, Log log) throws Exception {
		// The start time is passed to every addLog call, so each entry's span runs from the start
		// of the whole recompute.
		long start = System.currentTimeMillis();
		// One compiler helper and compiler are reused for every role's expression in the loop.
		ServerExpCompilerHelper expCompilerHelper = new ServerExpCompilerHelper();
		ServerExpressionCompiler compiler = new ServerExpressionCompiler();
		Collection<Permission> pmcoll = new ArrayList<Permission>();
		// 有匹配公式的角色
		Collection<Role> roles = getRoleService().findAll();
		for (Role role : roles) {
			String matchExp = role.getMatchExp();
			if (StrFunc.isNull(matchExp)) {
				continue;
			}
			String roleResourceid = ResourceUtil.obj2Resource(role).getId();
			try {
				Expression matchExpression = new Expression(matchExp);
				matchExpression.compile(expCompilerHelper, compiler);
				// Expressions without the user variable are handled by the organization path, so
				// saving a user leaves those grants untouched.
				if (isOnlyOrgExp(matchExpression.getRootNode())) {
					continue;
				}
				// 重新计算用户匹配角色的授权项
				deleteMatchResource(user.getUserid(), AuthType.USER.getType(),
						roleResourceid);
				// The user's organization is queried again for every role with a user-level
				// expression, and it is handed to the evaluator with the user.
				Org org = SpringContextHolder
						.getBean(UserOrgServiceFactory.class).getOrgService()
						.query(null, user.getOrgid(), false);
				UserOrgExpEvaluateHelper evaluateHelper = new UserOrgExpEvaluateHelper(
						null, org, user);
				boolean result = matchExpression.evaluateBoolean(evaluateHelper);
				if (result) {
					pmcoll.add(getPermission(roleResourceid, loginid,
							user.getUserid(), AuthType.USER.getType()));
				}
			} catch (Exception e) {
				addLog(true,
						null,
						I18N.getString(
								"com.mellavex.eacl.role.rolematchutil.userexpfailed",
								"保存用户后，匹配角色公式{0}编译出错",
								I18N.getDefaultLocale(), new Object[] { matchExp }),
						start, roleResourceid, role.getName(), e.toString(), e,
						log);
			}
		}

		// Grants collected across all roles are saved in one addPm call, and nothing is saved when
		// no role matched.
		if (pmcoll.size() > 0) {
			saveOrgUserPermission(pmcoll);
		}

		// The summary is logged even when some roles failed. The count is the number of roles that
		// matched: with three roles that have expressions, one organization-only and one true, the
		// count is 1.
		addLog(false,
				null,
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.userexpsuccess",
						"保存用户后，匹配角色公式成功。", I18N.getDefaultLocale(), null),
				start, user.getUserid(), user.getCaption(),
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.userexpsuccesscount",
						"保存用户后，匹配角色公式成功。共匹配上角色{0}个。", I18N.getDefaultLocale(),
						new Object[] { pmcoll.size() }), null, log);
	}

	/**
	 * 在线程池中为机构及其用户匹配角色，过程记录到日志
	 * 
	 * @param org
	 * @param loginid
	 */
	public static void dealMatchRole(Org org, String loginid) {
		ThreadPool pool = getDefaultPool();
		Log log = getLogService().create();
		Runnable runnable = new OrgRoleMatchRunnable(org, loginid, log);
		pool.execute(runnable);
	}

	/**
	 * 用角色匹配公式为机构及机构下的用户重新匹配角色
	 * 
	 * @param org
	 * @param loginid
	 * @param log
	 * @throws Exception
	 */
	private static void synchronizedOrgMatchRole(Org org,
			String loginid, Log log) throws Exception {
		long start = System.currentTimeMillis();
		ServerExpCompilerHelper expCompilerHelper = new ServerExpCompilerHelper();
		ServerExpressionCompiler compiler = new ServerExpressionCompiler();
		Collection<Permission> pmcoll = new ArrayList<Permission>();
		// 有匹配公式的角色
		Collection<Role> roles = getRoleService().findAll();
		for (Role role : roles) {
			String matchExp = role.getMatchExp();
			if (StrFunc.isNull(matchExp)) {
				continue;
			}
			String roleResourceid = ResourceUtil.obj2Resource(role).getId();
			try {
				Expression matchExpression = new Expression(matchExp);
				matchExpression.compile(expCompilerHelper, compiler);
				// Organization-only expressions recompute the organization's own grant. Any
				// expression with the user variable is evaluated for each user of the
				// organization, against that user and this organization.
				if (isOnlyOrgExp(matchExpression.getRootNode())) {
					// 重新计算机构匹配角色的授权项
					deleteMatchResource(org.getOrgid(), AuthType.ORG.getType(),
							roleResourceid);
					UserOrgExpEvaluateHelper evaluateHelper = new UserOrgExpEvaluateHelper(
							null, org, null);
					boolean result = matchExpression
							.evaluateBoolean(evaluateHelper);
					if (result) {
						pmcoll.add(getPermission(roleResourceid, loginid,
								org.getOrgid(), AuthType.ORG.getType()));
					}
				} else {
					// 重新计算机构下用户匹配角色的授权项
					List<User> users = SpringContextHolder
							.getBean(UserOrgServiceFactory.class)
							.getUserService().find(org.getId(), new PageRequest())
							.list();
					for (User user : users) {
						deleteMatchResource(user.getUserid(),
								AuthType.USER.getType(), roleResourceid);
						UserOrgExpEvaluateHelper evaluateHelper = new UserOrgExpEvaluateHelper(
								null, org, user);
						boolean result = matchExpression
								.evaluateBoolean(evaluateHelper);
						if (result) {
							pmcoll.add(getPermission(roleResourceid, loginid,
									user.getUserid(), AuthType.USER.getType()));
						}
					}
				}
			} catch (Exception e) {
				// The failure is logged against the role, and the remaining roles are still
				// processed.
				addLog(true,
						null,
						I18N.getString("com.mellavex.eacl.role.rolematchutil.orgexpfailed",
								"保存机构后，匹配角色公式{0}编译出错",
								I18N.getDefaultLocale(), new Object[] { matchExp }),
						start, roleResourceid, role.getName(), e.toString(), e,
						log);
			}
		}
		if (pmcoll.size() > 0) {
			saveOrgUserPermission(pmcoll);
		}

		addLog(
				false,
				null,
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.orgexpsuccess",
						"保存机构后，匹配角色公式成功。", I18N.getDefaultLocale(), null),
				start, ResourceUtil.obj2Resource(org).getId(), org.getCaption(),
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.orgexpsuccesscount",
						"保存机构后，匹配角色公式成功。共匹配上角色{0}个。", I18N.getDefaultLocale(),
						new Object[] { pmcoll.size() }), null, log);
	}

	/**
	 * 删除授权对象在该角色上的匹配项
	 * 
	 * @param authid
	 * @param authType
	 * @param roleResouceid
	 * @throws Exception
	 */
	private static void deleteMatchResource(String authid, int authType,
			String roleResouceid) throws Exception {
		// Only rows with match=true are removed, so grants of the same role given to this subject
		// by other means remain. The permission cache is cleared after each removal so later reads
		// do not see the deleted grant.
		SpringContextHolder.getBean(PmRepository.class).removeAll(
				new Expression(
						"authid=? and authType = ? and  resourceid = ? and match=? "),
				new Object[] { authid, authType, roleResouceid, true });
		SpringContextHolder.getBean(PmService.class).removeCache();
	}

	/**
	 * 只有机构表达式，返回true；
	 * 
	 * @param rootNode
	 * @return 表达式不含用户变量时为true
	 */
	private static boolean isOnlyOrgExp(ExpressionNode rootNode) {
		// Returns true when no node references the user variable, so an expression with neither a
		// user nor an organization variable also counts as organization-only.
		if (checkContains(rootNode, ServerExpCompilerHelper.VAR_USER)) {
			return false;
		}
		return true;

	}

	/**
	 * Depth-first search for a variable by name. Node types 1 and 2 recurse into their children
	 * and stop at the first hit. Type 3 yields false, type 4 compares its variable's name, and any
	 * other type yields false. A null or empty child array also yields false.
	 */
	private static boolean checkContains(ExpressionNode node, ExpVar expVar) {
		switch (node.getType()) {
		case 1:
		case 2:
			ExpressionNode[] nodes = node.getNodes();
			if (nodes == null || nodes.length == 0) {
				return false;
			}
			for (ExpressionNode nd : nodes) {
				if (checkContains(nd, expVar)) {
					return true;
				}
			}
			return false;
		case 3:
			return false;
		case 4:
			return node.getVar().getName().equals(expVar.getName());
		}
		return false;
	}

	/**
	 * 删除该角色的所有匹配项
	 * 
	 * @param roleResouceid
	 * @throws Exception
	 */
	public static void deleteMatchRoleResourceid(String roleResouceid)
			throws Exception {
		// Removes every match grant of the role for both users and organizations, whatever the
		// subject. Grants without the match flag stay.
		SpringContextHolder.getBean(PmRepository.class)
				.removeAll(
						new Expression("resourceid = ? and match=? "),
						new Object[] { roleResouceid,
								true });
		SpringContextHolder.getBean(PmService.class).removeCache();
	}

	/**
	 * sql 获取的结果集，第一列为授权对象的id
	 * 
	 * @param sql
	 * @param roleResouceid
	 * @param loginid
	 * @param authType
	 * @throws Exception
	 */
	private static void saveMatchRoleToUserOrg(String sql, String roleResouceid,
			String loginid, int authType) throws Exception {
		// All match grants of the role are cleared before the query runs, so a failing query
		// leaves the role with no match grants. Each row's first column becomes one grant's auth
		// id. An empty result saves nothing.
		deleteMatchRoleResourceid(roleResouceid);

		Collection<Permission> pmcoll = new ArrayList<>();
		OrgConfig orgConfig = SpringContextHolder
				.getBean(UserOrgServiceFactory.class).getOrgConfig();
		Session session = SpringContextHolder.getBean(EntityInfoManager.class)
				.getSessionFactory(orgConfig.getDsname()).openSession();
		try {
			Connection connection = session.getConnection();
			// The nested try/finally blocks close the result set, statement, connection and
			// session in reverse order of opening, even when reading throws.
			try {
				Statement stmt = connection.createStatement();
				try {
					ResultSet rs = stmt.executeQuery(sql);
					try {
						while (rs.next()) {
							String orgrid = rs.getString(1);
							pmcoll.add(getPermission(roleResouceid, loginid,
									orgrid, authType));
						}
					} finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
			} finally {
				connection.close();
			}
		} finally {
			session.close();
		}
		if (pmcoll.size() > 0) {
			saveOrgUserPermission(pmcoll);
		}
	}

	private static void saveOrgUserPermission(Collection<Permission> pmCollection)
			throws Exception {
		SpringContextHolder.getBean(PmService.class)
				.addPm(null, pmCollection);
	}

	/**
	 * 获取权限
	 * 
	 * @param roleResouceid
	 * @param loginid
	 * @param userid
	 * @param authType
	 * @return 该授权对象拥有该角色的匹配权限
	 */
	private static Permission getPermission(String roleResouceid, String loginid,
			String userid, int authType) {
		// Each grant gets its own new id. The match flag set below is what the delete methods
		// filter on, so matching only ever replaces grants it created. The owner user is the login
		// that triggered the run.
		Permission permission = new Permission();
		permission.markNewId();
		permission.setAuthid(userid);
		permission.setAuthType(authType);
		permission.setResourceid(roleResouceid);
		permission.setResourceType(EaclResourceConst.RES_TYPE_ROLE.getType());
		permission.setOperation("owner");
		permission.setOperarea(OperAreaType.AREA_SELF.getType());
		permission.setMatch(true);
		permission.setModuleType("EACL");
		permission.setOwnerUserid(loginid);
		return permission;
	}

	/**
	 * 角色没有匹配公式时删除其匹配项，否则按公式重新匹配
	 * 
	 * @param role
	 * @param loginid
	 * @param log
	 * @throws Exception
	 */
	private static void synchronizedDealMatchRole(Role role,
			String loginid, Log log) throws Exception {
		// Used when a single role is saved. Clearing its expression deletes all of its match
		// grants, which revokes every grant the old formula produced.
		String matchExp = role.getMatchExp();
		String roleResourceid = ResourceUtil.obj2Resource(role).getId();
		if (StrFunc.isNull(matchExp)) {
			deleteMatchRoleResourceid(roleResourceid);
			return;
		}
		synchronizedDealMatch(matchExp, roleResourceid, role.getName(), loginid, log);
	}

	/**
	 * 角色有匹配公式时按公式重新匹配
	 * 
	 * @param role
	 * @param loginid
	 * @param log
	 * @throws Exception
	 */
	private static void synchronizedDealMatchRoles(Role role,
			String loginid, Log log) throws Exception {
		// Used by the bulk run. Roles without an expression are skipped, so any match grants they
		// already have are left as they are.
		String matchExp = role.getMatchExp();
		String roleResourceid = ResourceUtil.obj2Resource(role).getId();
		if (StrFunc.isNull(matchExp)) {
			return;
		}
		synchronizedDealMatch(matchExp, roleResourceid, role.getName(), loginid, log);
	}

	private static void synchronizedDealMatch(String matchExp,
			String roleResourceid, String roleName, String loginid, Log log)
			throws Exception {
		long start = System.currentTimeMillis();
		Expression exp = new Expression(matchExp);
		try {
			exp.compile(new ServerExpCompilerHelper(),
					new ServerExpressionCompiler());
		} catch (Exception e) {
			// A compile failure is logged with a login built from loginid, and the method returns
			// before any grants are touched.
			addLog(
					true,
					EsLogin.makeUserLogin(loginid),
					I18N.getString(
							"com.mellavex.eacl.role.rolematchutil.roleexpfailed",
							"保存角色时，匹配公式{0}编译出错", I18N.getDefaultLocale(), new Object[] { matchExp }),
					start, roleResourceid, roleName, e.toString(), e, log);
			return;
		}
		ExpressionNode rootNode = exp.getRootNode();

		UserOrgServiceFactory userOrgService = SpringContextHolder
				.getBean(UserOrgServiceFactory.class);
		OrgConfig orgConfig = userOrgService.getOrgConfig();
		// The dialect comes from the organization data source, so the generated WHERE clause
		// targets that database.
		Dialect dialect = DefaultConnectionFactory.get(orgConfig.getDsname(),
				true).getDialect();
		FormatExpToSqlExp formate =  new RoleMatchFormatExpToSqlExp(dialect);
		OrgEntityInfoBean orgentityInfo = userOrgService.getOrgService()
				.getEntityInfo();
		// 包含用户变量
		if (checkContains(rootNode, ServerExpCompilerHelper.VAR_USER)) {
			StringBuffer sql = new StringBuffer();
			boolean isThirdDb = orgConfig.isThirdDb();
			UserEntityInfoBean userEntityInfo = userOrgService.getUserService()
					.getEntityInfo();
			// 包含机构变量
			if (checkContains(rootNode, ServerExpCompilerHelper.VAR_ORG)) {
				// 如果是外部数据库需要另外处理
				if (!isThirdDb) {
					String userorgtable = SpringContextHolder
							.getBean(EntityInfoManager.class)
							.getEntity(
									OrgUtil.getOrgUserEntityInfo()
											.getEntityName()).getTable();
					sql.append(" select distinct U.USERID_ from ")
							.append(userEntityInfo.getTable())
							.append(" U ")
							.append(" join ")
							.append(userorgtable)
							.append(" uo on u.userid_=uo.userid_   join  "+orgentityInfo.getTable()+" O  on uo.orgid_=O.orgid_    ")
							.append(" where ");
				} else {
					sql.append(" select distinct U.")
							.append(userEntityInfo.getProperty("userid")
									.getFieldName())
							.append(" from ")
							.append(userEntityInfo.getTable())
							.append(" U ")
							.append(" join ")
							.append(orgentityInfo.getTable())
							.append(" O")
							.append(" on u.")
							.append(userEntityInfo.getProperty("orgid")
									.getFieldName())
							.append("=O.")
							.append(orgentityInfo.getProperty("orgid")
									.getFieldName()).append(" where ");

				}
			} else {
				// User variable only, so no organization join. In the non-third-party branch, the
				// inner join with the relation table keeps only users that have at least one
				// relation row.
				if (isThirdDb) {
					sql.append(" select U.")
							.append(userEntityInfo.getProperty("userid")
									.getFieldName())
							.append(" from ")
							.append(userEntityInfo.getTable())
							.append(" U ")
							.append(" where ");
				} else {
					String userorgtable = SpringContextHolder
							.getBean(EntityInfoManager.class)
							.getEntity(
									OrgUtil.getOrgUserEntityInfo()
											.getEntityName()).getTable();
					sql.append(" select U.USERID_ from ")
							.append(userEntityInfo.getTable())
							.append(" U ")
							.append(" join ")
							.append(userorgtable)
							.append(" uo on u.userid_=uo.userid_ where ");
				}
			}
			// The compiled expression is rendered by the dialect-aware formatter and appended
			// after the fixed " where " to complete the query.
			String where = exp.formatZz(formate);
			sql.append(where);
			// 获取用户匹配角色的授权项
			saveMatchRoleToUserOrg(sql.toString(), roleResourceid, loginid,
					AuthType.USER.getType());
		} else {
			// 获取机构匹配角色的授权项
			StringBuffer sql = new StringBuffer();
			// Organization-only expressions select the mapped orgid field from the organization
			// table aliased O.
			sql.append(" select ").append(orgentityInfo.getProperty("orgid").getFieldName()).append(" from ")
					.append(orgentityInfo.getTable()).append(" O ")
					.append(" where ");
			String where = exp.formatZz(formate);
			sql.append(where);
			saveMatchRoleToUserOrg(sql.toString(), roleResourceid, loginid,
					AuthType.ORG.getType());
		}
		// On success the same localized message is used as both the caption and the detail.
		addLog(false,
				EsLogin.makeUserLogin(loginid),
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.roleexpsuccess",
						"保存角色时，匹配公式{0}成功！", I18N.getDefaultLocale(),
						new Object[] { matchExp }),
				start,
				roleResourceid,
				roleName,
				I18N.getString(
						"com.mellavex.eacl.role.rolematchutil.roleexpsuccess",
						"保存角色时，匹配公式{0}成功！", I18N.getDefaultLocale(),
						new Object[] { matchExp }), null, log);
	}

	/**
	 * Error entries carry the exception, info entries do not. Both record the match-role
	 * operation, the resource id and name, and the time from start to end.
	 */
	private static void addLog(boolean isError, Login login,
			String caption, long start, String resId, String resName,
			String detail, Exception e, Log log) {
		if (isError) {

			log.error().op(EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_MATCHROLE).exception(e)
					.desc(caption).rid(resId).rname(resName).detail(detail)
					.start(start).end().add();
		} else {
			log.info().op(EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_MATCHROLE).detail(detail)
					.desc(caption).start(start).rid(resId).rname(resName).end()
					.add();
		}
	}

	/**
	 * Recomputes one role after it is saved. Exceptions are printed and not rethrown, so the pool
	 * thread is not ended by a failure.
	 */
	private static class RoleMatchRunnable implements Runnable {
		private String loginId = null;
		private Role role = null;
		private Log log = null;

		public RoleMatchRunnable(String loginId, Role role, Log log) {
			this.role = role;
			this.loginId = loginId;
			this.log = log;
		}

		@Override
		public void run() {
			try {
				RoleMatchUtil.synchronizedDealMatchRole(role, loginId, log);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Recomputes every role with an expression. Each role runs in its own try, so one failing role
	 * does not stop the rest. A null role list does nothing.
	 */
	private static class RolesMatchRunnable implements Runnable {
		private String loginId = null;
		private Log log = null;

		public RolesMatchRunnable(String loginId, Log log) {
			this.loginId = loginId;
			this.log = log;
		}

		@Override
		public void run() {
			Collection<Role> roles = RoleMatchUtil.getRoleService().findAll();
			if (roles == null) {
				return;
			}
			for (Role role : roles) {
				try {
					RoleMatchUtil.synchronizedDealMatchRoles(role, loginId, log);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Recomputes the user-level role grants of one user after it is saved. Errors are printed and
	 * not rethrown.
	 */
	private static class UserRoleMatchRunnable implements Runnable {
		private String loginId = null;
		private User user = null;
		private Log log = null;

		public UserRoleMatchRunnable(User user, String loginId, Log log) {
			this.loginId = loginId;
			this.user = user;
			this.log = log;
		}

		@Override
		public void run() {
			try {
				RoleMatchUtil.synchronizedUserMatchRole(user, loginId, log);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Recomputes role grants for one organization and its users after it is saved. Errors are
	 * printed and not rethrown.
	 */
	private static class OrgRoleMatchRunnable implements Runnable {
		private String loginId = null;
		private Org org = null;
		private Log log = null;

		public OrgRoleMatchRunnable(Org org, String loginId, Log log) {
			this.loginId = loginId;
			this.org = org;
			this.log = log;
		}

		@Override
		public void run() {
			try {
				RoleMatchUtil.synchronizedOrgMatchRole(org, loginId, log);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
