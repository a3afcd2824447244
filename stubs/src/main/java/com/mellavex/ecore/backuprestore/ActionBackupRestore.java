// Stand-in for the platform's backup system: an admin's HTTP command runs every BackupRestoreProvider into or from a backup folder.
package com.mellavex.ecore.backuprestore;

import com.mellavex.ecore.backuprestore.backup.BackupContext;
import com.mellavex.ecore.backuprestore.backup.BackupResource;
import com.mellavex.ecore.backuprestore.backup.BackupResourceImpl;
import com.mellavex.ecore.backuprestore.restore.RestoreContext;
import com.mellavex.ecore.backuprestore.restore.RestoreResult;
import com.mellavex.ecore.backuprestore.restore.events.RestoreEventContext;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.ecore.server.WebService;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * action=backup: each provider backs up the resources the admin may back up (getResources, then backup) into a new
 * folder work/backup/&lt;time&gt;; answers {folder, log}. action=restore&amp;folder=..: each provider checks the backup
 * (checkRestoreParams), then restores it and runs its restore events; answers {restored, needRestart, log}, or the
 * provider's refusal as the error.
 */
@Controller
@RequestMapping("/ebackup")
public class ActionBackupRestore extends Action_Js {
	@Autowired(required = false)
	private List<BackupRestoreProvider> providers = new ArrayList<>();
	@Autowired
	private WebService webService;
	@Autowired
	private WorkDir workDir;

	@Override
	protected String jsexecute(HttpServletRequest req, ClientResult result) throws Exception {
		LoginId login = webService.getLoginIdObj();
		if (login == null || !login.isAdmin())
			throw new PermissionDenyException("只有管理员可以备份和恢复");
		ProgressWithLeaf progress = new ProgressWithLeaf();
		ObjectNode answer = JsonUtils.createObj();
		String action = req.getParameter("action");
		if ("backup".equals(action)) {
			File dir = new File(workDir.getWorkDir(), "backup" + File.separator + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
			for (BackupRestoreProvider p : providers) {
				List<String> rids = rids(p, login);
				if (!rids.isEmpty())
					p.backup(new BackupContext(dir, rids, progress));
			}
			answer.put("folder", dir.getPath());
		} else if ("restore".equals(action)) {
			File dir = new File(StrFunc.null2blank(req.getParameter("folder")));
			if (!new File(dir, BackupContext.META_FILE).isFile())
				throw new IllegalArgumentException("不是备份目录：" + dir);
			Map<BackupRestoreProvider, RestoreContext> todo = new LinkedHashMap<>();
			for (BackupRestoreProvider p : providers) {
				List<String> rids = rids(p, login);
				if (rids.isEmpty())
					continue;
				RestoreContext ctx = new RestoreContext(dir, rids, progress);
				if (!p.checkRestoreParams(ctx))
					throw new IllegalStateException(p.getModuleId() + " 拒绝恢复 " + dir);
				todo.put(p, ctx);
			}
			ArrayNode restored = answer.putArray("restored");
			boolean needRestart = false;
			for (Map.Entry<BackupRestoreProvider, RestoreContext> e : todo.entrySet()) {
				RestoreResult r = e.getKey().restore(e.getValue());
				for (RestoreEventContext ev : r.getRestoreEvents())
					e.getKey().getRestoreEvent().call(ev);
				e.getValue().getResourceIds().forEach(restored::add);
				needRestart |= r.isNeedRestart();
			}
			answer.put("needRestart", needRestart);
		} else
			throw new IllegalArgumentException("action 应为 backup 或 restore");
		progress.getLogs().forEach(answer.putArray("log")::add);
		result.setContentType("application/json; charset=UTF-8");
		result.getWriter().print(answer);
		return null;
	}

	private static List<String> rids(BackupRestoreProvider p, LoginId login) {
		List<String> rids = new ArrayList<>();
		for (BackupResource r : p.getResources(login))
			rids.add(((BackupResourceImpl) r).getId());
		return rids;
	}
}
