/*
 * Imports roles, role relations and permissions into the site from tab-separated UTF-8 files,
 * picked from the given array by base name ("role", "rolerelation", "permission", case ignored).
 * doImportRole handles the three files in that order because each step looks up what the earlier
 * one stored: relations are kept only when both ends exist, and permissions only when their
 * resource and grantee exist. parseObject reads each file and takes its first row starting with
 * '#' as a header that maps column positions to entity property names. It hands every other row to
 * the parser chosen by the type constant.
 */
package com.mellavex.eacl.util;

import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.impl.PmServiceImpl;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.data.impl.DataReaderFromCSV;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 角色工具类
 */
public abstract class RoleUtil {
	private static final Logger SLF4J = LoggerFactory.getLogger(RoleUtil.class);

	/**
	 * Type codes passed to parseObject; parseBean uses them to pick the row parser.
	 */
	private static final int TYPE_ROLE = 1;

	private static final int TYPE_ROLERELATION = 2;
	private static final int TYPE_PERMISSION = 3;

	/**
	 * 将files中的角色、角色关联、权限数据导入站点
	 * 
	 * @param files
	 * @param req
	 * @return 返回导入角色的id列表
	 * @throws Exception
	 */
	public static List<String> doImportRole(File[] files, HttpServletRequest req) throws Exception {

		File file = getFile(files, "role");
		List<String> roleids = new ArrayList<String>();
		RoleService roleService = (RoleService) SpringContextHolder.getBean(RoleService.class);

		PowersSeparation powerSep = (PowersSeparation) SpringContextHolder.getBean(PowersSeparation.class);
		// Built-in roles are never removed or re-added by the import, but their ids are still
		// returned.
		Set<Role> sysRoles = powerSep.getRoles();//系统角色

		List<Role> roles = parseObject(file, roleService.getRoleEntity(), TYPE_ROLE);
		WebUtils.getLogin(req);
		PmServiceImpl pmService = (PmServiceImpl) SpringContextHolder.getBean(PmServiceImpl.class);
		if (roles != null) {
			for (int i = 0; i < roles.size(); i++) {
				Role role = (Role) roles.get(i);
				// An existing non-built-in role with the same id is removed first so the imported
				// one replaces it.
				Role r = roleService.find(role.getId());
				if (r != null && !sysRoles.contains(r)) {//已存在
					roleService.remove(role.getId());
				}

				try {
					boolean sys = sysRoles.contains(r);
					if (!sys) {//如果是系统内置不能导入
						roleService.add(role);
					}
					// The id is recorded only if add did not throw; removeRelation is then called
					// with the "--" root marker before relations are rebuilt below.
					roleids.add(role.getId());
					roleService.removeRelation("--", role.getId());
				} catch (Exception e) {
					SLF4J.error(e.getMessage(), e);
				}
			}
		}

		//导入角色关联关系
		file = getFile(files, "rolerelation");
		// Starts with every returned role id; ids that get a relation from the file are taken out,
		// and the rest are attached to the "--" root in the loop below.
		List<String> norelids = new ArrayList();
		norelids.addAll(roleids);
		List<RoleRelation> relations = parseObject(file, roleService.getRoleRelEntity(), TYPE_ROLERELATION);
		if (relations != null) {
			for (RoleRelation relation : relations) {
				// A relation is skipped when either end is neither "--" nor an existing role, e.g.
				// parent "--" with child "r1" is added only if role r1 is found.
				if (!("--".equals(relation.getParent())) && roleService.find(relation.getParent()) == null) {
					continue;
				} else if (!("--".equals(relation.getRoleId())) && roleService.find(relation.getRoleId()) == null) {
					continue;
				} else {
					try {
						roleService.addRoleRelation(new RoleRelation(relation.getParent(), relation.getRoleId()));
						// Only a relation that was added takes its child out of the list; after a
						// failed add the child is still attached to "--" later.
						norelids.remove(relation.getRoleId());
					} catch (Exception e) {
						SLF4J.error(I18N.getString(
								"com.mellavex.eacl.uitl.roleutil.relationfail",
								"添加角色关联关系失败"), e);
					}
				}
			}
		}

		for (String roleId : norelids) {//添加没有关联角色的数据
			try {
				roleService.addRoleRelation(new RoleRelation("--", roleId));
			} catch (Exception e) {
				SLF4J.error(I18N.getString(
						"com.mellavex.eacl.uitl.roleutil.relationfail",
						"添加角色关联关系失败"), e);
			}
		}

		//导入权限
		file = getFile(files, "permission");
		List<Permission> pms = parseObject(file, pmService.getEntityInfo(), TYPE_PERMISSION);
		// Accepted permissions are gathered here and saved in one savePm call after the loop, with
		// a new PmHost.
		PmCollection pmc = new PmCollection();
		if (pms != null) {
			for (Permission pm : pms) {

				String resid = pm.getResourceid();
				try {
					// Called only to check that the resource exists; if it throws, the row is
					// logged and skipped.
					ResourceUtil.getResource(resid, true);
				} catch (Exception e) {
					SLF4J.error(I18N.getString(
							"com.mellavex.eacl.uitl.roleutil.resnotexist",
							"权限资源id\"{0}\"不存在",
							new Object[] { resid }));
					continue;
				}
				// The grantee is looked up by authType: user, org or sub-org, or role; any other
				// type leaves auth null, so the row is logged as a missing grantee and skipped.
				Object auth = null;
				if (pm.getAuthType() == AuthType.USER.getType()) {
					UserService uService = ((UserOrgServiceFactory) SpringContextHolder.getBean(UserOrgServiceFactory.class)).getUserService();
					auth = uService.query(pm.getAuthid(), false);
				} else if (pm.getAuthType() == AuthType.ORG.getType()|| pm.getAuthType() == AuthType.SUBORG.getType()) {
					OrgService oService = ((UserOrgServiceFactory) SpringContextHolder.getBean(UserOrgServiceFactory.class)).getOrgService();
					auth = oService.query(null, pm.getAuthid(), false);
				} else if (pm.getAuthType() == AuthType.ROLE.getType()) {
					auth = roleService.find(pm.getAuthid());
				}
				if (auth == null) {
					SLF4J.error(I18N.getString(
							"com.mellavex.eacl.uitl.roleutil.authnotexist",
							"授权者\"{0}\"id\"{1}\"不存在",
							new Object[] { PmHost.getTypeDesc(pm.getAuthType()), pm.getAuthid() }));
					continue;
				}
				if (pm.isMatch()) {//匹配权限的不导入
					continue;
				}
				pmc.addPermission(pm);
			}
			// parseObject always returns a list, so savePm runs even when every row was skipped.
			pmService.savePm(new PmHost(), pmc.listAll());
		}
		return roleids;
	}

	/**
	 * 获取指定文件名的文件
	 * 
	 * @param files
	 * @param filename
	 * @return
	 */
	private static File getFile(File[] files, String filename) {
		// Compares filename, ignoring case, with each file's name after FileFunc.excludeFileExt;
		// the first match in array order wins, and the result is null when nothing matches.
		for (File file : files) {
			if (filename.equalsIgnoreCase(FileFunc.excludeFileExt(file.getName())))
				return file;
		}
		return null;
	}

	/**
	 * 解析成entity泛型的list
	 * 
	 * @param file
	 * @param entity
	 * @param type
	 * @return
	 * @throws Exception
	 */
	private static <T> List<T> parseObject(File file, EntityInfo<T> entity, int type) throws Exception {

		List<T> beans = new ArrayList<T>();
		// The stream and the reader are closed in nested finally blocks, so both are released even
		// when parsing throws.
		InputStream in = new FileInputStream(file);
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			try {
				DataReaderFromCSV dr = new DataReaderFromCSV(reader, '\t');
				Map<String, Integer> head = new HashMap<String, Integer>();
				while (dr.next()) {
					String[] lines = dr.getLineValues();
					// Only the first '#' row, with its '#' removed, becomes the header; later '#'
					// rows are skipped. Data rows before any header see an empty map, so every
					// getPropVal returns null for them.
					if (isComment(lines)) {
						if (head.isEmpty()) {
							lines[0] = (String) lines[0].substring(1);
							head = parseFileHead(lines, entity);
						}
						continue;
					}
					// Rows a parser rejects come back as null (e.g. an illegal role id) and are
					// dropped.
					T t = parseBean(lines, head, type);
					if (t != null)
						beans.add(t);
				}
			} finally {
				reader.close();
			}
		} finally {
			in.close();
		}

		return beans;
	}

	/**
	 * A row is a comment only if its first field is non-empty and begins with '#'; null or empty
	 * rows count as data.
	 */
	private static boolean isComment(String[] line) {
		if (line != null && line.length > 0 && (line[0] != null && line[0].length() > 0)) {
			return line[0].charAt(0) == '#';
		}
		return false;
	}

	private static Map<String, Integer> parseFileHead(String[] csvhead, EntityInfo entity) {

		Map<String, Integer> match = new HashMap<String, Integer>();
		for (int i = 0; i < csvhead.length; i++) {
			// Text from the first '(' on is cut off before lookup, so a header "name(Role name)"
			// maps as "name"; the array entry is changed in place.
			int i1 = csvhead[i].indexOf('(');
			if (i1 >= 0)
				csvhead[i] = csvhead[i].substring(0, i1);

			// Lookup ignores case, and the map is keyed by the property's own name, the key
			// getPropVal uses; unmatched columns are left out, and for duplicate columns the last
			// one wins.
			Property property = entity.getPropertyIgoreCase(csvhead[i]);
			if (property != null)
				match.put(property.getName(), Integer.valueOf(i));
		}
		return match;
	}

	/**
	 * An unknown type returns null, so no rows are collected.
	 */
	private static <T> T parseBean(String[] line, Map<String, Integer> head, int type) {
		if (type == TYPE_ROLE) {
			return (T) parseRole(line, head);
		} else if (type == TYPE_ROLERELATION) {
			return (T) parseRoleRelation(line, head);
		} else if (type == TYPE_PERMISSION) {
			return (T) parsePermission(line, head);
		}
		return null;
	}

	/**
	 * 解析角色
	 * 
	 * @param line
	 * @param properties
	 * @return
	 */
	private static Role parseRole(String line[], Map<String, Integer> properties) {

		Role role = new Role();
		String roleid = getPropVal("id", line, properties);
		try {
			// Role ids must be one or more letters, digits, underscores or dots; otherwise the row
			// is logged and dropped by returning null.
			SecurityFunc.checkParam(null, roleid, Pattern.compile("[\\d\\w_.]+"));
		} catch (IllegalArgumentException e) {
			SLF4J.error(I18N.getString(
					"com.mellavex.eacl.uitl.roleutil.rolecodeillegal",
					"角色代码输入不合法，只能由字母、数字、下划线、点构成！"), e);
			return null;
		}
		role.setId(roleid);
		role.setOwnerid(getPropVal("ownerid", line, properties));
		role.setName(getPropVal("name", line, properties));
		role.setDesc(getPropVal("desc", line, properties));
		role.setForbidden(StrFunc.parseBoolean(getPropVal("forbidden", line, properties), false));
		role.setMatchExp(getPropVal("matchExp", line, properties));
		return role;
	}

	/**
	 * 解析角色关联关系
	 * 
	 * @param line
	 * @param properties
	 * @return
	 */
	private static RoleRelation parseRoleRelation(String line[], Map<String, Integer> properties) {

		// Either end is null when its column is absent from the header.
		String parent = getPropVal("parent", line, properties);
		String child = getPropVal("roleId", line, properties);
		return new RoleRelation(parent, child);
	}

	/**
	 * 解析权限
	 * 
	 * @param line
	 * @param properties
	 * @return
	 */
	private static Permission parsePermission(String line[], Map<String, Integer> properties) {

		Permission pm = new Permission();
		// Each imported permission gets a new id here; no id column is read from the file.
		pm.markNewId();
		String resid = getPropVal("resourceid", line, properties);
		pm.setResourceid(resid);

		pm.setAuthid(getPropVal("authid", line, properties));
		// When the authType field is absent, the fallback passed here is the user type.
		pm.setAuthType(StrFunc.parseInt(getPropVal("authType", line, properties), AuthType.USER.getType()));

		pm.setOperation(getPropVal("operation", line, properties));
		pm.setOperarea(StrFunc.parseInt(getPropVal("operarea", line, properties), 0));
		pm.setOwnerUserid(getPropVal("ownerUserid", line, properties));
		pm.setPmCondition(getPropVal("pmCondition", line, properties));
		pm.setResourceType(StrFunc.parseInt(getPropVal("resourceType", line, properties), 0));
		pm.setMatch(StrFunc.parseBoolean(getPropVal("isMatch", line, properties), false));
		pm.setModuleType(getPropVal("moduleType", line, properties));
		return pm;
	}

	/**
	 * 获取属性值
	 * 
	 * @param prop
	 * @param line
	 * @param properties
	 * @return
	 */
	private static String getPropVal(String prop, String[] line, Map<String, Integer> properties) {
		Integer index = (Integer) properties.get(prop);
		if (index == null)
			return null;
		// Returns null when the property has no header column or the row is too short, e.g. index
		// 5 on a row of 3 fields.
		if (index.intValue() > -1 && index.intValue() < line.length)
			return line[index.intValue()];
		else
			return null;
	}

}
