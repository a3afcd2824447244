/*
 * Handles permission requests under /eacl/applyandaudit: a user asks for an operation on a
 * resource, the resource owner approves or rejects it, and either party can list or delete the
 * records as JSON. Each request is stored as a PermissionApplyAndAuditEntity with state 0 while
 * pending, and auditing sets it to 1 or -1. On approval, the audit step calls service.authorizate.
 * EDSU subject-field resources (type 11) are handled in two places. When applying, the request
 * stores oper "fieldpm" and is audited by the parent subject's owner. When approving, VIEW is
 * granted on the parent instead. The listing endpoints report state 2 for any record whose
 * resource no longer resolves.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.applyandaudit.PermissionApplyAndAuditEntity;
import com.mellavex.eacl.applyandaudit.PermissionApplyAndAuditService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.Sort;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.security.SecurityFunc;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 权限的申请和审批 controller
 */
@Controller
@RequestMapping("/eacl/applyandaudit")
public class ActionApplyAndAuditPermisson {

    /**
     * Every handler uses this service for lookup, persistence, counting and granting.
     */
    @Autowired
    private PermissionApplyAndAuditService service;
   
    private static final String EDSU_MODULE = "EDSU";
    /**
     * A resource counts as a subject field only when its module id is EDSU_MODULE and its type
     * equals this value; both checks appear in apply and audit.
     */
    private static final int SUBJECT_FIELD_TYPE = 11;
    private static final String FIELDPM = "fieldpm";

    @RequestMapping
    private String toMain(HttpServletRequest req) {
        // The admin flag reaches the view as the string "true" or "false", not as a boolean
        // attribute.
        req.setAttribute("isAdmin", String.valueOf(WebUtils.getLogin(req).isAdmin()));
        return "/eacl/applyandaudit/main";
    }
    
    /**
     * The page handlers only choose a view name; the request is not read.
     */
    @RequestMapping(params = { "action=toApply" })
    private String toApplyPage(HttpServletRequest req) {
        return "/eacl/applyandaudit/myapply";
    }
    @RequestMapping(params = { "action=toAudit" })
    private String toAuditPage(HttpServletRequest req) {
        return "/eacl/applyandaudit/myaudit";
    }

    /**
     * 申请权限
     */
    @RequestMapping(params = { "action=apply" })
    @ResponseBody
    private void applyForPermission(HttpServletRequest req) {
        // The raw resid parameter is stored on the entity as given, even when the request is
        // redirected to a subject's owner.
        String resid = req.getParameter("resid");
        ResourceId resource = ResourceUtil.getResource(resid);
        String loginId = WebUtils.getLogin(req).getId();
        String resOper = req.getParameter("oper");
        String owner = resource.getOwner();
        // For a subject field the record keeps the field's resid, but the oper becomes "fieldpm"
        // and the auditor becomes the subject's owner.
        if(StrFunc.compareStr(EDSU_MODULE,resource.getModuleId()) && SUBJECT_FIELD_TYPE == resource.getType()) {//授权专题字段时用 fieldpm 替换原有的 oper参数
            resOper = FIELDPM;
            owner = resource.getParentNode().getOwner();//取专题本身的 owner
        }
        
        //判断用户是否已经申请过了
        long count = service.findAll(null, new Expression("resid = ? and applyUser = ? and resOper = ? and state = ?"), new Object[]{resid, loginId, resOper, 0}).getTotalCount();
        if(count > 0L) {
            // The exception stops the handler before any entity is built or added.
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapplyandauditpermisson.haveapply", "您已经申请过该资源的权限,请勿重复申请!");
        }
        String entityName = req.getParameter("name");
        String entityCaption = req.getParameter("caption");
        String resPath = req.getParameter("path");
        
        // The name, caption and path come straight from request parameters and are used only for
        // display in the listings.
        PermissionApplyAndAuditEntity entity = new PermissionApplyAndAuditEntity();
        entity.setApplyUser(loginId);
        entity.setAuditUser(owner);
        entity.setEntityCaption(entityCaption);
        entity.setEntityName(entityName);
        entity.setResid(resid);
        entity.setResOper(resOper);
        entity.setResPath(resPath);
        entity.setState(0);
        service.add(entity);
    }

    /**
     * 审批申请
     */
    @RequestMapping(params = { "action=audit" })
    @ResponseBody
    private void auditPermission(HttpServletRequest req) throws Exception {
        // ids is a comma-separated list of record ids, for example "a1,b2".
        String ids = req.getParameter("ids");
        if(StrFunc.isNull(ids)) {
            ExceptionHandler.throwBusinessException("com.mellavex.eacl.action.actionapplyandauditpermisson.nodatas", "请先选择通过/不通过的数据项!", new Object[0]);
        }
        // A missing or unparsable isGrant parameter falls back to false, so the selected records
        // are rejected with state -1.
        boolean isgrant = StrFunc.parseBoolean(req.getParameter("isGrant"), false);
        int state = isgrant ? 1 : -1;
        String[] idArr = ids.split(",");
        String loginId = WebUtils.getLogin(req).getId();
        PermissionApplyAndAuditEntity entity = null;
        // Each id is handled on its own. A record is changed only when it exists and the current
        // user is its auditor; other ids are skipped without error.
        for (String id : idArr) {
            entity = service.find(id);
            if (entity != null && StrFunc.compareStr(loginId, entity.getAuditUser())) {
                if (isgrant) {
                    String resOper = entity.getResOper();
                    ResourceId resource = null;
                    // Both skip paths jump past setState and save, so such a record keeps its
                    // stored state.
                    try {
                        resource = ResourceUtil.getResource(entity.getResid());
                    } catch (Exception e) {//资源已被删除，视为成功
                        continue;
                    }
                    
                    if(resource == null) {
                        continue;//资源已被删除，视为成功
                    }
                    
            
                    //如果为专题字段权限，则将专题字段权限转换为专题权限
                    if(StrFunc.compareStr(EDSU_MODULE,resource.getModuleId()) && SUBJECT_FIELD_TYPE == resource.getType()) {
                        resource = resource.getParentNode();
                        resOper = ResourceOper.VIEW.getOperId();
                    }
                    // The applicant becomes the grantee, and the auditor is passed along with the
                    // operation.
                    service.authorizate(resource, entity.getApplyUser(), entity.getAuditUser(), resOper);
                }
            } else {
                continue;//记录不存在或非本人审核则跳过
            }
            
            // This line is reached for every rejection, but for an approval only after authorizate
            // returns. An exception from authorizate ends the loop, leaving this record and later
            // ids unsaved while earlier ones stay saved.
            entity.setState(state);
            service.save(entity);
        }
    }
    
    
    
    /**
     * 查询当前用户 的 申请情况
     */
    @SuppressWarnings("deprecation")
    @RequestMapping(params = { "action=queryMyApply" })
    @ResponseBody
    private String queryMyApply(HttpServletRequest req) {
        // A missing or non-numeric paging parameter falls back to page 0 and a page size of 1000.
        int pageIndex = StrFunc.str2int(req.getParameter("pageIndex"), 0);
        int pageSize = StrFunc.str2int(req.getParameter("pageSize"), 1000);
        Sort sort = addSortParam(req.getParameter("sort"));
        String user = WebUtils.getLogin(req).getId();
        List<PermissionApplyAndAuditEntity> list = service.listApply(new PageRequest(pageIndex, pageSize).addSort(sort),user);
        
        ObjectNode obj = JsonUtils.createObj();
        // The total comes from countApply for the whole user, not from the size of the returned
        // page.
        obj.put("totalCount", service.countApply(user));
        obj.put("pageIndex", pageIndex);
        obj.put("pageSize", pageSize);
        ArrayNode arr = JsonUtils.createArray();
        ObjectNode node = null;
        String resid = null;
        ResourceId resource = null;
        for (PermissionApplyAndAuditEntity entity : list) {
            int state = entity.getState();
            
            //判断处理过的资源 是否已经被删除了？ 若已删除则状态置为 2
            resid = entity.getResid();
            // Calling getResource with false is checked for null here. State 2 is set only in the
            // response and is never written back to the entity.
            resource = ResourceUtil.getResource(resid,false);
            if(resource == null) {
                state = 2;
            }
            
            node=JsonUtils.createObj();
            node.put("id", entity.getId());
            node.put("entityName",entity.getEntityName());
            node.put("entityCaption",entity.getEntityCaption());
            node.put("resPath", entity.getResPath());
            node.put("auditUser", entity.getAuditUser());
            node.put("state", state);
            node.put("resOper", entity.getResOper());
            arr.add(node);
        }
        obj.put("myApplyList", arr);
        return obj.toString();
    }
    
    /**
     * 查询当前用户 的 审核记录
     */
    @SuppressWarnings("deprecation")
    @RequestMapping(params = { "action=queryMyAudit" })
    @ResponseBody
    private String queryMyAudit(HttpServletRequest req) {
        int pageIndex = StrFunc.str2int(req.getParameter("pageIndex"), 0);
        int pageSize = StrFunc.str2int(req.getParameter("pageSize"), 1000);
        String searchStr=req.getParameter("searchTxt");
        // The search text is passed through checkSQLParam before it reaches listAudit.
        searchStr=SecurityFunc.checkSQLParam(searchStr);
    	Sort sort = addSortParam(req.getParameter("sort"));
        String user = WebUtils.getLogin(req).getId();
        List<PermissionApplyAndAuditEntity> list = service.listAudit(new PageRequest(pageIndex, pageSize).addSort(sort),user,searchStr);
        
        ObjectNode obj = JsonUtils.createObj();
        // The total counts all of the user's audit records via countAudit(user); the search text
        // is not passed to it.
        obj.put("totalCount", service.countAudit(user));
        obj.put("pageIndex", pageIndex);
        obj.put("pageSize", pageSize);
        ArrayNode arr = JsonUtils.createArray();
        ObjectNode node = null;
        
        String resid = null;
        ResourceId resource = null;
        for (PermissionApplyAndAuditEntity entity : list) {
            int state = entity.getState();
            
            //判断处理过的资源 是否已经被删除了？ 若已删除则状态置为 2
            resid = entity.getResid();
            resource = ResourceUtil.getResource(resid,false);
            if(resource == null) {
                state = 2;
            }
            
            // The nodes have the same shape as in queryMyApply, except that applyUser replaces
            // auditUser, because the reader here is the auditor.
            node=JsonUtils.createObj();
            node.put("id", entity.getId());
            node.put("entityName",entity.getEntityName());
            node.put("entityCaption",entity.getEntityCaption());
            node.put("resPath", entity.getResPath());
            node.put("applyUser", entity.getApplyUser());
            node.put("state", state);
            node.put("resOper", entity.getResOper());
            arr.add(node);
        }
        obj.put("myAuditList", arr);
        return obj.toString();
    }
    
    /**
     * 删除 一条或多条记录
     */
    @RequestMapping(params = { "action=remove" })
    @ResponseBody
    private void remove(HttpServletRequest req) {
        String ids = req.getParameter("ids");
        if(StrFunc.isNull(ids)) {
            ExceptionHandler.throwBusinessException("com.mellavex.eacl.action.actionapplyandauditpermisson.nodeletedatas", "请先选择要删除的数据项!", new Object[0]);
        }
        String[] idArr = ids.split(",");
        String loginId = WebUtils.getLogin(req).getId();
        List<String> idList = new ArrayList<String>();
        // A record may be deleted by either its applicant or its auditor; ids that are missing or
        // belong to others are dropped silently.
        for (String id : idArr) {
            PermissionApplyAndAuditEntity entity = service.find(id);
            if (entity != null && (StrFunc.compareStr(loginId, entity.getApplyUser()) || StrFunc.compareStr(loginId, entity.getAuditUser()))) {
                idList.add(id);
            }
        }
        // removeByIdList is called only when at least one id passed the ownership check.
        if (!idList.isEmpty()) {
            service.removeByIdList(idList);
        }
         
    }
    
    /**
     * Builds the Sort from a JSON array such as [{"field":"state","direction":"asc"}], which
     * yields one order on state ascending. Elements are added in array order, so the first one is
     * the primary key. An empty parameter or an empty array "[]" gives createDate descending.
     */
    private Sort addSortParam(String sortParams) {
        Sort sort = Sort.create();
        if (StrFunc.isNull(sortParams)) {
            sort.addOrder("createDate", Sort.Direction.DESC);
            return sort;
        }
        JSONArray jsonArray = new JSONArray(sortParams);
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element needs both "field" and "direction" keys; the JSON library throws if
                // either key is missing or the text is not a JSON array.
                String filed = jsonArray.getJSONObject(i).get("field").toString();
                String direction = jsonArray.getJSONObject(i).get("direction").toString();
                sort.addOrder(filed, Sort.Direction.fromString(direction));
            }
        } else {
            sort.addOrder("createDate", Sort.Direction.DESC);
        }
        return sort;
    }
}
