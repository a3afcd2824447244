/*
 * Handles HTTP requests that grant or revoke permissions on one resource for a list of grantees,
 * under /api/eacl/permission. Both handlers first require AUTH on the user/org resource, unless a
 * free-login request also sends noauth=true. They then split the comma-separated operations,
 * operareas and authids and build one Permission per grantee and operation. Operations with no
 * ExtendPmService go to PmService in cover calls; the rest are bucketed by operation and handed to
 * saveExtendPms or delExtendPms. getHostPms groups those buckets by grantee. All writes run while
 * a cluster lock on the user/org resource is held, and a finally block releases it.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/eacl/permission")
public class ActionApiPermission {

	/**
	 * Operation checked on the user/org resource to decide whether the caller may grant or revoke
	 * permissions at all.
	 */
	public static final String AUTH = "auth";

	@Autowired
	private PmService pmService;

	@Autowired
	private Cluster cluster;

	@Autowired
	private ExtendPmManager extendPmManager;

	@RequestMapping(params = "action=save")
	@ResponseBody
	public void savePms(HttpServletRequest req) {
		Login login = WebUtils.getLogin();
		PmChecker pmChecker = login.getPmChecker();
		String resUserorg = "EACL$16$userorg";
		// noauth is true only when both the request attribute isFreelogin and the parameter noauth
		// parse as true. When it is set, the gate below and every per-operation check are skipped.
		boolean noauth = StrFunc.parseBoolean(req.getAttribute("isFreelogin"), false) && StrFunc.parseBoolean(req.getParameter("noauth"), false);
		if (!noauth) {
			boolean check = pmChecker.check(resUserorg, AUTH);
			if (!check) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.noauthopererror", "您没有用户权限的授权权限，无法使用该操作，操作失败。");
			}
		}
		String resourceid = req.getParameter("resourceid");
		// 资源id判断
		resourceid = SecurityFunc.checkResID(resourceid);
		// The resolved ResourceId supplies the module id and resource type that are later stamped
		// on every plain permission built for this resource.
		ResourceId resourceId = ResourceUtil.getResource(resourceid, true);
		String operations = SecurityFunc.checkXSSParam(req, "operations");
		if (StrFunc.isNull(operations)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.operationsisnull", "operations参数不能为空，操作失败。");
		}
		String authids = SecurityFunc.checkXSSParam(req, "authids");
		if (StrFunc.isNull(authids)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.authidsisnull", "authids参数不能为空，操作失败。");
		}
		// Each grantee receives every listed operation, so "u1,u2" with "read,edit" yields four
		// permissions.
		String[] auids = authids.split(",");
		String operareas = SecurityFunc.checkXSSParam(req, "operareas");
		if (StrFunc.isNull(operareas)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.operareasisnull", "operareas参数不能为空，操作失败。");
		}
		String[] opers = operations.split(",");
		// This first pass rejects the request before anything is read from extpms or locked.
		// Operations that have an extension service are not checked here, and admins and noauth
		// requests pass every check.
		for (String oper : opers) {
			ExtendPmService exService = extendPmManager.getExpOperPermissionByOper(oper);
			if (exService == null) {
				boolean check = pmChecker.check(resourceid, oper);
				if (!login.isAdmin() && !noauth && !check) {
					ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.nooperauth", "您没有operations参数中的【{0}】操作的权限，无法进行该操作！", new Object[] { oper });
				}
			}
		}
		String[] areas = operareas.split(",");
		// operareas is positional: areas[x] is the area of opers[x], e.g. operations "read,edit"
		// with operareas "1,0". Equal lengths keep areas[x] in range in the loop below.
		if (opers.length != areas.length) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.operationsoperareasissame", "operations和operareas参数长度不一致，操作失败。");
		}

		// authType falls back to 0 and deny to false when the parameter is missing or unparsable.
		int authType = StrFunc.parseInt(req.getParameter("authType"), 0);
		boolean deny = StrFunc.parseBoolean(req.getParameter("deny"), false);
		String pmProperty = SecurityFunc.checkXSSParam(req, "pmProperty");
		List<Permission> list = new ArrayList<Permission>();
		try {
			// 处理扩展权限参数
			String extpms = SecurityFunc.checkXSSParam(req, "extpms");
			if (!StrFunc.isNull(extpms)) {
				// extpms is a JSON array of Permission objects, each naming its own resource and
				// operation. Each one is checked against its own resource, given that resource's
				// module and type, and cloned once per grantee: two entries and three authids give
				// six list items.
				List<Permission> extPermissions = JsonUtils.readArray(extpms, Permission.class);
				for (Permission permission : extPermissions) {
					String operation = permission.getOperation();
					String resid = permission.getResourceid();
					ResourceId resource = ResourceUtil.getResource(resid, true);
					String moduleId = resource.getModuleId();
					int resType = resource.getType();
					permission.setModuleType(moduleId);
					permission.setResourceType(resType);

					boolean check = pmChecker.check(resid, operation);
					if (!login.isAdmin() && !noauth && !check) {
						ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.extpmsnooperauth", "您没有extpms参数中：【{0}】资源的【{1}】操作权限，无法进行该操作！", new Object[] { resid, operation });
					}
					for (String auid : auids) {
						Permission clone = permission.clone();
						clone.setAuthid(auid);
						list.add(clone);
					}
				}
			}

			// Map from operation name to the extension permissions still to save; it is filled in
			// the loop below and consumed by saveExtendPms.
			Map<String, Collection<Permission>> operPermissionMap = extendPmManager.getOperPermissionMap();
			ResLockManager resLockManager = cluster.getResLockManager();
			// The lock is keyed on the user/org resource with the login id as owner, and the
			// finally block unlocks with the same key and owner even when saving throws.
			resLockManager.lock(resUserorg, I18N.getString("com.mellavex.eacl.actionapipermission.savepmbyreslock", "保存权限资源操作上锁"), login.getId());

			try {
				String moduleType = resourceId.getModuleId();
				int resType = resourceId.getType();
				for (String authid : auids) {
					int len = opers.length;
					for (int x = 0; x < len; x++) {
						String oper = opers[x];
						// The fifth argument receives the caller's id here, while delete passes
						// null in the same position.
						Permission pm = new Permission(resourceid, oper, authid, authType, login.getId());
						pm.setDeny(deny);
						pm.setOperarea(StrFunc.parseInt(areas[x], 0));
						pm.setModuleType(moduleType);
						pm.setResourceType(resType);
						pm.setPmProperty(pmProperty);

						// Operations with an extension service skip PmService and are collected
						// per operation for saveExtendPms; the rest are checked again and queued
						// for addCoverPms.
						ExtendPmService exService = extendPmManager.getExpOperPermissionByOper(oper);
						if (exService == null) {
							boolean check = pmChecker.check(resourceid, oper);
							if (!login.isAdmin() && !noauth && !check) {
								ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.nooperauth", "您没有operations参数中的【{0}】操作的权限，无法进行该操作！", new Object[] { oper });
							}
							list.add(pm);
						} else {
							Collection<Permission> exPms = operPermissionMap.get(oper);
							// The bucket for an operation is created on its first use.
							if (exPms == null) {
								exPms = new ArrayList<Permission>();
								operPermissionMap.put(oper, exPms);
							}
							exPms.add(pm);
						}
					}
				}
				if (!list.isEmpty()) {
					int size = list.size();
					if (size > 200) {
						List<Permission> batch = new ArrayList<Permission>();
						for (int count = 0; count < size; count++) {
							Permission pm = list.get(count);
							batch.add(pm);
							if (((count + 1) % 200) == 0) {
								pmService.addCoverPms(batch);
								batch = new ArrayList<Permission>();
							}
						}
						if (batch.size() > 0) {
							pmService.addCoverPms(batch);
							batch = new ArrayList<Permission>();
						}
					} else {
						pmService.addCoverPms(list);
					}
				}
				// Extension permissions are written after the plain ones, still under the same
				// lock.
				saveExtendPms(operPermissionMap);
			} finally {
				resLockManager.unlock("EACL$16$userorg", login.getId());
			}
		} catch (Exception e) {
			// Any exception inside the try, including the per-operation permission errors, is
			// passed to rethrowRuntimeException with the batch-add message; the gate and parameter
			// errors above are thrown before it.
			ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.actionapipermission.batchaddpmserror", "批量新增权限出现异常，原因如下：");
		}
	}

	/**
	 * For each operation, new permissions are grouped by grantee, existing ones for those grantees
	 * are loaded from that operation's service, and one list per grantee is saved. formfieldpm
	 * merges new and existing with field-level dedup, datarange merges via a set, and every other
	 * operation saves only the new entries.
	 */
	private void saveExtendPms(Map<String, Collection<Permission>> operPermissionMap) {
		Set<String> keySet = operPermissionMap.keySet();
		for (String op : keySet) {
			Set<PmHost> pmHosts = new HashSet<PmHost>();
			Collection<Permission> extendPms = operPermissionMap.get(op);
			// Operations whose bucket is empty are skipped without calling their service.
			if (extendPms.isEmpty()) {
				continue;
			}
			// pmHosts is filled as a side effect, so only grantees that have new permissions are
			// loaded and processed.
			Map<String, List<Permission>> newhostPms = getHostPms(extendPms, pmHosts);
			ExtendPmService extendPmService = extendPmManager.getExpOperPermissionByOper(op);
			Collection<? extends Permission> listPms = extendPmService.listPms(pmHosts);
			// null keeps stored permissions from adding grantees to pmHosts.
			Map<String, List<Permission>> existhostPms = getHostPms(listPms, null);
			for (PmHost host : pmHosts) {
				if (StrFunc.compareStr(op, "formfieldpm")) {
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					// Same key format as getHostPms: authType 1 and authid "u1" give "1.u1".
					String key = authType + "." + authid;
					List<Permission> newPmList = newhostPms.get(key);
					if (existhostPms.containsKey(key)) {
						List<Permission> existPmList = existhostPms.get(key);
						// New entries come first and existing ones are appended to the same list,
						// so under first-wins dedup a new entry replaces a stored one for the same
						// widget field.
						newPmList.addAll(existPmList);
					}
					List<String> existKey = new ArrayList<String>();
					List<Permission> resultPms = new ArrayList<Permission>();
					// Entries with empty pmProperty are dropped. An array such as
					// [{"wid":"w1","name":"a"},{"wid":"w1","name":"b"}] becomes two clones with
					// one object each, and a single object is kept as is. Both are deduped on
					// "wid.name", and JSON of any other shape is dropped.
					for (Permission pm : newPmList) {
						String pmProperty = pm.getPmProperty();
						if (StrFunc.isNull(pmProperty)) {
							continue;
						}
						JsonNode jsonNode = JsonUtils.readObj(pmProperty).getNode();
						if (jsonNode instanceof ArrayNode) {
							Iterator<JsonNode> elements = jsonNode.elements();
							while (elements.hasNext()) {
								JsonNode node = elements.next();
								String wid = node.get("wid").asText();
								String field = node.get("name").asText();
								String widKey = wid + "." + field;
								if (!existKey.contains(widKey)) {
									Permission clone = pm.clone();
									clone.setPmProperty(node.toString());
									existKey.add(widKey);
									resultPms.add(clone);
								}
							}
						} else if (jsonNode instanceof ObjectNode) {
							String wid = jsonNode.get("wid").asText();
							String field = jsonNode.get("name").asText();
							String widKey = wid + "." + field;
							if (!existKey.contains(widKey)) {
								existKey.add(widKey);
								resultPms.add(pm);
							}
						}
					}
					extendPmService.saveExpPermission(resultPms, host);
				} else if (StrFunc.compareStr(op, "formdatapm")) {
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					String key = authType + "." + authid;
					List<Permission> newPmList = newhostPms.get(key);
					// formdatapm saves only the new entries for the grantee; stored ones are not
					// merged in.
					extendPmService.saveExpPermission(newPmList, host);
				} else if (StrFunc.compareStr(op, "datarange")) {
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					String key = authType + "." + authid;
					// A HashSet removes duplicates only as far as the equality of Permission and
					// DataLevelPmEntity decides.
					Set<Permission> resultPms = new HashSet<Permission>();
					List<Permission> newPmList = newhostPms.get(key);
					for (Permission pm : newPmList) {
						String pmProperty = pm.getPmProperty();
						JsonNode jsonNode = JsonUtils.readObj(pmProperty).getNode();
						// Each element of an array pmProperty becomes its own DataLevelPmEntity
						// holding that element's JSON text; any other value is wrapped once with
						// the property unchanged.
						if (jsonNode instanceof ArrayNode) {
							Iterator<JsonNode> elements = jsonNode.elements();
							while (elements.hasNext()) {
								JsonNode node = elements.next();
								DataLevelPmEntity entity = new DataLevelPmEntity(pm);
								entity.setPmProperty(node.toString());
								resultPms.add(entity);
							}
						} else {
							DataLevelPmEntity entity = new DataLevelPmEntity(pm);
							entity.setPmProperty(pm.getPmProperty());
							resultPms.add(entity);
						}
					}

					// Stored permissions for the grantee are added after the new ones, so the
					// saved set is the union.
					if (existhostPms.containsKey(key)) {
						List<Permission> existPmList = existhostPms.get(key);
						resultPms.addAll(existPmList);
					}
					extendPmService.saveExpPermission(resultPms, host);
				} else {
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					String key = authType + "." + authid;
					// Any other extension operation saves only the new entries for the grantee.
					List<Permission> newPmList = newhostPms.get(key);
					extendPmService.saveExpPermission(newPmList, host);
				}
			}
		}

	}

	/**
	 * Groups permissions under "authType.authid" keys, keeping input order within each list. When
	 * pmHosts is not null, a PmHost is added for each permission, and the set keeps one per
	 * grantee only as far as PmHost equality allows.
	 */
	private Map<String, List<Permission>> getHostPms(Collection<? extends Permission> pms, Set<PmHost> pmHosts) {
		Map<String, List<Permission>> hostPmMap = new HashMap<String, List<Permission>>();
		for (Permission pm : pms) {
			String authid = pm.getAuthid();
			int authType = pm.getAuthType();
			PmHost pmHost = PmHost.createPmHost(authid, authType);
			if (pmHosts != null) {
				pmHosts.add(pmHost);
			}
			String key = authType + "." + authid;
			if (!hostPmMap.containsKey(key)) {
				List<Permission> list = new ArrayList<Permission>();
				list.add(pm);
				hostPmMap.put(key, list);
			} else {
				List<Permission> list = hostPmMap.get(key);
				list.add(pm);
			}
		}
		return hostPmMap;
	}

	@RequestMapping(params = "action=delete")
	@ResponseBody
	public void delPms(HttpServletRequest req) {
		Login login = WebUtils.getLogin();
		PmChecker pmChecker = login.getPmChecker();
		String resUserorg = "EACL$16$userorg";
		// Same free-login bypass and AUTH gate on the user/org resource as in savePms.
		boolean noauth = StrFunc.parseBoolean(req.getAttribute("isFreelogin"), false) && StrFunc.parseBoolean(req.getParameter("noauth"), false);
		if (!noauth) {
			boolean check = pmChecker.check(resUserorg, AUTH);
			if (!check) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.noauthopererror", "您没有用户权限的授权权限，无法使用该操作，操作失败。");
			}
		}

		String resourceid = req.getParameter("resourceid");
		resourceid = SecurityFunc.checkResID(resourceid);
		String operations = SecurityFunc.checkXSSParam(req, "operations");
		if (StrFunc.isNull(operations)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.operationsisnull", "operations参数不能为空，操作失败。");
		}
		String[] opers = operations.split(",");
		String authids = SecurityFunc.checkXSSParam(req, "authids");
		if (StrFunc.isNull(authids)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.authidsisnull", "authids参数不能为空，操作失败。");
		}
		String[] auids = authids.split(",");
		String operareas = SecurityFunc.checkXSSParam(req, "operareas");
		// operareas is split and paired with operations by position, as in savePms.
		String[] areas = operareas.split(",");
		if (opers.length != areas.length) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.actionapipermission.operationsoperareasissame", "operations和operareas参数长度不一致，操作失败。");
		}

		int authType = StrFunc.parseInt(req.getParameter("authType"), 0);
		String pmProperty = SecurityFunc.checkXSSParam(req, "pmProperty");
		List<Permission> list = new ArrayList<Permission>();
		try {
			// 处理扩展权限参数
			String extpms = SecurityFunc.checkXSSParam(req, "extpms");
			if (!StrFunc.isNull(extpms)) {
				List<Permission> extPermissions = JsonUtils.readArray(extpms, Permission.class);
				for (Permission permission : extPermissions) {
					// extpms entries are cloned once per grantee and removed together with the
					// plain permissions, without per-entry checks.
					for (String auid : auids) {
						Permission clone = permission.clone();
						clone.setAuthid(auid);
						list.add(clone);
					}
				}
			}

			Map<String, Collection<Permission>> operPermissionMap = extendPmManager.getOperPermissionMap();
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock(resUserorg, I18N.getString("com.mellavex.eacl.actionapipermission.deletepmbyreslock", "删除权限资源操作上锁"), login.getId());
			try {
				for (String authid : auids) {
					int len = opers.length;
					for (int x = 0; x < len; x++) {
						String oper = opers[x];
						// Unlike savePms, no per-operation check of the caller's rights is made
						// here; only the gate at the top applies.
						Permission pm = new Permission(resourceid, oper, authid, authType, null);
						pm.setOperarea(StrFunc.parseInt(areas[x], 0));
						pm.setPmProperty(pmProperty);
						ExtendPmService exService = extendPmManager.getExpOperPermissionByOper(oper);
						if (exService == null) {
							list.add(pm);
						} else {
							Collection<Permission> exPms = operPermissionMap.get(oper);
							if (exPms == null) {
								exPms = new ArrayList<Permission>();
								operPermissionMap.put(oper, exPms);
							}
							exPms.add(pm);
						}
					}
				}
				// Plain permissions are removed in a single call, with no 200-item batching.
				if (!list.isEmpty()) {
					pmService.removeCoverPms(list);
				}
				// Extension permissions are handled after the plain removal, still under the lock.
				delExtendPms(operPermissionMap);
			} finally {
				resLockManager.unlock("EACL$16$userorg", login.getId());
			}
		} catch (Exception e) {
			// Any failure inside the try is passed on with the batch-delete message; the lock has
			// already been released by the finally block.
			ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.actionapipermission.batchdeletepmserror", "批量删除权限出现异常，原因如下：");
		}
	}

	/**
	 * For each operation, the requested deletions are grouped by grantee and the stored
	 * permissions for those grantees are loaded. For formfieldpm and datarange the survivors are
	 * saved, or the grantee's data is deleted when none remain; formdatapm and other operations
	 * save an empty list for each grantee.
	 */
	private void delExtendPms(Map<String, Collection<Permission>> operPermissionMap) {
		Set<String> keySet = operPermissionMap.keySet();
		for (String op : keySet) {
			Set<PmHost> pmHosts = new HashSet<PmHost>();
			Collection<Permission> extendPms = operPermissionMap.get(op);
			if (extendPms.isEmpty()) {
				continue;
			}
			Map<String, List<Permission>> delhostPms = getHostPms(extendPms, pmHosts);
			// 如果已存在扩展操作的权限数据，删除扩展权限数据，如果扩展数据没有，代表不用进行删除操作。
			ExtendPmService extendPmService = extendPmManager.getExpOperPermissionByOper(op);
			Collection<? extends Permission> listPms = extendPmService.listPms(pmHosts);
			Map<String, List<Permission>> existhostPms = getHostPms(listPms, null);
			for (PmHost host : pmHosts) {
				if (StrFunc.compareStr(op, "formfieldpm")) {
					List<Permission> resultPms = new ArrayList<Permission>();
					Set<String> delKeys = new HashSet<String>();
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					String key = authType + "." + authid;
					// Grantees with no stored permissions for this operation have nothing to
					// delete and are skipped.
					if (!existhostPms.containsKey(key)) {
						continue;
					}
					List<Permission> existList = existhostPms.get(key);
					List<Permission> delPmList = delhostPms.get(key);
					// Deletion keys are "wid.name.resourceid": {"wid":"w1","name":"a"} on resource
					// R gives "w1.a.R", and arrays give one key per element. An empty pmProperty
					// ends the loop, so later requests for this grantee add no keys.
					for (Permission pm : delPmList) {
						String resourceid = pm.getResourceid();
						String pmProperty = pm.getPmProperty();
						if (StrFunc.isNull(pmProperty)) {
							break;
						}
						JsonNode jsonNode = JsonUtils.readObj(pmProperty).getNode();
						if (jsonNode instanceof ArrayNode) {
							Iterator<JsonNode> elements = jsonNode.elements();
							while (elements.hasNext()) {
								JsonNode node = elements.next();
								String wid = node.get("wid").asText();
								String field = node.get("name").asText();
								String widKey = wid + "." + field + "." + resourceid;
								delKeys.add(widKey);
							}
						} else if (jsonNode instanceof ObjectNode) {
							String wid = jsonNode.get("wid").asText();
							String field = jsonNode.get("name").asText();
							String widKey = wid + "." + field + "." + resourceid;
							delKeys.add(widKey);
						}
					}

					// Stored entries are read as a single object with wid and name. Entries with
					// empty pmProperty are left out of the result, and any other entry survives
					// unless its key was requested.
					for (Permission pm : existList) {
						String pmProperty = pm.getPmProperty();
						String rid = pm.getResourceid();
						if (StrFunc.isNull(pmProperty)) {
							continue;
						}
						JsonNode jsonNode = JsonUtils.readObj(pmProperty).getNode();
						String wid = jsonNode.get("wid").asText();
						String field = jsonNode.get("name").asText();
						String widKey = wid + "." + field + "." + rid;
						if (!delKeys.contains(widKey)) {
							resultPms.add(pm);
						}
					}
					// When nothing survives, deleteExtPermission(authType, authid) clears the
					// grantee's stored data instead of saving an empty list.
					if (resultPms.size() == 0) {
						// 如果删除后的权限集合为空，则删除权限，相当于清空权限。
						extendPmService.deleteExtPermission(authType, authid);
					} else {
						extendPmService.saveExpPermission(resultPms, host);
					}
				} else if (StrFunc.compareStr(op, "formdatapm")) {
					// formdatapm saves an empty list for each grantee, whichever entries were
					// requested.
					extendPmService.saveExpPermission(new ArrayList<Permission>(), host);
				} else if (StrFunc.compareStr(op, "datarange")) {
					String authid = host.getAuthid();
					int authType = host.getAuthType();
					String key = authType + "." + authid;
					if (!existhostPms.containsKey(key)) {
						continue;
					}
					List<Permission> existPmList = existhostPms.get(key);
					Set<Permission> resultPms = new HashSet<Permission>();
					List<Permission> delPmList = delhostPms.get(key);
					// datarange matches on the resource id plus the exact JSON text. Array
					// elements use each node's toString and other values the raw pmProperty, so a
					// stored entry is removed only when its text is identical.
					Set<String> delList = new HashSet<String>();
					for (Permission pm : delPmList) {
						String pmProperty = pm.getPmProperty();
						if (StrFunc.isNull(pmProperty)) {
							break;
						}
						JsonNode jsonNode = JsonUtils.readObj(pmProperty).getNode();
						if (jsonNode instanceof ArrayNode) {
							Iterator<JsonNode> elements = jsonNode.elements();
							while (elements.hasNext()) {
								JsonNode node = elements.next();
								delList.add(pm.getResourceid() + "." + node.toString());
							}
						} else {
							delList.add(pm.getResourceid() + "." + pmProperty);
						}
					}
					for (Permission pm : existPmList) {
						boolean contains = delList.contains(pm.getResourceid() + "." + pm.getPmProperty());
						if (!contains) {
							resultPms.add(pm);
						}
					}
					// When nothing survives, the grantee's stored data is deleted; otherwise the
					// survivors are saved.
					if (resultPms.size() == 0) {
						// 如果删除后的权限集合为空，则删除权限，相当于清空权限。
						extendPmService.deleteExtPermission(authType, authid);
					} else {
						extendPmService.saveExpPermission(resultPms, host);
					}
				} else {
					// Any other extension operation is cleared for the grantee by saving an empty
					// list.
					extendPmService.saveExpPermission(new ArrayList<Permission>(), host);
				}
			}
		}
	}
}
