/*
 * Service contract for permission requests: paged listing and counting by applicant or by auditor,
 * with the auditor's list optionally narrowed by a search string, plus granting the requested
 * access once a request is approved.
 */
package com.mellavex.eacl.applyandaudit;

import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.service.Service;

import java.util.List;

public interface PermissionApplyAndAuditService extends Service<PermissionApplyAndAuditEntity> {

	//列举申请列表
	public List<PermissionApplyAndAuditEntity> listApply(PageRequest req, String applyUser);

	//列举审批列表
	public List<PermissionApplyAndAuditEntity> listAudit(PageRequest req, String auditUser, String search);

	//申请总数
	public long countApply(String applyUser);

	//审批总数
	public long countAudit(String auditUser);

	//对应审核已同意的申请，对申请资源进行授权
	public void authorizate(ResourceId applyResource, String applyUser,String auditUser,String operType) throws Exception;
}
