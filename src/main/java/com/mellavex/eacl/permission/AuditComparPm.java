/*
 * Compares an audited set of permissions with the ones a subject currently owns and sorts them
 * into added (audited only), removed (owned only) and kept (in both). Matching relies on
 * Permission equality through contains and remove on the lists. The three lists are filled once in
 * the constructor. Each getter turns its list into text lines on every call, using either the
 * default locale or the plain I18N lookup.
 */
package com.mellavex.eacl.permission;

import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eres.oper.ResOperBean;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AuditComparPm {

    private Collection<Permission> addPms = new ArrayList<Permission>();

    private Collection<Permission> removePms = new ArrayList<Permission>();

    private Collection<Permission> keepPms = new ArrayList<Permission>();

    /**
     * Example: audited {A,B} and owned {B,C} give added {A}, kept {B} and removed {C}. An owned
     * permission listed twice against one audited copy lands once in kept and once in removed,
     * because the first match already took it out of the added list.
     */
    public AuditComparPm(Collection<Permission> auditpm, Collection<Permission> ownpm) {
        for (Permission pm : auditpm) {
            this.addPms.add(pm);
        }
        for (Permission pm : ownpm) {
            addOwnPm(pm);
        }
    }

    private String pm2Desc(Permission pm,boolean isDefaultLocale) {
        String operisdeny = "";
        if(isDefaultLocale){
            operisdeny = pm.isDeny() ? I18N.getString("ES.COMMON.DISABLE", "禁用",I18N.getDefaultLocale(),null) : "";
        }else{
            operisdeny = pm.isDeny() ? I18N.getString("ES.COMMON.DISABLE", "禁用") : "";
        }

        // 先从默认操作里查找，没找到再从资源哪里查找
        List<ResourceOper> defOpers = new ArrayList<ResourceOper>();
        // The three default operations are checked first, and the first id match wins.
        defOpers.add(ResOperBean.MANAGE);
        defOpers.add(ResOperBean.VIEW);
        defOpers.add(ResOperBean.VIEWCHILD);

        String operdesc = "";
        String operation = pm.getOperation();
        for (ResourceOper resourceOper : defOpers) {
            if (StrFunc.compareStr(resourceOper.getOperId(), operation)) {
                if(isDefaultLocale){
                    operdesc = resourceOper.getCaption(true);
                }else{
                    operdesc = resourceOper.getCaption(false);
                }
                break;
            }
        }
        // Falls back to the operations of the permission's resource. Here the last matching
        // operation supplies the caption, and if none match the description stays empty. Only a
        // null or empty list uses the raw operation id.
        if (StrFunc.isNull(operdesc)) {// 默认操作没有找到，从资源中查找
            List<ResourceOper> opers = ((ResourceTree) SpringContextHolder.getBean(ResourceTree.class))
                    .getResOpers(pm.getResourceid());
            if (opers != null && !opers.isEmpty()) {
                for (ResourceOper oper : opers) {
                    if (StrFunc.compareStr(oper.getOperId(), operation)) {
                        if(isDefaultLocale){
                            operdesc = oper.getCaption(true);
                        }else{
                            operdesc = oper.getCaption(false);
                        }
                    }
                }
            } else {
                operdesc = operation;
            }
        }

        String areadesc = "";
        // Only AREA_CHILDREN and AREA_ALL add an area suffix; any other area value leaves it
        // empty.
        if (pm.getOperarea() == OperAreaType.AREA_CHILDREN.getType()) {
            if(isDefaultLocale){
                areadesc = I18N.getString("com.mellavex.eacl.permission.auditcomparpm.alllower", "的所有下级",I18N.getDefaultLocale(),null);
            }else{
                areadesc = I18N.getString("com.mellavex.eacl.permission.auditcomparpm.alllower", "的所有下级");
            }
        } else if (pm.getOperarea() == OperAreaType.AREA_ALL.getType()) {
            if(isDefaultLocale){
                areadesc = I18N.getString("com.mellavex.eacl.permission.auditcomparpm.selfandlower", "的自身及所有下级",I18N.getDefaultLocale(),null);
            }else{
                areadesc =I18N.getString("com.mellavex.eacl.permission.auditcomparpm.selfandlower", "的自身及所有下级");
            }
        }
        
        // Takes the resource caption in the chosen locale, with the resource id as default.
        // Data-level permissions then get their item id in parentheses, for example Report(item7).
        String caption = StrFunc.null2default(pm.getRescaption(isDefaultLocale), pm.getResourceid());
        // 如果是数据级别权限，需要显示具体数据的名称
        if (pm instanceof DataLevelPmEntity) {
            caption = caption + "(" + ((DataLevelPmEntity) pm).getItemresid() + ")";
        }

        // Fills the pattern with the deny marker and the operation, then the caption and the area
        // suffix.
        String authDesc = I18N.getString("com.mellavex.eacl.permission.auditcomparpm.authauditdetail",
                "{0}{1}：{2}{3}", new Object[] { operisdeny, operdesc, caption, areadesc });
        return authDesc;
    }

    private void addOwnPm(Permission pm) {
        if (addPms.contains(pm)) {
            addPms.remove(pm);
            keepPms.add(pm);
        } else {
            removePms.add(pm);
        }
    }

    private Collection<String> getPmsDesc(Collection<Permission> pms,boolean isDefaultLocale) {
        Collection<String> pmsDesc = new ArrayList<String>();
        for (Permission pm : pms) {
            pmsDesc.add(pm2Desc(pm,isDefaultLocale));
        }
        return pmsDesc;
    }

    public Collection<String> getAddPms(boolean isDefaultLocale) {
        return getPmsDesc(addPms,isDefaultLocale);
    }

    public Collection<String> getRemovePms(boolean isDefaultLocale) {
        return getPmsDesc(removePms,isDefaultLocale);
    }

    public Collection<String> getKeepPms(boolean isDefaultLocale) {
        return getPmsDesc(keepPms,isDefaultLocale);
    }
}
