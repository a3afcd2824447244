/*
 * Implements the apply-and-audit service on top of the repository and grants approved access
 * through the permission service. Listing and counting build parameterised expression conditions
 * on applyUser or auditUser. authorizate first checks the applicant's existing rights and adds a
 * user permission on the resource only if the check fails. It then walks up the parent chain,
 * granting view on each level so the containing folders can be displayed.
 */
package com.mellavex.eacl.applyandaudit;

import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.service.AbstractService;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionApplyAndAuditServiceImpl extends AbstractService<PermissionApplyAndAuditEntity> implements PermissionApplyAndAuditService {
	@Autowired
	private PermissionApplyAndAuditRepository repository;
	@Autowired
	private PmFactory pmfactory;
	@Autowired
	PmService pmService;

	@Override
	public List<PermissionApplyAndAuditEntity> listApply(PageRequest req, String applyUser) {
		String condition = "applyUser = ?";
		// Paging comes from req, and the applicant is bound as the only parameter.
		return repository.findAll(req, new Expression(condition), new Object[] { applyUser }).list();
	}

	@Override
	public List<PermissionApplyAndAuditEntity> listAudit(PageRequest req, String auditUser, String searchStr) {
		List<String> params = new ArrayList<>();
		StringBuilder condition = new StringBuilder("auditUser = ?");
		params.add(auditUser);
		// When searchStr passes the isNull check, for example "abc", the condition gains two
		// case-insensitive contains tests, both bound to "%ABC%". They are added after auditUser,
		// so params stays in placeholder order.
		if (!StrFunc.isNull(searchStr)) {
			searchStr = searchStr.toUpperCase();
			condition.append(" and (upper(entityName) like ? or upper(entityCaption) like ?)");
			params.add("%" + searchStr + "%");
			params.add("%" + searchStr + "%");
		}
		return repository.findAll(req, new Expression(condition.toString()), params.toArray()).list();
	}

	@Override
	public long countApply(String applyUser) {
		return repository.count(new Expression("applyUser = ?"), new Object[] { applyUser });
	}

	@Override
	public long countAudit(String auditUser) {
		return repository.count(new Expression("auditUser = ?"), new Object[] { auditUser });
	}

	@Override
	public void authorizate(ResourceId resource, String applyUser, String auditUser,String operType) throws Exception {
		String resid = resource.getId();
		PmChecker checker = pmfactory.createPmChecker(applyUser);
		Collection<ResourceId> parents = ResourceUtil.listParentResource(resource);
		//判断下此用户是否之前已被授权
		if (checker.check(resource, parents, operType)) {
			// Returning here also ends the climb, so ancestors are not revisited once a level
			// already grants the operation.
			return;
		}
		// 创建资源访问授权
		Permission permission = new Permission();
		permission.markNewId();
		permission.setAuthid(applyUser);
		permission.setAuthType(AuthType.USER.getType());
		permission.setResourceid(resid);
		permission.setResourceType(resource.getType());
		permission.setOperation(operType);
		permission.setOperarea(OperAreaType.AREA_SELF.getType());
		permission.setMatch(false);
		permission.setModuleType(ResourceUtil.getMoudleType(resid));
		permission.setOwnerUserid(auditUser);//审批授权的所有者
		Collection<Permission> pmcoll = new ArrayList<>();
		pmcoll.add(permission);
		pmService.addPm(null, pmcoll);
		ResourceId parentResource = resource.getParentNode();
		if (null == parentResource) {
			return;//已经到顶了
		}
		// Parents get only VIEW, whatever operType was asked for. The recursion stops at a node
		// with no parent or at a level the applicant can already view.
		authorizate(parentResource, applyUser, auditUser, ResourceOper.VIEW.getOperId());//展现父节点，以便页面可展示改文件夹
	}

}
