/*
 * Permission checker for callers without a login. Every check and containsRole answer false, and
 * the getters for org resource ids and permission sets return null. The overloads that take
 * deniedThrowit instead throw a PermissionDenyException when it is true. Its localized message
 * names the resource and operation, so a caller that asks to throw never gets a return value.
 */
package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.i18n.I18N;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 无登录状态下使用的权限判定器，所有权限校验均不通过。
 */
public class PmCheckerWithoutLogin implements PmChecker {

    public boolean check(ResourceId resourceid, String oper) {
        return false;
    }

    public boolean check(ResourceId resourceid, String oper, boolean deniedThrowit) {

        if (deniedThrowit) {
            // A null resource gets its own message, because its id cannot be read for the usual
            // one.
            if(resourceid == null) {
                throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.pmcheckerwithoutlogin.residnoexist", "resourceid资源参数不能为空！"));
            }
            
            String resid = resourceid.getId();
            // The fallback text's {0} and {1} are filled with the resource id and the operation,
            // in that order.
            throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.pmcheckerwithoutlogin.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resid, oper }));
        }

        return false;
    }
    
    public boolean check(ResourceId resource, Collection<ResourceId> parents, String operation, boolean deniedThrowit) {
        if (deniedThrowit) {
            if(resource == null) {
                throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.pmcheckerwithoutlogin.residnoexist", "resourceid资源参数不能为空！"));
            }
            
            String resid = resource.getId();
            throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.pmcheckerwithoutlogin.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resid, operation }));
        }

        return false;
    }

    public boolean check(String resourceid, String oper) {
        return false;
    }

    public boolean check(String resourceid, String oper, boolean deniedThrowit) {
        if (deniedThrowit) {
            // The string id goes into the message as given, so a null id does not get the
            // null-resource text.
            throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.pmcheckerwithoutlogin.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resourceid, oper }));
        }
        return false;
    }

    /**
     * Returns null rather than an empty set, so callers must test for null before iterating.
     */
    public Set<String> getOrgResouceids() {
        return null;
    }

    public boolean containsRole(String roleid) {
		return false;
	}

    @Override
    public boolean check(ResourceId resourceid, Collection<ResourceId> parenRes, String oper) {
        return false;
    }

    @Override
    public List<PmCollection> getAllPm() {
        return null;
    }

    @Override
    public boolean check(ResourceId resourceid, String oper, int operarea) {
        return false;
    }

    @Override
    public boolean check(String resourceid, String oper, int operarea) {
        return false;
    }
}
