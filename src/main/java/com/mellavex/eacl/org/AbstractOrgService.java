/*
 * Manages organisations on top of a repository that each subclass supplies. The public add,
 * delete, modify and import methods call the listener's before-hook, run a protected do-method
 * that validates and then writes through the repository, call the after-hook, and finish with
 * synClusterCache. Validation enforces the server's organisation limit, unique codes, lock and
 * emptiness rules, and parent rules, and fills in the ancestor array. Import backs up the
 * organisation table, loads the uploaded data, and restores the backup if the limit is exceeded.
 * Lookups, searches and paging go straight to the repository.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.jdbc.DataCopy;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method joins or starts a transaction. The validation exceptions are unchecked,
 * since the methods declare no throws clause, so Spring's default rollback applies to them.
 */
@Transactional(propagation = Propagation.REQUIRED)
public abstract class AbstractOrgService implements OrgService {

	@Autowired
	private BaseConfig baseconfig;
	@Autowired
	private EntityInfoManager entityInfoManager;
	@Autowired
	private OrgServiceListenerContainer listener;
	@Autowired
	private ServerChecker serverCheck;
	@Autowired
	private WorkDir work;

	/**
	 * The config is looked up in the Spring context on each call instead of being injected.
	 * getSession reads its data source name from it.
	 */
	protected OrgConfig getOrgConfig() {
		return SpringContextHolder.getBean(UserOrgServiceFactory.class).getOrgConfig();
	}

	/**
	 * Each operation fetches the repository again through this method, so a subclass may return a
	 * different instance over time.
	 */
	protected abstract AbstractOrgRepository getOrgRepository();

	protected Session getSession() {
		// Each call opens a new session that the caller must close, as importOrgs and exportOrgs
		// do in their finally blocks.
		return entityInfoManager.getSessionFactory(this.getOrgConfig().getDsname()).openSession();
	}

	@Override
	public void destroy() {
		getOrgRepository().distory();
	}

	@Override
	public void repairTable() throws Exception {
		getOrgRepository().repairTable();

		// After the table is repaired, the current entity mapping is written to the configured
		// stream, and the stream is closed even if saving fails.
		OutputStream mappingOutStm = getOrgConfig().getOrgMapping();
		try {
			getEntityInfo().saveTo(mappingOutStm);
		} finally {
			mappingOutStm.close();
		}
	}

	@Override
	public void repairData() throws Exception {
		getOrgRepository().repairData();
	}

	@Override
	public void add(Org org) {
		// If doAdd throws, afterAdd and the cache sync are skipped, while beforeAdd has already
		// run.
		listener.beforeAdd(org);

		doAdd(org);

		listener.afterAdd(org);
		synClusterCache(false);
	}

	protected void doAdd(Org org) {
		AbstractOrgRepository repository = getOrgRepository();
		//服务器注册机构数限制
		int limit = serverCheck.getOrgLimit();
		// A limit of zero or below means no limit. For example, with a limit of 50 and 50 stored
		// organisations, the add is rejected because it would create the 51st.
		if (limit > 0) {
			long orgCount = repository.count();
			if (orgCount >= limit) {
				throw new RuntimeException4I18N("com.mellavex.eacl.org.abstractorgservice.orgalreadyhasmax", "已达到注册的最大机构数:{0}！", new Object[] { limit });
			}
		}

		// checkParentOrg also writes the upids onto the org, so it must run before repository.add.
		checkOrg(org);
		checkParentOrg(org);

		repository.add(org);
	}

	@Override
	public void delete(OrgContext context, String orgid) {
		// The record is loaded with a fresh context, not the caller's, so the listener gets the
		// full organisation. The lock check comes after beforeDelete.
		Org org = getOrgRepository().query(new OrgContext(), orgid, true);

		listener.beforeDelete(org);

		if (org.isLocked()) {
			throw new RuntimeException4I18N("com.mellavex.eacl.org.abstractorgservice.orgislock", "机构{0}被锁定，无法删除该机构！", new Object[] { orgid });
		}

		doDelete(context, orgid);

		listener.afterDelete(org);
		synClusterCache(false);
	}

	protected void doDelete(OrgContext context, String orgid) {
		AbstractOrgRepository repository = getOrgRepository();
		// Both rules must pass before the row is removed: the organisation has no users and no
		// direct child organisations.
		if (checkHasUsers(orgid)) {
			throw new RuntimeException4I18N("com.mellavex.eacl.org.abstractorgservice.hasusercantdelete", "机构{0}下含有用户，无法删除该机构！", new Object[] { orgid });
		}

		if (checkHasChildOrgs(context, orgid)) {
			throw new RuntimeException4I18N("com.mellavex.eacl.org.abstractorgservice.haschildcantdelete", "机构{0}下含有子机构，无法删除该机构！", new Object[] { orgid });
		}

		repository.delete(context, orgid);
	}

	@Override
	public void modify(Org org) {
		listener.beforeModify(org);

		doModify(org);

		listener.afterModify(org);
		// Modify passes true to synClusterCache, as import and clear do, while add, delete and the
		// lock changes pass false.
		synClusterCache(true);
	}

	protected void doModify(Org org) {
		AbstractOrgRepository repository = getOrgRepository();

		// 判断其上级机构是否存在，并设置org.upids
		checkParentOrg(org);
		// 判断当前机构能否修改为基层机构
		checkCanModify(org);

		// checkParentOrg has already recomputed the upids from the new parent, so the stored
		// ancestor path follows the change.
		repository.modify(org);
	}

	@Override
	public Org query(OrgContext context, String orgid, boolean throwIfNotExists) {
		return getOrgRepository().query(context, orgid, throwIfNotExists);
	}

	@Override
	public void lockOrgs(OrgContext context, String[] orgids, int model) {
		changeLockStatus(context, orgids, model, true);
		synClusterCache(false);
	}

	@Override
	public void unlockOrgs(OrgContext context, String[] orgids, int model) {
		changeLockStatus(context, orgids, model, false);
		synClusterCache(false);
	}

	/**
	 * Model 1 changes the listed organisations, 2 their children, and 3 both. Any other value
	 * changes nothing, yet lockOrgs and unlockOrgs still call synClusterCache.
	 */
	protected void changeLockStatus(OrgContext context, String[] orgids, int model, boolean lockstatus) {
		AbstractOrgRepository repository = getOrgRepository();
		switch (model) {
		case 1:
			repository.lockOrgSelf(context, orgids, lockstatus);
			break;
		case 2:
			repository.lockOrgChild(context, orgids, lockstatus);
			break;
		case 3:
			repository.lockOrgSelfChild(context, orgids, lockstatus);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isVParentOrg(Org org) {
		// Returns true at the first enabled category whose field exists in the entity and whose
		// expression evaluates to true for this org. The expression is compiled again on every
		// call, and no user is passed to the evaluation helper.
		Iterator<Category> categorys = baseconfig.getCategorys();
		while (categorys.hasNext()) {
			Category category = categorys.next();
			if (category.isEnabled() && getEntityInfo().getProperty(category.getCategoryField()) != null) {
				Expression categoryExp = category.getCategoryExp();
				categoryExp.compile(new ServerExpCompilerHelper());
				boolean result = categoryExp.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org));
				if (result) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void importOrgs(InputStream in, Map<String, Object> options) throws Exception {
		// Both arguments are required, and ExceptionHandler throws before any backup or copy
		// happens.
		if (in == null || options == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.importorgcantbenull", "导入机构参数不能为空");
		}
		doImportOrgs(in, options);
		synClusterCache(true);
	}

	protected void doImportOrgs(InputStream in, Map<String, Object> options) throws Exception {
		//服务器注册机构数限制
		int max = serverCheck.getOrgLimit();

		// When "opt" is missing, it defaults to 1, so clearorg is true. Here clearorg only reaches
		// the listener hooks, and clearuser defaults to true.
		boolean clearorg = StrFunc.parseInt(options.get("opt"), 1) == 1;
		boolean clearuser = StrFunc.parseBoolean(options.get("clearuser"), true);

		listener.beforeImportOrgs(clearorg, clearuser);

		AbstractOrgRepository repository = getOrgRepository();
		EntityInfo<Org> entity = repository.getEntityInfo();

		File tempFile = DefaultTempFileFactory.getInstance().createTempFile(null);
		try {
			//备份机构表，生成临时文件
			DataCopy dc = DataCopy.createInstance();

			String orgTableName = getEntityInfo().getTable();
			// A full export of the organisation table is written to the work directory's temp
			// folder before anything is imported. It is the copy restored if the limit is
			// exceeded.
			String tempOrgTable = FileFunc.createTempFile(work.getWorkDir() + File.separator + "temp", orgTableName, false, true);
			OutputStream orgout = new FileOutputStream(tempOrgTable);
			try {
				dc.exportData("*", orgTableName, orgout);
			} finally {
				orgout.close();
			}

			OutputStream out = new FileOutputStream(tempFile);
			try {
				// The upload is copied into a temp file because import2Entity reads from a File.
				StmFunc.stmTryCopyFrom(in, out);
			} finally {
				if (out != null) {
					out.close();
				}
			}

			//导入头文件
			int module = StrFunc.parseInt(options.get("module"), 0);
			// Module 1 maps IORGHEAD and module 2 maps BIORGHEAD, each row giving key [0] and
			// value [1]. Any other module leaves the header map empty.
			Map<String, String> sysheads = new HashMap<String, String>();
			//融合模式
			if (module == 1) {
				for (int i = 0; i < OrgConst.IORGHEAD.length; i++) {
					sysheads.put(OrgConst.IORGHEAD[i][0], OrgConst.IORGHEAD[i][1]);
				}
			} else if (module == 2) {
				for (int i = 0; i < OrgConst.BIORGHEAD.length; i++) {
					sysheads.put(OrgConst.BIORGHEAD[i][0], OrgConst.BIORGHEAD[i][1]);
				}
			}

			//默认值
			Map<String, Object> defval = new HashMap<String, Object>();
			// Imported rows default to enabled=1 and to the current time as the creation date,
			// keyed by column name rather than property name.
			defval.put(entity.getProperty("enabled").getFieldName(), 1);
			defval.put(entity.getProperty("createdate").getFieldName(), Calendar.getInstance());
			Session session = getSession();
			try {
				OrgUtil.import2Entity(session, entity, tempFile, options, sysheads, defval);
				//判断导入内容是否超出最大机构限制
				if (max > 0 && repository.count() > max) {
					//导入后超出，执行导入前的备份恢复
					FileInputStream orgfileInputStream = new FileInputStream(tempOrgTable);
					try {
						// The restore and the throw both sit inside the try, so the backup stream
						// still closes. The exception then passes through the session close and
						// temp-file removal, skipping the user clear and afterImportOrgs. Unlike
						// add's >= check, this uses >, so with max 100 a total of exactly 100
						// passes and 101 fails.
						dc.importData(orgfileInputStream, "*", orgTableName, 4);
						ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userimpl.userservicceimpl.outoforgnum", "导入失败，超过服务器最大机构数量上限。");
					} finally {
						orgfileInputStream.close();
					}
				}

			} finally {
				session.close();
			}

			//清空用户
			if (clearuser) {
				// Users are cleared only after the organisation import has passed the limit check.
				getUserService().clear();
			}
		} finally {
			// The uploaded copy is removed on every path, including failures.
			FileFunc.remove(tempFile);
		}

		listener.afterImportOrgs(clearorg, clearuser);
	}

	protected UserService getUserService() {
		return SpringContextHolder.getBean(UserOrgServiceFactory.class).getUserService();
	}

	@Override
	public void exportOrgs(OrgContext context, String parent, OutputStream out) throws Exception {
		Session session = getSession();
		try {
			OrgUtil.exportEntity2Zip(session, out, new String[] { "org" }, getEntityInfo());
		} finally {
			session.close();
		}
	}

	@Override
	public void clear() {
		getOrgRepository().removeAll();
		synClusterCache(true);
	}

	@Override
	public PageResult<Org> findOrgs(OrgContext context, String orgid, boolean rec, boolean isRoot, PageRequest pageRequest) {
		return getOrgRepository().browseOrgs(context, orgid, rec, isRoot, pageRequest);
	}

	@Override
	public PageResult<Org> findOrgs(OrgContext context, String orgid, boolean rec, PageRequest pageRequest) {
		return findOrgs(context, orgid, rec, false, pageRequest);
	}

	@Override
	public PageResult<Org> findAll(OrgContext context, PageRequest pageRequest) {
		// The root parent id falls back to "--" when the entity defines none. findAll searches
		// recursively, while findRootOrgs lists only direct children.
		return findOrgs(context, StrFunc.null2default(getEntityInfo().getRootUpid(), "--"), true, true, pageRequest);
	}

	@Override
	public PageResult<Org> findRootOrgs(OrgContext context, PageRequest pageRequest) {
		return findOrgs(context, StrFunc.null2default(getEntityInfo().getRootUpid(), "--"), false, true, pageRequest);
	}

	@Override
	public PageResult<VirtualOrg> findVOrg(OrgContext context, String orgid, PageRequest pageRequest) {
		return getOrgRepository().browseVOrg(context, orgid, pageRequest);
	}

	@Override
	public PageResult<Org> findOrgByVid(OrgContext context, String orgid, String vorgid, PageRequest pageRequest) {
		return getOrgRepository().browseOrgByVid(context, orgid, vorgid, pageRequest);
	}

	@Override
	public PageResult<Org> search(OrgConditionParams param, OrgContext context, PageRequest pageRequest) {
		return getOrgRepository().search(param, context, pageRequest);
	}

	@Override
	public PageResult<Org> search(String text, OrgContext context, PageRequest pageRequest) {
		return getOrgRepository().search(text, context, pageRequest);
	}

	@Override
	public PageResult<Org> findHistory(String orgid, PageRequest pageRequest) {
		return getOrgRepository().queryHistory(orgid, pageRequest);
	}

	@Override
	public OrgEntityInfoBean getEntityInfo() {
		return (OrgEntityInfoBean) getOrgRepository().getEntityInfo();
	}

	//判断机构下是否存在用户
	private boolean checkHasUsers(String orgid) {
		UserService userservice = getUserService();
		// Only the total count of the result is used.
		long count = userservice.find(orgid, new PageRequest(-1, -1)).getTotalCount();
		return count > 0;
	}

	//判断该机构是否存在子机构
	private boolean checkHasChildOrgs(OrgContext context, String orgid) {
		// setOnlyCnt changes the caller's context object, and doDelete then passes that same
		// object on to repository.delete.
		if (context == null) {
			context = new OrgContext();
		}
		context.setOnlyCnt(true);
		long count = findOrgs(context, orgid, false, new PageRequest(-1, -1)).getTotalCount();
		return count > 0;
	}

	//	判断上级机构及级别
	private void checkParentOrg(Org org) {

		String parentid = org.getParentId();
		Object[] upids;
		// A blank parent, or one equal to the root upid, makes this a top-level organisation with
		// ten "-" placeholders, one per tree level.
		if (StrFunc.isNull(parentid) || parentid.equals(StrFunc.null2default(getEntityInfo().getRootUpid(), "--"))) {
			upids = new String[10];
			for (int i = 0; i < 10; i++) {
				upids[i] = "-";
			}
		} else {
			OrgContext ctx = new OrgContext();
			ctx.setDate(Calendar.getInstance());
			Org parentOrg = query(ctx, parentid, false);

			if (parentOrg == null) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.notfindupper", "未找到上级机构{0}", new Object[] { parentid });
			}
			if (parentOrg.isIsjc()) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.basecantadd","机构{0}为基层机构, 不允许对其添加子机构！", new Object[] { parentid });
			}
			// Levels run from 0 to 9, so a parent at level 9 cannot take children.
			if (parentOrg.getLevel() == 9) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.cantaddmorethanten","机构树形最多支持10级，不允许继续添加子机构！");
			}
			upids = parentOrg.getUpids();
			// If this org's code appears among the parent's ancestors, the chosen parent is its
			// own descendant, which would form a cycle.
			if (ArrayFunc.find(upids, org.getOrgid()) > -1) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.cantaddsunorg", "当前机构的子机构不能设置为上级机构！");
			}
			if (StrFunc.compareStr(parentid, org.getId())) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.cantaddsameorg", "不能设置本身为上级机构！");
			}
			// The parent's id is stored at the parent's level. For example, a child of root R at
			// level 0 gets upids[0]=R and keeps "-" in the other slots.
			upids[parentOrg.getLevel()] = parentOrg.getOrgid();
		}
		org.setUpids(upids);
	}

	//  判断机构是否存在
	private void checkOrg(Org org) {
		String orgid = org.getOrgid();
		// A null context is passed, so the lookup uses whatever default the repository applies.
		Org dborg = query(null, orgid, false);
		if (dborg != null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.alreadyexit", "机构代码：{0}已存在，不能继续添加！", new Object[] { orgid });
		}
	}

	// 判断当前机构能否修改为基层机构
	private void checkCanModify(Org org) {
		String orgid = org.getOrgid();
		Org oorg = query(null, orgid, false);
		if (oorg == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.notexittomodify", "机构{0}不存在，无法修改其信息！", new Object[] { orgid });
		}
		// Only the change from non-base to base is checked. Turning a base organisation back into
		// a non-base one needs no check.
		if (!oorg.isIsjc() && org.isIsjc()) {
			//若原来不是基层机构，则判断本机构是否有子机构，有子机构不可设置为基层机构
			OrgContext context = new OrgContext();
			context.setOnlyCnt(true);
			//只查询直属子机构
			PageResult<Org> orgs = findOrgs(context, orgid, false, null);
			long totalCount = orgs.getTotalCount();
			if (totalCount > 0) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.abstractorgservice.cantbebase", "机构{0}存在子机构，无法将其修改为基层机构！", new Object[] { orgid });
			}
		}
	}

	/**
	 * Public and empty so subclasses can override it. The flag is true after modify, import and
	 * clear, and false otherwise.
	 */
	public void synClusterCache(boolean isCleanUser) {
		// do nothing
	}

	@Override
	public void cleanCache() {
		// do nothing
	}

}
