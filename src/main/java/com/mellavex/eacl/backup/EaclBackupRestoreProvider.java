/*
 * Plugs the EACL user and permission data into a backup/restore framework as one resource under
 * the fixed id "EACL$16$userpermission". getResources builds that resource's definition: the table
 * names gathered at startup, the tables of each extension service and one VFS path. It stores the
 * definition in bredf, which backup then reads, so getResources must run before backup. backup and
 * restore act only on requested ids whose module is "EACL", copying each table and the VFS files
 * and advancing progress by 15 per table and 30 per VFS step. After a restore, caches are cleared
 * and a restore event is registered that re-initialises the org, password, audit and config
 * services.
 */
package com.mellavex.eacl.backup;

import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.freeaccess.FreeAccessReporsitory;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.eacl.login.settings.UserSettingRepository;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.audit.OrgAuditMgr;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.repository.AuditHostRepository;
import com.mellavex.eacl.permission.repository.AuditPermissionRepository;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.eacl.token.repository.SecretKeyRepository;
import com.mellavex.eacl.token.repository.TokenRepository;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.user.usersecurity.LoginPwdStateRepository;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecore.backuprestore.AbsBackupRestoreProvider;
import com.mellavex.ecore.backuprestore.BackupRestoreProvider;
import com.mellavex.ecore.backuprestore.ProgressWithLeaf;
import com.mellavex.ecore.backuprestore.backup.BackupContext;
import com.mellavex.ecore.backuprestore.backup.BackupResource;
import com.mellavex.ecore.backuprestore.backup.BackupResourceImpl;
import com.mellavex.ecore.backuprestore.backup.BackupResourceMeta;
import com.mellavex.ecore.backuprestore.backup.BackupTableExecutor;
import com.mellavex.ecore.backuprestore.backup.BackupTableInfoImpl;
import com.mellavex.ecore.backuprestore.backup.BackupVfsExecutor;
import com.mellavex.ecore.backuprestore.backup.ServerBackupResource;
import com.mellavex.ecore.backuprestore.form.FormParams;
import com.mellavex.ecore.backuprestore.restore.RestoreContext;
import com.mellavex.ecore.backuprestore.restore.RestoreResourceResult;
import com.mellavex.ecore.backuprestore.restore.RestoreResult;
import com.mellavex.ecore.backuprestore.restore.RestoreTableExecutor;
import com.mellavex.ecore.backuprestore.restore.RestoreVfsExecutor;
import com.mellavex.ecore.backuprestore.restore.events.RestoreEvent;
import com.mellavex.ecore.backuprestore.restore.events.RestoreEventContext;
import com.mellavex.ecore.backuprestore.util.BackupRestoreFunc;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.eres.ResourceOper;
import com.mellavex.jdbc.data.DataReader;
import com.mellavex.jdbc.data.impl.DataReaderFromStmFactory;
import com.mellavex.util.CancelException;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EaclBackupRestoreProvider extends AbsBackupRestoreProvider implements BackupRestoreProvider {

	@Autowired
	SessionManager sm;

	@Autowired
	private PmFactory pmFactory;

	@Autowired
	@Qualifier("roleServiceImpl")
	private RoleService rs;

	@Autowired
	private AuditHostRepository ahr;

	@Autowired
	private AuditPermissionRepository apr;

	@Autowired
	private PmRepository pr;

	@Autowired
	private PmService pmService;

	@Autowired
	private LoginPwdStateRepository lpsr;

	@Autowired
	private FreeAccessReporsitory free;

	@Autowired
	private UserSettingRepository usr;

	@Autowired
	private UserOrgServiceFactory uosf;

	@Autowired
	private UserPwdSecurityMgr upm;

	@Autowired
	private OrgAuditMgr oam;

	@Autowired
	private ExtendPmManager extendManager;

	@Autowired
	private SecretKeyRepository secretkr;

	@Autowired
	private TokenRepository tokenr;

	@Autowired
	private BaseConfig bc;

	@Autowired
	private Cluster cluster;

	/**
	 * Stays empty until initTableNames runs after injection, so a weight computed before then
	 * would be 0 * 15 + 30 = 30.
	 */
	private String[] eaclTableName = new String[0];

	// 备份恢复资源定义
	private BackupResourceImpl bredf = null;

	@Autowired
	private ServerChecker serverCheck;

	/**
	 * Reads the table list from bredf, which only getResources assigns, so the resource definition
	 * must already have been built.
	 */
	@Override
	public void backup(BackupContext context) throws Exception {

		if (context == null) {
			throw new NullPointerException(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.contextnull",
					"上下文参数为空"));
		}

		Collection<String> resourceIds = context.getResourceIds();
		for (String rid : resourceIds) {
			ResourceId strResId = ResourceUtil.getStrResId(rid);
			// Each EACL id backs up the same full table set and registers its meta under the same
			// fixed id, so the work repeats once per such id.
			if (!StrFunc.compareStr("EACL", strResId.getModuleId())) {
				continue;
			}
			// The meta wraps the shared bredf definition as it stands at this moment.
			BackupResourceMeta meta = new BackupResourceMeta(bredf);// 备份恢复信息meta信息

			ProgressWithLeaf progress = context.getProgress();
			progress.setMessage(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.backupmoudleeacl",
					"备份用户权限模块"));
			progress.checkCancel();
			progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.starteacl",
					"开始备份用户权限"));

			BackupTableExecutor tableExecutor = context.getTableExecutor();
			// The "*" key matches the key getResources passes to addTables, so extension tables
			// added there are included here too.
			Collection<String> tableNames = bredf.getResourceMeta().getTableNames("*");
			for (String tableName : tableNames) {
				backupTable(tableName, tableExecutor, progress);
			}

			BackupVfsExecutor vfsExecutor = context.getVfsExecutor();
			// A VFS failure is logged and swallowed, so the resource meta is still registered, but
			// the 30-step progress increment is skipped.
			try {
				vfsExecutor.backup(new String[] { "/root/products/eacl/*" });
				progress.step(30);
			} catch (Exception e) {
				progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.backupvfsfail",
						"备份用户权限vfs存储文件失败！"));
				progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.failreason",
						"失败原因:") + e.getMessage());
				progress.addLogWithTime(StrFunc.exception2str(e));// 单独备份文件异常
			}
			context.addBackupResourceMeta("EACL$16$userpermission", meta);
		}
	}

	@PostConstruct
	public void initTableNames() {
		// Runs after injection because it needs the injected role service and repositories. It
		// yields the thirteen core table names that the weight methods count.
		eaclTableName = new String[] { OrgUtil.getOrgEntityInfo().getTable(), OrgUtil.getUserEntityInfo().getTable(),
				OrgUtil.getOrgUserEntityInfo().getTable(), rs.getRoleEntity().getTable(),
				rs.getRoleRelEntity().getTable(), ahr.getEntityInfo().getTable(), apr.getEntityInfo().getTable(),
				pr.getEntityInfo().getTable(), lpsr.getEntityInfo().getTable(), free.getEntityInfo().getTable(),
				usr.getEntityInfo().getTable(), secretkr.getEntityInfo().getTable(), tokenr.getEntityInfo().getTable() };
	}

	private BackupResourceImpl getBackupResourceImpl() {
		// Replaces bredf on every call, so the most recent getResources call decides what backup
		// will read.
		bredf = BackupRestoreFunc.getBackupResourceByRid("EACL$16$userpermission", false);
		return bredf;
	}

	/**
	 * 备份某库表数据
	 * 
	 * @param tableName
	 * @param tableExecutor
	 * @param progress
	 * @throws Exception
	 */
	private void backupTable(String tableName, BackupTableExecutor tableExecutor, ProgressWithLeaf progress)
			throws Exception {
		// A failing table is logged and skipped so the remaining tables are still backed up; the
		// 15-step increment is counted only on success.
		try {
			tableExecutor.backup("*", tableName);
			progress.step(15);
		} catch (Exception e) {
			progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.backuptablefail",
					"备份{0}库表失败！", new Object[] { tableName }));
			progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.failreason",
					"失败原因:") + e.getMessage());
			progress.addLogWithTime(StrFunc.exception2str(e));
		}
	}

	@Override
	public String getModuleId() {
		return "EACL";
	}

	@Override
	public Collection<BackupResource> getResources(LoginId login) {
		List<BackupResource> list = new ArrayList<BackupResource>();
		PmChecker checker = pmFactory.createPmChecker(login.getId());
		// 超级用户有管理权限
		if (login.isAdmin() || checker.check("EACL$16$userpermission", ResourceOper.MANAGE.getOperId(), false)) {
			BackupResourceImpl bri = getBackupResourceImpl();
			bri.setParent(new ServerBackupResource());
			BackupTableInfoImpl meta = new BackupTableInfoImpl();
			meta.addTables("*", eaclTableName);

			ExtendPmService[] allExtendPmService = extendManager.getAllExtendPmService();
			if (allExtendPmService != null && allExtendPmService.length > 0) {
				for (ExtendPmService service : allExtendPmService) {
					String[] tablesName = service.getTablesName();
					if (tablesName != null && tablesName.length > 0) {
						meta.addTables("*", tablesName);
					}
				}
			}

			meta.addVfsFile(new String[] { "/root/products/eacl/*" });
			bri.setResourceMeta(meta);
			list.add(bri);
		}
		return list;
	}

	@Override
	public boolean checkRestoreParams(RestoreContext ctx) {
		Collection<String> resourceIds = ctx.getResourceIds();
		if (!resourceIds.contains("EACL$16$userpermission")) {
			return true;
		}
		int max = serverCheck.getUserLimit();
		String tableName = uosf.getUserService().getEntityInfo().getTable();
		// The work directory is concatenated directly, so it is expected to end with a path
		// separator; the file sits under its jdbc subfolder and is named after the table.
		String pathname = ctx.getWorkdir() + "jdbc" + File.separator + tableName;
		if (max > 0) {
			long count = getDataCount(pathname);
			if (count > max) {
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.backup.eaclbackuprestoreprovider.outofmaxuser",
						"恢复的用户数量大于服务器最大用户数量！恢复用户数量{0}，服务器最大用户数量{1}。", new Object[] { count, max });
				return false;
			}
		}

		String orgtableName = uosf.getOrgService().getEntityInfo().getTable();
		String orgPathname = ctx.getWorkdir() + "jdbc" + File.separator + orgtableName;
		int orgMax = serverCheck.getOrgLimit();
		if (orgMax > 0) {
			long orgCount = getDataCount(orgPathname);
			if (orgCount > orgMax) {
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.backup.eaclbackuprestoreprovider.outofmaxorg",
						"恢复的机构数量大于服务器最大机构数量！恢复机构数量{0}，服务器最大机构数量{1}。", new Object[] { orgCount, orgMax });
				return false;
			}
		}

		return true;
	}

	/**
	 * Tries the bare name first, then the ".DB" suffix, then ".db". If none exists, opening the
	 * stream fails and 0 is returned, so a missing file never exceeds a limit. Any read error
	 * likewise yields 0.
	 */
	private long getDataCount(String pathName) {
		File file = new File(pathName);
		if (file.exists() == false)
			file = new File(pathName + ".DB");
		if (file.exists() == false)
			file = new File(pathName + ".db");

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			try {
				DataReaderFromStmFactory instance = DataReaderFromStmFactory.getInstance();
				DataReader dataReader = instance.createDataReader(in);
				return dataReader.getRecordCount();
			} finally {
				// The inner finally closes the stream whether the record count is read or an
				// exception is thrown.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getBackupResourceWeight(BackupContext context, LoginId login) {
		if (context == null) {
			throw new NullPointerException(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.contextnull",
					"上下文参数为空"));
		}

		Collection<String> resourceIds = context.getResourceIds();
		for (String rid : resourceIds) {
			ResourceId strResId = ResourceUtil.getStrResId(rid);
			if (!StrFunc.compareStr("EACL", strResId.getModuleId())) {
				continue;
			}
			// Returns on the first EACL id: 15 per core table plus 30 for the VFS step, e.g. 13 *
			// 15 + 30 = 225. Extension tables are not counted here.
			return (eaclTableName.length) * 15 + 30;
		}
		return 0;
	}

	@Override
	public int getRestoreResourceWeight(RestoreContext context, LoginId login) {
		if (context == null) {
			throw new NullPointerException(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.contextnull",
					"上下文参数为空"));
		}

		Collection<String> resourceIds = context.getResourceIds();
		for (String rid : resourceIds) {
			ResourceId strResId = ResourceUtil.getStrResId(rid);
			if (!StrFunc.compareStr("EACL", strResId.getModuleId())) {
				continue;
			}
			// Computed the same way as the backup weight; any number of EACL ids still yields one
			// weight.
			return (eaclTableName.length) * 15 + 30;
		}

		return 0;
	}

	@Override
	public FormParams makeRestoreParam(String resourceid, BackupResourceMeta backupMeta) {
		// No restore form parameters are offered for this resource.
		return null;
	}

	@Override
	public RestoreResult restore(RestoreContext context) throws Exception {

		if (context == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.backup.eaclbackuprestoreprovider.contextnull",
					"上下文参数为空");
		}

		RestoreResult restoreResult = new RestoreResult();

		Collection<String> resourceIds = context.getResourceIds();
		for (String rid : resourceIds) {
			ResourceId strResId = ResourceUtil.getStrResId(rid);
			if (!StrFunc.compareStr("EACL", strResId.getModuleId())) {
				continue;
			}
			// Table and VFS names come from the backup's own meta, not from the current table
			// list, so the tables that were saved (extension tables included) are the ones
			// restored.
			String[] tablesName = context.getTableNamesFromMeta("EACL$16$userpermission", "*");
			String[] vfsFile = context.getVfsFilesFromMeta("EACL$16$userpermission");
			RestoreTableExecutor tableExecutor = context.getTableExecutor();
			ProgressWithLeaf progress = context.getProgress();
			progress.setMessage(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.restmoudleeacl",
					"恢复用户权限模块"));

			RestoreResourceResult res = null;
			try {
				progress.checkCancel();
				progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.startresteacl",
						"开始恢复用户权限"));
				// 恢复库表数据
				int len = tablesName.length;
				for (int i = 0; i < len; i++) {
					try {
						// Table failures are logged and the loop moves on, so one bad table does
						// not stop the others.
						tableExecutor.restore("*", tablesName[i], "*", tablesName[i], 2);
						progress.step(15);
					} catch (Exception e) {
						progress.addLogWithTime(
								I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.resttablefail",
										"恢复{0}库表失败！", new Object[] { tablesName[i] }));
						progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.failreason",
								"失败原因:") + e.getMessage());
						progress.addLogWithTime(StrFunc.exception2str(e));
					}
				}
				// 恢复vfs文件
				RestoreVfsExecutor vfsExecutor = context.getVfsExecutor();
				for (int i = 0, len1 = vfsFile.length; i < len1; i++) {
					try {
						// Each VFS file is restored into the eacl folder and committed on its own.
						// If any step fails, restoreToOld is called and the exception is rethrown,
						// ending this restore before the caches are cleared.
						vfsExecutor.restore(vfsFile[i], "/root/products/eacl/");
						vfsExecutor.doRestore();
						vfsExecutor.doCommit();
						progress.step(30);
					} catch (Exception e) {
						progress.addLogWithTime(
								I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.restvfsfail",
										"恢复vfs文件{0}失败！", new Object[] { vfsFile[i] }));
						progress.addLogWithTime(I18N.getString("com.mellavex.eacl.backup.eaclbackuprestoreprovider.failreason",
								"失败原因:") + e.getMessage());
						progress.addLogWithTime(StrFunc.exception2str(e));// 单独恢复vfs文件异常
						vfsExecutor.restoreToOld();// 单独恢复vfs文件异常进行备份恢复
						throw e;
					}
				}
			} catch (final CancelException e) {
				res = new RestoreResourceResult(false, "EACL$16$userpermission");
				res.setEx(e);
				throw e;
			}

			// Clears the cached repository, role, permission and extension data so later reads see
			// the restored tables.
			ahr.cleanCache();
			apr.cleanCache();
			lpsr.cleanCache();
			free.cleanCache();
			usr.cleanCache();
			secretkr.cleanCache();
			tokenr.cleanCache();
			rs.cleanCache();
			pmService.removeCache();

			ExtendPmService[] allExtendPmService = extendManager.getAllExtendPmService();
			if (allExtendPmService != null && allExtendPmService.length > 0) {
				for (ExtendPmService service : allExtendPmService) {
					service.clearCache();
				}
			}

			// Marks that the server must restart after this restore.
			restoreResult.setNeedRestart(true);
			// 获取资源表初始化的上下文，并填充对象
			RestoreEventContext addRestoreEvent = restoreResult.addRestoreEvent();
			addRestoreEvent.setContext("UserOrgServiceFactory", uosf);
			addRestoreEvent.setContext("UserPwdSecurityMgr", upm);
			addRestoreEvent.setContext("OrgAuditMgr", oam);
			addRestoreEvent.setContext("BaseConfig", bc);
		}
		return restoreResult;
	}

	@Override
	public FormParams getResourceParamsByRid(String rid) {
		return null;
	}

	@Override
	public RestoreEvent getRestoreEvent() {
		// The event runs later with the context filled by restore. It re-initialises the org
		// configuration first, when present, and then the factory, the password manager, the audit
		// manager and the base config.
		return new RestoreEvent() {

			@Override
			public void call(RestoreEventContext context) {
				UserOrgServiceFactory userOrgServiceFactory = context.getContext("UserOrgServiceFactory",
						UserOrgServiceFactory.class);
				UserPwdSecurityMgr userPwdSecurityMgr = context.getContext("UserPwdSecurityMgr",
						UserPwdSecurityMgr.class);
				OrgAuditMgr orgAuditMgr = context.getContext("OrgAuditMgr", OrgAuditMgr.class);
				BaseConfig faseConfig = context.getContext("BaseConfig", BaseConfig.class);

				OrgConfig orgConfig = userOrgServiceFactory.getOrgConfig();
				if (orgConfig != null) {
					orgConfig.reInit();
				}
				userOrgServiceFactory.reInit();
				userPwdSecurityMgr.init();
				orgAuditMgr.init();
				faseConfig.init();

				// On a cluster it calls syncResource with "EACL" and "backupeacl". On a single
				// server this step is skipped.
				if (cluster.isCluster()) {
					cluster.syncResource("EACL", "", "backupeacl", null);
				}
			}
		};
	}
}
