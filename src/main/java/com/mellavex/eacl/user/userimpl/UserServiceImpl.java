/*
 * Implements the user service over two tables, users and user-organisation memberships, each
 * reached through a repository looked up from the Spring context in init or cacheInit. Public add,
 * modify, delete, query and paging methods delegate to the base class and carry Spring cache
 * annotations. Single users are keyed by user id plus '_userid', and paged lists use the
 * class-level key generator. The do* methods do the storage work against both repositories and
 * keep a primary membership row per user. Import unzips user and membership files, backs up both
 * tables, loads the files, repairs links and primary flags with SQL, and puts the backup back when
 * the server's user limit is exceeded.
 */
package com.mellavex.eacl.user.userimpl;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.eacl.user.AbstractUserService;
import com.mellavex.eacl.user.UserConst;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.cache.CacheNameResolver;
import com.mellavex.ecore.cache.InheritableCacheConfig;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.QueryList;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.jdbc.DataCopy;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives each lookup its own instance, so the repository fields set in init or
 * cacheInit belong to that instance alone. Every public method runs in a transaction, joining one
 * that is already open.
 */
@Component("userServiceImpl")
@Transactional(propagation = Propagation.REQUIRED)
@Scope("prototype")
@InheritableCacheConfig(cacheResolver = "EsenCacheResolver", keyGenerator = "OrgUserKeyGenerator")
public class UserServiceImpl extends AbstractUserService implements UserService, CacheNameResolver {

	/**
	 * User table repository, fetched by bean name in init or cacheInit rather than injected; it
	 * stays null until one of those runs.
	 */
	@SuppressWarnings("rawtypes")
	private UserRepositoryImpl repository;
	/**
	 * Membership repository, fetched the same way; it records which organisations a user belongs
	 * to and which of them is primary.
	 */
	private UserOrgRepository userorgrep;
	/**
	 * Supplies the user limit checked by doAdd and doImportUsers; a limit of zero or less turns
	 * both checks off.
	 */
	@Autowired
	private ServerChecker serverCheck;
	/**
	 * Its work directory holds the temp folder used for unzipped imports and for table backups.
	 */
	@Autowired
	private WorkDir work;
	/**
	 * Used to reach the collection cache that cleanCache and cleanCacheByUserid clear.
	 */
	@Autowired
	private CacheManager cacheManager;

	/**
	 * Initialises the user repository with init(true) and the membership repository with init(),
	 * whereas cacheInit calls cacheInit() and initRepository(false) on them instead.
	 */
	@Override
	public void init() {
		repository = (UserRepositoryImpl)SpringContextHolder.getBean("UserRepositoryImpl",UserRepositoryImpl.class);
		repository.init(true);
		userorgrep = (UserOrgRepository) SpringContextHolder.getBean(UserOrgRepository.class);
		userorgrep.init();
	}

	public void cacheInit() {
		repository = (UserRepositoryImpl)SpringContextHolder.getBean("UserRepositoryImpl",UserRepositoryImpl.class);
		repository.cacheInit();
		userorgrep = (UserOrgRepository) SpringContextHolder.getBean(UserOrgRepository.class);
		userorgrep.initRepository(false);
	}

	@SuppressWarnings({"rawtypes"})
	protected AbstractUserRepository getUserRepository() {
		return repository;
	}
	/**
	 * Only a non-null request with pageIndex of at least 0 and pageSize above 0 is cached; a
	 * request such as pageSize 0 always reaches the base class.
	 */
	@Cacheable(condition = "#p0!=null and #p0.pageIndex>=0 and #p0.pageSize>0")
	public PageResult<User> findAll(PageRequest req, QueryList fieldList, Expression condition, Object... params) {
		return super.findAll(req, fieldList, condition, params);
	}

	/**
	 * Evicts the single-user entry, so adding user 'u1' drops key 'u1_userid' and the next query
	 * reloads it.
	 */
	@CacheEvict(key="#p0.userid + '_userid'")
	public void add(User user) {
		super.add(user);
	}
	
	/**
	 * The key is built from the second argument, the user id; the organisation id plays no part in
	 * it.
	 */
	@CacheEvict(key="#p1 + '_userid'")
	public void delete(String orgid, String userid) {
		super.delete(orgid, userid);
	}

	@CacheEvict(key="#p0.userid + '_userid'")
	public void modify(User user) {
		super.modify(user);
	}

	/**
	 * Uses the same '_userid' key form as the evictions on add, delete, modify, addUserOrg and
	 * changePassword, so each of those refreshes this entry.
	 */
	@Cacheable(key="#p0 + '_userid'")
	public User query(String userid, boolean throwIfNotExists) {
		return super.query(userid, throwIfNotExists);
	}

	@CacheEvict(key="#p0.userid + '_userid'")
	public void addUserOrg(UserOrg userorg) {
		super.addUserOrg(userorg);
	}
	/**
	 * An import can touch any user, so the whole cache is emptied rather than single keys.
	 */
	@CacheEvict(allEntries = true)
	public void importUsers(InputStream in, Map<String, Object> options) throws Exception {
		super.importUsers(in, options);
	}

	@CacheEvict(key="#p1 + '_userid'")
	public void changePassword(Login login,String userid, String oldpass, String newpass) throws Exception {
		super.changePassword(login,userid, oldpass, newpass);
	}

	/**
	 * Same caching condition as the other findAll.
	 */
	@Cacheable(condition = "#p0!=null and #p0.pageIndex>=0 and #p0.pageSize>0")
	public PageResult<User> findAll(PageRequest pageRequest) {
		return super.findAll(pageRequest);
	}
	
	
	/**
	 * Rejects an existing membership first, then a user id with no user record, each with a
	 * runtime exception carrying a message key. Only after both checks is the row stored.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void doAddUserOrg(UserOrg userorg) {
		if (userorgrep.checkOrgUserExists(userorg.getOrgid(), userorg.getUserid())) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.userexitinorg", "用户{0}已存在于机构{1}中", userorg.getUserid(), userorg.getOrgid());
		}
		if (query(userorg.getUserid(), false) == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.codenotexist", "用户代码{0}不存在！", userorg.getUserid());
		}
		userorgrep.addUserOrg(userorg);
	}

	/**
	 * This is keyed "_UKey", separate from "_userid", so modify and delete do not evict it. A miss
	 * is not cached, so a key bound after a lookup is found.
	 */
	@Cacheable(key="#p0 + '_UKey'", unless="#result == null")
	public User getUserByUkeyNo(String serialNo) {
		Session session = getSession();
		try {
			UserQueryExecuter userQueryExecuter = new UserQueryExecuter(session, repository.getEntityInfo(), userorgrep.getEntityInfo());
			String sql = userQueryExecuter.getQueryUserByUkeySql();
			// When several users match the serial number, only the first row of the result is
			// returned.
			QueryResult<User> result = userQueryExecuter.browse(sql, serialNo);
			if (result == null || result.calcTotalCount() <= 0) {
				return null;
			}
			List<User> list = result.list(-1, -1 );
			return list.get(0);
		}finally {
			session.close();
		}
	}

	/**
	 * Checks that the id is unused, then the user limit. With limit 50 and 50 users stored, 50 >=
	 * 50 throws, so at most 50 can exist. The user row is written before its membership row, which
	 * is marked primary and takes the user's own orgid and caption.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void doAdd(User user)
	{
		if (query(user.getUserid(), false) != null)
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.coderepeat", "用户代码{0}重复！", user.getUserid());
		int limit = serverCheck.getUserLimit();
		if (limit > 0) {
			long usercnt = repository.count();
			if (usercnt >= limit) {
				throw new RuntimeException4I18N("com.mellavex.eacl.user.userimpl.userservicceimpl.useralreadyhasmax", "已达到注册的最大用户数:{0}！", limit);
			}
		}
		repository.add(user);
		userorgrep.addUserOrg(new UserOrg(user.getUserid(), user.getOrgid(), user.getOrgcaption(), true));
	}

	/**
	 * Removes one membership. When the membership repository returns null, the user row itself is
	 * removed and false is returned. Otherwise the returned membership's orgid becomes the user's
	 * orgid if it differs, only orgid and lastmodifytime are saved, and true is returned.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean doDelete(String orgid, String userid) {
		UserOrg userOrg = userorgrep.delete(orgid, userid);
		if(userOrg == null) {
			repository.remove(userid);
			return false;
		}
		User user = (User) repository.find(userid);
		String oldOrgId = user.getOrgid();
		String newOrgId = userOrg.getOrgid();
		if(!StrFunc.compareStr(oldOrgId, newOrgId)) {
			user.setOrgid(newOrgId);
			user.setLastmodifytime(Calendar.getInstance());
			repository.save(user, new String[] { "orgid", "lastmodifytime" });
		}
		return true;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void doModify(User user)
	{
		// The membership entity name is handed to the repository's modify along with the user.
		String userorgName = userorgrep.getEntityName();
		repository.modify(user,userorgName);
	}

	/**
	 * Builds the query executor from both the user and the membership entity info and returns null
	 * when nothing matches, else the first row. The session is closed on every path.
	 */
	public User doQuery(String userid) {
		Session session = getSession();
		try {
			UserQueryExecuter userQueryExecuter = new UserQueryExecuter(session, repository.getEntityInfo(), userorgrep.getEntityInfo());
			String sql = userQueryExecuter.getQueryUserSql();
			QueryResult<User> result = userQueryExecuter.browse(sql, userid);
			if (result == null || result.calcTotalCount() <= 0) {
				return null;
			}
			List<User> list = result.list(-1, -1 );
			return list.get(0);
		}finally {
			session.close();
		}
	}
	
	/**
	 * Writes both tables into one zip under the names 'user' and 'userorg', which matches the
	 * 'user' prefix that doImportUsers requires of every entry.
	 */
	public void exportUsers(String orgid, OutputStream out) throws Exception {
		Session session = getSession();
		try {
			OrgUtil.exportEntity2Zip(session, out, new String[] { "user", "userorg" }, repository.getEntityInfo(), userorgrep.getEntityInfo());
		}finally {
			session.close();
		}
	}

	public void doImportUsers(InputStream in, Map<String, Object> options) throws Exception {
		int userLimit = serverCheck.getUserLimit();
		// The module option picks the column header map: 1 and 2 select the two fixed header
		// tables, and any other value or a missing option leaves the map empty.
		int module = StrFunc.parseInt(options.get("module"), 0);
		String destdir = FileFunc.createTempDir(work.getWorkDir() + File.separator + "temp", null, true);
		try {
			FileFunc.unzip(in, destdir);// 解压缩
			File dir = new File(destdir);
			File[] listFiles = dir.listFiles();
			// An archive that unpacks to nothing is rejected as not being a zip.
			if (listFiles.length == 0) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.importfilemustbezip", "导入的必须是压缩的zip文件");
			}
			int len = listFiles.length;
			// Every entry must start with 'user', which covers both files written by exportUsers.
			// One stray name aborts the import before any table is touched.
			for (int x = 0; x < len; x++) {
				File file = listFiles[x];
				String name = file.getName();
				if (name.startsWith("user")) { // 保证文件名与rep中的名字一致 文件名不正确解析可能出问题
					continue;
				} else { // 导入目录内容不正确
					//导入的压缩文件内容不正确，请检查是否导入错误备份包。
					ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.notuserzipfile","导入的压缩文件内容不正确，请检查是否导入错误备份包。");
				}
			}
			Session session = getSession();
			try {
				// 先备份数据表，如果数据导入超过服务器限制，就恢复
				DataCopy dc = DataCopy.createInstance();
				String uesrTableName = getUserTableName().toString();
				String userorgTableName = getUserOrgTableName();
				// Both tables are copied into temp files before loading, so they can be put back
				// if the import pushes the user count over the limit.
				String tempUserTable = FileFunc.createTempFile(work.getWorkDir() + File.separator + "temp", uesrTableName, false, true);
				String tempUserOrgTable = FileFunc.createTempFile(work.getWorkDir() + File.separator + "temp", userorgTableName, false, true);
				OutputStream userout = new FileOutputStream(tempUserTable);
				try {
					dc.exportData("*", uesrTableName, userout);
					OutputStream orgout = new FileOutputStream(tempUserOrgTable);
					try {
						dc.exportData("*", userorgTableName, orgout);
					}finally {
						orgout.close();
					}
				}finally {
					userout.close();
				}
				// 开始导入
				userorgrep.getEntityName();
				boolean isonefile = listFiles.length == 1;
				Map<String,String> sysheads = new HashMap<>();
				if(module == 1) {
					for (int i = 0; i < UserConst.IUSERHEAD.length; i++) {
						sysheads.put(UserConst.IUSERHEAD[i][0], UserConst.IUSERHEAD[i][1]);
					}
				}else if(module == 2){
					for (int i = 0; i < UserConst.BIUSERHEAD.length; i++) {
						sysheads.put(UserConst.BIUSERHEAD[i][0], UserConst.BIUSERHEAD[i][1]);
					}
				}
				EntityInfo<UserOrg> userorgEntity = userorgrep.getEntityInfo();
				EntityInfo<User> userEntity = repository.getEntityInfo();
				for (int i = 0; i < listFiles.length; i++) {
					File file = listFiles[i];
					EntityInfo<?> entity;
					Map<String, Object> defval;
					// A single-file archive is loaded twice. The first pass treats it as
					// membership data with isprime defaulting to 1. Then i-- repeats the same
					// index with isonefile false, so the file goes through the name test below and
					// is loaded again as membership or user data according to its name.
					if (isonefile) {
						entity = userorgEntity;
						defval = new HashMap<String, Object>();
						defval.put(userorgEntity.getProperty("isprime").getFieldName(), "1");
						isonefile = false;
						i--;
					} else if (StrFunc.startEndWith(file.getName(), "userorg", "")) {
						entity = userorgEntity;
						defval = new HashMap<String, Object>();
						defval.put(userorgEntity.getProperty("isprime").getFieldName(), "1");
					} else {
						entity = userEntity;
						defval = new HashMap<String, Object>();
						defval.put(userEntity.getProperty("enabled").getFieldName(), 1);
						defval.put(userEntity.getProperty("lastmodifytime").getFieldName(), Calendar.getInstance());
						defval.put(userEntity.getProperty("lastpwdmodifytime").getFieldName(), Calendar.getInstance());
					}
					OrgUtil.import2Entity(session, entity, file, options, sysheads, defval);
				}
				// Repair runs before the limit check, so users dropped for having no membership
				// are not counted.
				repairtabledata();

				// Example: with limit 100 and 120 users after import, the user table backup is
				// restored, then the membership backup, the repository cache is cleared and the
				// import fails with an exception.
				if (userLimit > 0 && repository.count() > userLimit) {
					FileInputStream UserfileInputStream = new FileInputStream(tempUserTable);
					try {
						dc.importData(UserfileInputStream, "*", uesrTableName, 4);// 导入主表成功之后导入用户机构表
						FileInputStream fileInputStream = new FileInputStream(tempUserOrgTable);
						try {
							dc.importData(fileInputStream, "*", userorgTableName, 4);
							// user表与userorg表都恢复完之后清除缓存
							repository.cleanCache();
							//导入失败，超过服务器最大用户数量上限。
							ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.outofusernum", "导入失败，超过服务器最大用户数量上限。");
						}finally {
							fileInputStream.close();
						}
					} finally {
						UserfileInputStream.close();
					}
				}
			}finally {
				session.close();
			}
		}finally {
			// The unzip folder is removed whether the import succeeded or threw.
			FileFunc.removeDir(destdir);
		}
	}

	/**
	 * 修复导入后user表与userorg表的数据
	 */
	private void repairtabledata() {
		// Runs five statements on one connection in this order: drop memberships of missing users,
		// drop memberships of missing organisations, normalise odd prime flags, drop users left
		// without any membership, and mark the lone membership primary. Deleting memberships
		// before users matters, because a user whose only membership pointed at a removed
		// organisation is then deleted as well.
		Session session = getSession();
		try {
			Connection conn = session.getConnection();
			try {
				Statement stmt = conn.createStatement();
				try {
					// 修复user表与userorg表在逻辑上的联系<br>
					// 删除孤立数据
					stmt.execute(repairUserOrgSql());
					stmt.execute(repairUserOrgidSql());
					// 修正主机构标志
					stmt.execute(repairUserPrimeSql());
					stmt.execute(repairUserSql());
					stmt.execute(getUpdatePrimeSql());
				}
				finally {
					stmt.close();
				}
			}
			catch (SQLException e) {
				ExceptionHandler.rethrowRuntimeException(e);
			}
			finally {
				try {
					conn.close();
				}
				catch (SQLException e) {
					ExceptionHandler.rethrowRuntimeException(e);
				}
			}
		}
		finally {
			session.close();
		}

		// Users with several memberships are fixed afterwards on a new session, because that step
		// reads the rows and picks one per user.
		repairUserOrgPrime();
	}

	/**
	 * Empties the user table, then the membership data, and evicts every cache entry.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	@CacheEvict(allEntries = true)
	public void clear()
	{
		repository.removeAll();
		userorgrep.clear();
	}

	/**
	 * Each repository repairs its own table; unlike repairtabledata, no cross-table SQL runs here.
	 */
	public void repairTable() throws Exception {
		repository.repairTable();
		userorgrep.repairTable();
	}
	
	/**
	 * No key is given, so the class-level key generator builds it from the arguments. The whole
	 * query result is wrapped in a page for the request.
	 */
	@Cacheable
	public PageResult<User> find(String orgid, PageRequest pageRequest) {
		Session session = getSession();
		try {
			UserQueryExecuter userQueryExecuter = new UserQueryExecuter(session, repository.getEntityInfo(), userorgrep.getEntityInfo());
			String sql = userQueryExecuter.getBrowseUserSql();
			QueryResult<User> result = userQueryExecuter.browse(sql, orgid);
			PageResult<User> page = new PageResult<User>(result, pageRequest);
			return page;
		}finally {
			session.close();
		}
	}
	
	/**
	 * Lists users by their enabled flag, paged and cached in the same way as the organisation
	 * variant.
	 */
	@Cacheable
	public PageResult<User> find(boolean enabled,PageRequest pageRequest) {
		Session session = getSession();
		try {
			UserQueryExecuter userQueryExecuter = new UserQueryExecuter(session, repository.getEntityInfo(), userorgrep.getEntityInfo());
			String sql = userQueryExecuter.getBrowseEnableUserSql();
			QueryResult<User> result = userQueryExecuter.browse(sql, enabled);
			PageResult<User> page = new PageResult<User>(result, pageRequest);
			return page;
		}finally {
			session.close();
		}
	}

	/**
	 * 修复同一用户没有主机构或有多个主机构的情况
	 */
	private void repairUserOrgPrime() {
		String userid_ = getUserOrgFieldByName("userid");
		String orgid_ = getUserOrgFieldByName("orgid");
		String prime_ = getUserOrgFieldByName("isprime");
		String userid = null;
		List<UserOrg> primes = new ArrayList<>();
		List<UserOrg> notprimes = new ArrayList<>();
		Session session = getSession();
		try {
			Connection conn = session.getConnection();
			try {
				try {
					PreparedStatement stmt = conn.prepareStatement(getPrimeErrorSql());
					try {
						ResultSet query = stmt.executeQuery();
						try {
							// Rows come ordered by user id and then isprime descending, so only
							// each user's first row is read and later rows for that user are
							// skipped. If the first row is primary (1), the user has several
							// primaries: that row is kept, and the user is queued so that its
							// other rows are cleared. If the first row is 0, the user has no
							// primary, and that row is queued to become primary.
							while (query.next()) {
								String usid = query.getString(userid_);
								if (StrFunc.compareStr(userid, usid)) {
									continue;
								}
								else {
									userid = usid;
									String orgid = query.getString(orgid_);
									int prime = query.getInt(prime_);
									if (prime == 1) {
										notprimes.add(new UserOrg(userid, orgid, null, false));
									}
									else {
										primes.add(new UserOrg(userid, orgid, null, true));
									}
								}
							}
						}
						finally {
							query.close();
						}
					}
					finally {
						stmt.close();
					}
					// Example: user u1 is in organisations A and B, both with 0. Row A comes first
					// and queues (u1, A), and this update sets A's isprime to 1.
					if (!primes.isEmpty()) {
						PreparedStatement stmt1 = conn.prepareStatement(repairPrimeSql(primes, true));
						try {
							setPrimeParams(stmt1, primes);
							stmt1.execute();
						}
						finally {
							stmt1.close();
						}
					}
					if (!notprimes.isEmpty()) {
						PreparedStatement stmt1 = conn.prepareStatement(repairPrimeSql(notprimes, false));
						try {
							setPrimeParams(stmt1, notprimes);
							stmt1.execute();
						}
						finally {
							stmt1.close();
						}
					}
				}
				catch (SQLException e) {
					ExceptionHandler.rethrowRuntimeException(e);
				}
			}
			finally {
				try {
					conn.close();
				}
				catch (SQLException e) {
					ExceptionHandler.rethrowRuntimeException(e);
				}
			}
		}
		finally {
			session.close();
		}
	}

	/**
	 * 按repairPrimeSql生成的占位符顺序设置用户和机构参数
	 */
	private void setPrimeParams(PreparedStatement stmt, List<UserOrg> userorgs) throws SQLException {
		// Each entry binds two placeholders: entries (u1,A) and (u2,B) bind 1=u1, 2=A, 3=u2, 4=B.
		int index = 1;
		for (int i = 0; i < userorgs.size(); i++) {
			UserOrg userorg = userorgs.get(i);
			stmt.setString(index++, userorg.getUserid());
			stmt.setString(index++, userorg.getOrgid());
		}
	}

	/**
	 * Maps each membership's orgid to its caption; when two rows share an orgid, the later caption
	 * wins. containMainOrg is passed straight to the membership repository.
	 */
	public Map<String, String> getOrgs(String id, boolean containMainOrg) {
		Map<String, String> orgids = new HashMap<String, String>();
		List<UserOrg> list = userorgrep.listOrgs(id,containMainOrg);
		for (int i = 0; i < list.size(); i++) {
			UserOrg userorg=list.get(i);
			orgids.put(userorg.getOrgid(), userorg.getOrgcaption());
		}
		return orgids;
	}

	/**
	 * 删除在user表中不存在的用户的userorg记录
	 */
	private String repairUserOrgSql()
	{
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append(" delete from ");
		sqlbuf.append(getUserOrgTableName());
		sqlbuf.append(" where ");
		sqlbuf.append(getUserOrgFieldByName("userid"));
		// The right join keeps every membership, and a null user id on the user side marks one
		// with no user. The inner select is wrapped in derived table 'a', a form that lets MySQL
		// accept a subquery on the table being deleted from.
		sqlbuf.append(" in ( select temp_ from (");
		sqlbuf.append(" select t2.").append(getUserOrgFieldByName("userid")).append(" as temp_");
		sqlbuf.append(" from ");
		sqlbuf.append(getUserTableName()).append(" t1 right join ").append(getUserOrgTableName());
		sqlbuf.append(" t2 on t1.").append(getUserFieldByName("userid")).append("=");
		sqlbuf.append("t2.").append(getUserOrgFieldByName("userid"));
		sqlbuf.append(" where t1.").append(getUserFieldByName("userid"));
		sqlbuf.append(" is null) a)");
		return sqlbuf.toString();
	}

	/**
	 * 删除机构已不存在的userorg记录
	 */
	private String repairUserOrgidSql()
	{
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append(" delete from ");
		sqlbuf.append(getUserOrgTableName());
		sqlbuf.append(" where ");
		sqlbuf.append(getUserOrgFieldByName("orgid"));
		// Left join from memberships to the organisation table, whose names come from the
		// organisation service's entity info; a null organisation id means the organisation is
		// gone.
		sqlbuf.append(" in ( select temp_ from (");
		sqlbuf.append(" select t1.").append(getUserOrgFieldByName("orgid")).append(" as temp_");
		sqlbuf.append(" from ");
		sqlbuf.append(getUserOrgTableName()).append(" t1 left join ").append(getOrgTableName());
		sqlbuf.append(" t2 on t1.").append(getUserOrgFieldByName("orgid")).append("=");
		sqlbuf.append("t2.").append(getOrgFieldByName("orgid"));
		sqlbuf.append(" where t2.").append(getOrgFieldByName("orgid"));
		sqlbuf.append(" is null) a)");
		return sqlbuf.toString();
	}

	/**
	 * 将既不是'1'也不是'0'的主机构标志改为1
	 */
	private String repairUserPrimeSql()
	{
		StringBuilder str = new StringBuilder();
		str.append(" update ");
		str.append(getUserOrgTableName());
		str.append(" set ");
		str.append(getUserOrgFieldByName("isprime")).append("=").append(1);
		str.append(" where ");
		// The flags are compared as strings, so '1' and '0' stay as they are and any other value
		// becomes 1. Under SQL rules a null flag fails both tests and is left unchanged.
		str.append(getUserOrgFieldByName("isprime")).append("<>'").append(1).append("'");
		str.append(" and ").append(getUserOrgFieldByName("isprime")).append("<>'").append(0).append("'");
		return str.toString();
	}

	/**
	 * 删除在userorg表中没有记录的用户
	 */
	private String repairUserSql()
	{
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append(" delete from ");
		sqlbuf.append(getUserTableName());
		sqlbuf.append(" where ");
		sqlbuf.append(getUserFieldByName("userid"));
		// Removes users that have no membership row left after the two earlier deletes.
		sqlbuf.append(" in ( select temp_ from (");
		sqlbuf.append(" select t1.").append(getUserFieldByName("userid")).append(" as temp_");
		sqlbuf.append(" from ");
		sqlbuf.append(getUserTableName()).append(" t1 left join ").append(getUserOrgTableName());
		sqlbuf.append(" t2 on t1.").append(getUserFieldByName("userid")).append("=");
		sqlbuf.append("t2.").append(getUserOrgFieldByName("userid"));
		sqlbuf.append(" where t2.").append(getUserOrgFieldByName("userid"));
		sqlbuf.append(" is null) a)");
		return sqlbuf.toString();
	}

	/**
	 * 只属于一个机构但没有主机构的用户，将该机构设为主机构
	 */
	private String getUpdatePrimeSql()
	{
		StringBuilder str = new StringBuilder();
		str.append(" update ").append(getUserOrgTableName()).append(" set ");
		str.append(getUserOrgFieldByName("isprime")).append("=").append(1);
		str.append(" where ");
		str.append(getUserOrgFieldByName("userid")).append(" in (select ").append(getUserOrgFieldByName("userid"));
		str.append(" from (select ").append(getUserOrgFieldByName("userid")).append(", case when ").append(getUserOrgFieldByName("isprime"));
		str.append(" ='").append(1).append("' then 1 else 0 end as prime_");
		str.append(" from ").append(getUserOrgTableName()).append(") a");
		// Each row counts 1 when isprime is '1'. A user with count 1 and sum 0, meaning one
		// membership not marked primary, gets that row set to 1. Users with several rows are left
		// to repairUserOrgPrime.
		str.append(" group by ").append(getUserOrgFieldByName("userid")).append(" having sum(prime_)<>1 and count(*)= 1").append(") ");
		return str.toString();
	}

	/**
	 * 查询属于多个机构且主机构数不为1的用户记录
	 */
	private String getPrimeErrorSql()
	{
		StringBuilder str = new StringBuilder();
		str.append(" select * from ").append(getUserOrgTableName());
		str.append(" where ");
		str.append(getUserOrgFieldByName("userid")).append(" in (select ").append(getUserOrgFieldByName("userid"));
		str.append(" from (select ").append(getUserOrgFieldByName("userid")).append(", case when ").append(getUserOrgFieldByName("isprime"));
		str.append(" ='").append(1).append("' then 1 else 0 end as prime_");
		str.append(" from ").append(getUserOrgTableName()).append(") a");
		// Picks users with more than one membership whose primary total is other than 1, for
		// example 0 or 2.
		str.append(" group by ").append(getUserOrgFieldByName("userid")).append(" having sum(prime_)<>1 and count(*) > 1 ").append(") ");
		// Descending isprime puts a primary row first for each user when one exists, and
		// repairUserOrgPrime depends on that order.
		str.append(" order by ").append(getUserOrgFieldByName("userid")).append(", ").append(getUserOrgFieldByName("isprime")).append(" desc");
		return str.toString();
	}

	/**
	 * Builds one update whose OR clauses follow setPrimeParams' binding order. With isprime true
	 * each clause is (userid=? and orgid=?), which marks that row primary. With false it is
	 * (userid=? and orgid<>?), which clears every other row of that user. Callers pass only
	 * non-empty lists.
	 */
	private String repairPrimeSql(List<UserOrg> primes, boolean isprime)
	{
		StringBuilder str = new StringBuilder();
		str.append(" update ").append(getUserOrgTableName()).append(" set ");
		str.append(getUserOrgFieldByName("isprime")).append("=").append(isprime ? 1 : 0);
		String userid = getUserOrgFieldByName("userid");
		String orgid = getUserOrgFieldByName("orgid");
		str.append(" where ");
		for (int i = 0; i < primes.size(); i++) {
			if (i > 0) {
				str.append(" or ");
			}
			str.append(" (").append(userid).append("=? ");
			if (isprime) {
				str.append(" and ").append(orgid).append("=? ) ");
			}
			else {
				str.append(" and ").append(orgid).append("<>? ) ");
			}
		}
		return str.toString();
	}

	/**
	 * Table and column names are read from the entity info on each call, so the generated SQL
	 * follows the mapped names.
	 */
	private String getUserOrgTableName()
	{
		return userorgrep.getEntityInfo().getTable();
	}

	private String getUserFieldByName(String name)
	{
		return repository.getEntityInfo().getProperty(name).getFieldName();
	}

	private Object getUserTableName()
	{
		return repository.getEntityInfo().getTable();
	}

	private String getUserOrgFieldByName(String string)
	{
		return userorgrep.getEntityInfo().getProperty(string).getFieldName();
	}

	private String getOrgTableName()
	{
		return getOrgEntity().getTable();
	}

	private String getOrgFieldByName(String name)
	{
		return getOrgEntity().getProperty(name).getFieldName();
	}

	/**
	 * The organisation entity info comes from the factory bean's organisation service and is
	 * looked up on every call.
	 */
	private OrgEntityInfoBean getOrgEntity()
	{
		return ((UserOrgServiceFactory) SpringContextHolder.getBean(UserOrgServiceFactory.class)).getOrgService().getEntityInfo();
	}

	/**
	 * Clears this service's cache entries, the repository's own cache and the collection cache.
	 */
	@CacheEvict(allEntries = true)
	public void cleanCache() {
		repository.cleanCache();
		Cache cache = cacheManager.getCache(getCollectionCacheName());
		cache.clear();
	}
	
	/**
	 * Evicts only this user's '_userid' entry but clears the whole collection cache, since any
	 * cached list may include that user.
	 */
	@CacheEvict(key="#p0 + '_userid'")
	public void cleanCacheByUserid(String userid) {
		Cache cache = cacheManager.getCache(getCollectionCacheName());
		cache.clear();
	}
	
	/**
	 * Names this service's cache for CacheNameResolver; the next method names the separate
	 * collection cache that the clean methods empty.
	 */
	public String getCacheName() {
		return "eacl_userservice";
	}
	
	public String getCollectionCacheName() {
		return "eacl_userservice_collection";
	}

}
