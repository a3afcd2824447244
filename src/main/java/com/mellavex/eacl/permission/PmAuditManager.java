package com.mellavex.eacl.permission;

import java.util.Collection;
import java.util.List;

/**
 * Audit workflow: submitted permissions wait per PmHost until they are approved or refused, and
 * each step reports how they compare with the previous set.
 */
public interface PmAuditManager {

    /**
     * 拒绝权限审核任务
     * @param pmHost 审核的权限资源
     */
    public void refuseAuditPermission(PmHost pmHost);

    /**
     * 审核（通过）资源权限
     * @param pmHost 审核的权限资源
     * @return 审核通过后的权限比较，即与先前的权限的比较
     */
    public AuditComparPm auditPermission(PmHost pmHost);

    /**
     * 获取待审核权限的比较结果
     * @param pmHost 待审核的目标资源
     * @return 待审核的权限与旧权限的比较实体
     */
    public AuditComparPm getComparePermissions(PmHost pmHost);

    /**
     * 获取需要权限审核的资源
     * @return 待审核的权限，一个PmHost对应多个权限
     */
    public List<PmHost> getNeedAuditPmHosts();

    /**
     * 保存需要权限审核的权限
     * @param pms 待提交审核的权限
     * @param newOwner 需要变更资源所有者？非空变更，空表示不变更
     * @return 审核前的比较实体
     */
    public AuditComparPm saveAuditPermission(Collection<Permission> pms, PmHost newOwner);

    /**
     * 设置资源的权限（包含拒绝权限）<br/>
     *  注:由于拒绝权限与普通权限类型不一样,所以需要分别设置
     * @param resourceid
     * @param pms 普通权限信息
     * @param denyPms 拒绝权限
     * @return
     */
    public AuditComparPm savePm(String resourceid, Collection<Permission> pms, Collection<Permission> denyPms);

    /**
     * 更新权限
     * @param resourceid 资源id
     */
    public void updatePm(String resourceid, String note, boolean isdeny);

}
