/*
 * Serves the management page and JSON endpoints for third-party secret-key records: paged listing,
 * create, edit, delete, and secret change. The page needs view permission on one resource id;
 * every write needs manage permission on it. Each write takes a cluster lock named by that same id
 * around its service call, always releases it in a finally block, and records an info or error log
 * entry through logInfo or logError. Secrets are stored only in StrFunc.encryptPassword form, so
 * checking an old secret means encrypting the typed value and comparing the results.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.ESecretKeyOperationRegistry;
import com.mellavex.eacl.token.SecretKeyService;
import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.Sort;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ResourceForward;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * One controller bound to both a URL prefix and a resource path. Every handler reads
 * TOKEN_RESOURCEID for permission checks, lock names and log entries.
 */
@Controller
@RequestMapping("/eacl/token")
@ResourcePath("EACL$16$token")
public class ActionToken {
	private static final String TOKEN_RESOURCEID = "EACL$16$token";
	@Autowired
	private SecretKeyService secretKeyService;
	@Autowired
	private LogService logService;
	@Autowired
	private Cluster cluster;
	/**
	 * Throws the localized no-permission exception without view rights. Otherwise it passes
	 * "canManage" to the view as the string "true" or "false" and returns the view name.
	 */
	@RequestMapping("")
	public String toPage(HttpServletRequest req,HttpServletResponse res){
		Login login = WebUtils.getLogin(req);
		PmChecker pmChecker = login.getPmChecker();
		ResourceId resourceId = ResourceUtil.getResource(TOKEN_RESOURCEID);
		boolean check = pmChecker.check(resourceId, ResourceOper.VIEW.getOperId());
		if(!check){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.noauth","权限不足，无法进行该操作！");
		}
		boolean canManage = pmChecker.check(resourceId, ResourceOper.MANAGE.getOperId());
		req.setAttribute("canManage", String.valueOf(canManage));
		return "eacl/token/tokenmgr";
	}
	
	/**
	 * Entered through resource-path navigation. The rid parameter is required but ignored, so the
	 * result is the same view and checks as toPage.
	 */
	@ResourceForward
	public String forwardResource(@RequestParam String rid,HttpServletRequest req,HttpServletResponse res) throws Exception{
		return toPage(req,res);
	}
	
	/**
	 * Returns {"totalCount":n,"datas":[...]} for one page of records, filtered by the escaped
	 * searchValue.
	 */
	@RequestMapping("/refreshDatas")
	@ResponseBody
	public String refreshDatas(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		// Page index defaults to 0 and page size to 100 when the parameters can't be parsed.
		int pageIndex = StrFunc.str2int(req.getParameter("pageIndex"), 0);
		int pageSize = StrFunc.str2int(req.getParameter("pageSize"), 100);
		String searchValue = SecurityFunc.checkXSSParam(req, "searchValue");
		JSONObject jsonObj = new JSONObject();
		// Newest records come first because the sort is descending on createDate.
		PageResult<SecretKeyEntity> pageResult = secretKeyService.list(new PageRequest(pageIndex, pageSize,new Sort(Sort.Direction.DESC, "createDate")),searchValue);
		JSONArray jsonarray = new JSONArray();
		// With no matches, the reply is {"datas":[],"totalCount":0} without serializing an empty
		// list.
		if (pageResult.getTotalCount() == 0) {
			jsonObj.put("datas", jsonarray);
			jsonObj.put("totalCount", 0);
			return jsonObj.toString();
		}
		jsonObj.put("totalCount", pageResult.getTotalCount());
		// The records are serialized to a JSON string with dates as "yyyy-MM-dd HH:mm:ss", then
		// reparsed into a JSONArray so they nest as an array rather than a quoted string.
		jsonObj.put("datas", new JSONArray(JsonUtils.toJSONString(pageResult.list(), "yyyy-MM-dd HH:mm:ss")));
		return jsonObj.toString();
	}
	
	/**
	 * Creates a record after a permission check, uniqueness checks, format checks and a match of
	 * the two secret fields. Any failure throws, and the lock is taken only for the write itself.
	 */
	@RequestMapping("/add")
	@ResponseBody
	public String add(HttpServletRequest req) throws Exception{
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final ResourceId resourceId = ResourceUtil.getResource(TOKEN_RESOURCEID);
		boolean check = login.getPmChecker().check(resourceId, ResourceOper.MANAGE.getOperId());
		if(!check){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.noauth","权限不足，无法进行该操作！");
		}
		String appName = SecurityFunc.checkXSSParam(req, "appName");
		String appId = SecurityFunc.checkXSSParam(req, "appId");
		String appSecret = SecurityFunc.checkXSSParam(req, "appSecret");
		String pwagain = SecurityFunc.checkXSSParam(req, "pwagain");
		// Lifetime and usage limits fall back to 3 and 10 when the parameters are missing or not
		// numbers.
		int longTime = StrFunc.parseInt(req.getParameter("longTime"), 3);
		int maxTimes = StrFunc.parseInt(req.getParameter("maxTimes"), 10);
		String freeLoginUrls = SecurityFunc.checkXSSParam(req, "freeLoginUrls");
		// The name must be unique across records; any existing match stops the request before
		// validation.
		long count = secretKeyService.count(new Expression("appName = ?"), new Object[]{appName});
		if(count > 0){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.appidisexistpleaserename","第三方名称已存在，请重新命名。");
		}
		// The appId is the record key, so an existing key is refused as a duplicate account.
		SecretKeyEntity secretKeyEntity = secretKeyService.find(appId);
		if(secretKeyEntity != null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.useridisexistpleaserename","账号已存在，请重新命名。");
		}
		// Only appName may contain Chinese characters, and its byte limit is 100 instead of 50.
		_checkParamValid(appName, "appName", 100, true);
		_checkParamValid(appId, "appId", 50, false);
		_checkParamValid(appSecret, "appSecret", 50, false);
		_checkParamValid(pwagain, "pwagain", 50, false);
		// The confirmation must equal the secret exactly. Only the encrypted secret is then
		// stored; the plain value never reaches the entity.
		if (!StrFunc.compareStr(appSecret, pwagain)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.pwisnotsame", "两次秘钥输入不一致！");
		}
		// Creation and modification dates share one Date, so a new record shows both times equal.
		SecretKeyEntity entity = new SecretKeyEntity(appId,appName, StrFunc.encryptPassword(appSecret), longTime, maxTimes);
		Date date = new Date();
		entity.setCreateDate(date);
		entity.setModifyDate(date);
		ResLockManager resLockManager = cluster.getResLockManager();
		// Locks the shared resource name on behalf of this login. The other write endpoints lock
		// the same name, so their writes through this lock manager don't overlap.
		resLockManager.lock(TOKEN_RESOURCEID, I18N.getString("com.mellavex.eacl.action.actiontoken.addthirdsecretkeylock","新建第三方秘钥上锁"), login.getId());
		try{
			entity.setFreeLoginUrls(StrFunc.null2default(freeLoginUrls, ""));
			secretKeyService.add(entity);
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.addthirdsecretkeysuccess","新建第三方秘钥成功", I18N.getDefaultLocale(), null);
			logInfo(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_ADDTHIRDSECRET, descMsg, descMsg, TOKEN_RESOURCEID, resourceId.getCaption(I18N.getDefaultLocale()));
		}catch(Exception e){
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.addthirdsecretkeyfail","新建第三方秘钥失败", I18N.getDefaultLocale(), null);
			logError(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_ADDTHIRDSECRET, descMsg, descMsg, TOKEN_RESOURCEID, resourceId.getCaption(I18N.getDefaultLocale()), e);
			ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.addthirdsecretkeyfail","新建第三方秘钥失败", null);
		}finally{
			// Releasing in finally frees the lock whether the add succeeded or threw.
			resLockManager.unlock(TOKEN_RESOURCEID, login.getId());
		}
		return null;
	}

	/**
	 * Throws a localized runtime exception on the first failed rule: empty value, then byte length
	 * over strLen, then characters outside the allowed set. It returns normally only if all three
	 * pass.
	 */
	private void _checkParamValid(String param,String desc,int strLen,boolean includeCh){
		if(StrFunc.isNull(param)){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.paramisnotnull","{0}不能为空！",new Object[]{desc});
		}
		// Length is counted in bytes, not characters, so a multi-byte character uses more of the
		// budget.
		int byteLen = StrFunc.strByteLength(param);
		if (byteLen > strLen){
			if(includeCh){
				// The hint quotes strLen/2 as the Chinese-character limit. For appName with strLen
				// 100 it reads 100 English or 50 Chinese characters.
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.paramhint1","{0}不得超过{1}个英文字符或{2}个中文字符！",new Object[]{desc,strLen,strLen/2});
			}else{
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.paramhint2","{0}不得超过{1}个英文字符！",new Object[]{desc,strLen});
			}
		}
		if(includeCh){
			try{
				// The pattern allows CJK characters from the listed ranges plus word characters.
				// checkParam reports a mismatch as IllegalArgumentException, which is rethrown
				// below with the field name.
				SecurityFunc.checkParam(null, param, Pattern.compile("([\\u4E00-\\uFA29]|[\\uE7C7-\\uE7F3]|\\w)+"));
			}catch(IllegalArgumentException e){
				ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.paramillegal","{0}错误！\r\n只能由汉字、字母、数字或下划线组成。",new Object[]{desc});
			}
		}else{
			try{
				// Without Chinese, only letters, digits and underscore pass.
				SecurityFunc.checkParam(null, param, Pattern.compile("[\\w]+"));
			}catch(IllegalArgumentException e){
				ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.paramillegal2","{0}错误！\r\n只能由字母、数字或下划线组成。",new Object[]{desc});
			}
		}
	}
	
	/**
	 * Changes only the lifetime, usage limit and free-login URLs of an existing record. The name
	 * and secret are left untouched.
	 */
	@RequestMapping("/edit")
	@ResponseBody
	public void edit(HttpServletRequest req) throws Exception{
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final ResourceId resourceId = ResourceUtil.getResource(TOKEN_RESOURCEID);
		boolean check = login.getPmChecker().check(resourceId, ResourceOper.MANAGE.getOperId());
		if(!check){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.noauth","权限不足，无法进行该操作！");
		}
		// The key is read with checkIdentifier here, while add reads it with checkXSSParam.
		final String appId = SecurityFunc.checkIdentifier(req, "appId");
		int longTime = StrFunc.parseInt(req.getParameter("longTime"), 3);
		int maxTimes = StrFunc.parseInt(req.getParameter("maxTimes"), 10);
		String freeLoginUrls = SecurityFunc.checkXSSParam(req, "freeLoginUrls");
		SecretKeyEntity secretKeyEntity = secretKeyService.find(appId);
		if(secretKeyEntity == null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.appidnotexistnooper","第三方账号appId不存在，无法进行此操作。");
		}
		// The name is kept for the success log detail, which reads "[name(appId)]".
		final String appName = secretKeyEntity.getAppName();
		secretKeyEntity.setLongTime(longTime);
		secretKeyEntity.setMaxTimes(maxTimes);
		ResLockManager resLockManager = cluster.getResLockManager();
		resLockManager.lock(TOKEN_RESOURCEID, I18N.getString("com.mellavex.eacl.action.actiontoken.modifythirdsecretkeylock","修改秘钥信息上锁"), login.getId());
		try{
			// A null or empty URL list is stored as "" rather than null.
			secretKeyEntity.setFreeLoginUrls(StrFunc.isNull(freeLoginUrls) ? "" : freeLoginUrls);
			secretKeyEntity.setModifyDate(new Date());
			// Only the four named columns are written, so other fields on the loaded entity are
			// not saved by this call.
			secretKeyService.save(secretKeyEntity, new String[]{"longTime","maxTimes","freeLoginUrls","modifyDate"});
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.modifysuccess","修改第三方秘钥信息成功", I18N.getDefaultLocale(), null);
			String detail = I18N.getString("com.mellavex.eacl.action.actiontoken.modifysuccessdetail","修改第三方秘钥[{0}({1})]信息成功", I18N.getDefaultLocale(), new Object[]{appName,appId});
			logInfo(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_MODIFTHIRDSECRET, descMsg, detail, TOKEN_RESOURCEID, resourceId.getCaption(I18N.getDefaultLocale()));
		}catch(Exception e){
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.modifyfail","修改第三方秘钥信息失败", I18N.getDefaultLocale(), null);
			logError(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_MODIFTHIRDSECRET, descMsg, descMsg, TOKEN_RESOURCEID, resourceId.getCaption(I18N.getDefaultLocale()), e);
			ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.modifyfail","修改第三方秘钥信息失败", null);
		}finally{
			resLockManager.unlock(TOKEN_RESOURCEID, login.getId());
		}
	}
	
	/**
	 * Removes each record named in the comma-separated appIds. It logs one single-delete entry or
	 * one batch entry listing every removed record.
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public void deleteCheckItems(HttpServletRequest req){
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final ResourceId resourceId = ResourceUtil.getResource(TOKEN_RESOURCEID);
		boolean check = login.getPmChecker().check(resourceId, ResourceOper.MANAGE.getOperId());
		if(!check){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.noauth","权限不足，无法进行该操作！");
		}
		String appIds = SecurityFunc.checkXSSParam(req, "appIds");
		String resId = TOKEN_RESOURCEID, resCaption = resourceId.getCaption(I18N.getDefaultLocale());
		ResLockManager resLockManager = cluster.getResLockManager();
		// Splitting drops trailing empty strings, so an input of "," gives a zero-length array and
		// returns at once.
		String[] idArr = appIds.split(",");
		final int arrLen = idArr.length;
		if(arrLen == 0){
			return;
		}
		final List<SecretKeyEntity> appkeyEntityList = new ArrayList<>();
		try{
			for(int x=0;x<arrLen;x++){
				String appId = idArr[x];
				// Blank ids between commas are skipped, and unknown ids are skipped silently, so
				// the log names only records actually removed.
				if(StrFunc.isNull(appId)){
					continue;
				}
				SecretKeyEntity secretKeyEntity = secretKeyService.find(appId);
				if(secretKeyEntity != null){
					// The lock is taken and released for each removal, not once for the whole
					// batch. Removals done before a failure stay done, and the failure is logged
					// and rethrown.
					resLockManager.lock(resId, I18N.getString("com.mellavex.eacl.action.actiontoken.batchdeletelock","批量删除第三方秘钥上锁"), login.getId());
					try{
						secretKeyService.remove(appId);
						appkeyEntityList.add(secretKeyEntity);
					}finally{
						resLockManager.unlock(resId, login.getId());
					}
				}
			}
			// Nothing is logged when no listed id matched a record.
			final int size = appkeyEntityList.size();
			if(size == 0){
				return;
			}
			if(size == 1){
				SecretKeyEntity secretKeyEntity = appkeyEntityList.get(0);
				String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.deletesuccess","删除第三方秘钥成功",I18N.getDefaultLocale(),null);
				String detailMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.deletesuccessdetail","删除第三方秘钥[{0}({1})]成功",I18N.getDefaultLocale(),new Object[]{secretKeyEntity.getAppName(), secretKeyEntity.getId()});
				logInfo(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_DELTHIRDSECRET , descMsg, detailMsg, resId, resCaption);
			}else{
				// Builds the batch detail as "name(id),name(id)" with no comma after the last
				// entry. For two records: "a(x1),b(x2)".
				StringBuilder builder = new StringBuilder();
				final int len = appkeyEntityList.size();
				for(int y=0;y<len;y++){
					SecretKeyEntity secretKeyEntity = appkeyEntityList.get(y);
					String conStr = secretKeyEntity.getAppName() + "(" + secretKeyEntity.getId() + ")";
					if(y == len - 1){
						builder.append(conStr);
					}else{
						builder.append(conStr + ",");
					}
				}
				String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.batchdeletesuccess","批量删除第三方秘钥成功",I18N.getDefaultLocale(),null);
				String detailMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.batchdeletesuccessdetail","批量删除第三方秘钥成功,详情如下：{0}",I18N.getDefaultLocale(),new Object[]{builder.toString()});
				logInfo(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_BATCHDELTHIRDSECRET, descMsg, detailMsg, resId, resCaption);
			}
		}catch(Exception e){
			// The choice between single and batch failure text depends on the raw id count, not on
			// how many records were found. One id gives the single-delete message.
			if(arrLen == 1){
				String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.deletefail","删除第三方秘钥失败", I18N.getDefaultLocale(), null);
				logError(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_DELTHIRDSECRET, descMsg, descMsg, resId, resCaption, e);
				ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.deletefail","删除第三方秘钥失败", null);
			}else{
				String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.batchdeletefail","批量删除第三方秘钥失败", I18N.getDefaultLocale(), null);
				logError(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_BATCHDELTHIRDSECRET, descMsg, descMsg, resId, resCaption, e);
				ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.batchdeletefail","批量删除第三方秘钥失败", null);
			}
		}
	}
	
	/**
	 * Replaces a record's secret after the new value and its confirmation match and the typed old
	 * secret matches the stored one.
	 */
	@RequestMapping("/modifyPwd")
	@ResponseBody
	public void modifyPwd(HttpServletRequest req) throws Exception{
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final ResourceId resourceId = ResourceUtil.getResource(TOKEN_RESOURCEID);
		boolean check = login.getPmChecker().check(resourceId, ResourceOper.MANAGE.getOperId());
		if(!check){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.noauth","权限不足，无法进行该操作！");
		}
		final String appId = SecurityFunc.checkXSSParam(req, "appId");
		String orpw = SecurityFunc.checkXSSParam(req, "orpw");
		String newpw = SecurityFunc.checkXSSParam(req, "newpw");
		String newpwagain = SecurityFunc.checkXSSParam(req, "newpwagain");
		// This mismatch is checked before the record lookup, so a wrong confirmation is reported
		// even for an unknown appId.
		if (!StrFunc.compareStr(newpw, newpwagain)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.pwagain", "两次密码输入不一致！");
		}
		SecretKeyEntity secretKeyEntity = secretKeyService.find(appId);
		if(secretKeyEntity == null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.appidnotexistnooper","第三方账号appId不存在，无法进行此操作。");
		}
		final String appName = secretKeyEntity.getAppName();
		String appSecret = secretKeyEntity.getAppSecret();
		// The stored secret is encrypted, so the typed old secret is encrypted the same way and
		// compared as a string.
		final String oldpwd = StrFunc.encryptPassword(orpw);
		if(!StrFunc.compareStr(appSecret, oldpwd)){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actiontoken.pwderrormodifyfail","秘钥密码错误，修改秘钥失败。");
		}
		String resCaption = resourceId.getCaption(I18N.getDefaultLocale());
		ResLockManager resLockManager = cluster.getResLockManager();
		resLockManager.lock(TOKEN_RESOURCEID, I18N.getString("com.mellavex.eacl.action.actiontoken.modifypwdlock","修改第三方秘钥密码资源上锁"), login.getId());
		try{
			// Only the appSecret column is saved; modifyDate is not among the written fields.
			secretKeyEntity.setAppSecret(StrFunc.encryptPassword(newpw));
			secretKeyService.save(secretKeyEntity, new String[]{"appSecret"});
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.modifypwdsuccess","修改第三方秘钥密码成功", I18N.getDefaultLocale(), null);
			String detail = I18N.getString("com.mellavex.eacl.action.actiontoken.modifypwdsuccessdetail","修改第三方秘钥密码[{0}({1})]成功", I18N.getDefaultLocale(), new Object[]{appName,appId});
			logInfo(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_MODIFMWD, descMsg, detail, TOKEN_RESOURCEID, resCaption);
		}catch(Exception e){
			String descMsg = I18N.getString("com.mellavex.eacl.action.actiontoken.modifypwdfail","修改第三方秘钥密码失败", I18N.getDefaultLocale(), null);
			logError(start, ESecretKeyOperationRegistry.ESecretKeyOperation.OP_MODIFMWD, descMsg, descMsg, TOKEN_RESOURCEID, resCaption, e);
			ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actiontoken.modifypwdfail","修改第三方秘钥密码失败");
		}finally{
			resLockManager.unlock(TOKEN_RESOURCEID, login.getId());
		}
	}
	/**
	 * Writes one info-level entry built from the request start time, operation, messages and
	 * resource. end() closes the builder and add() stores the entry.
	 */
	protected void logInfo(long start,Operation  oper,String desc,String detail, String resourceId, String resourceName){
		Log log = logService.create();
		log.info()
		.start(start)
		.op(oper)
		.desc(desc)
		.detail(detail)
		.rid(resourceId)
		.rname(resourceName)
		.end();
		log.add();
	}
	/**
	 * Same as logInfo but at error level, with the exception attached to the entry.
	 */
	protected void logError(long start,Operation  oper,String desc,String detail, String resourceId, String resourceName,Exception e){
		Log log = logService.create();
		log.error()
		.start(start)
		.op(oper)
		.desc(desc)
		.detail(detail)
		.rid(resourceId)
		.rname(resourceName)
		.exception(e)
		.end();
		log.add();
	}
}
