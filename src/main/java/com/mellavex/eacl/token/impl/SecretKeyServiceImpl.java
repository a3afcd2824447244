/*
 * The service manages third-party secret-key records. It offers a paged search and edits each
 * app's comma-joined free-login list. Both edit methods take the same cluster-wide resource lock,
 * owned by the current login's id. Each reads the record, changes the list in memory and saves
 * only the freeLoginUrls column, then releases the lock in a finally block. Because the lock is
 * shared, edits for any app are serialized.
 */
package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.token.SecretKeyService;
import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.service.AbstractService;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecretKeyServiceImpl extends AbstractService<SecretKeyEntity> implements SecretKeyService {
    @Autowired
    private Cluster cluster;

    @Override
    public PageResult<SecretKeyEntity> list(PageRequest page, String searchValue) {
        // A null or empty search returns every record, paged.
        if (StrFunc.isNull(searchValue)) {
            return findAll(page);
        }
        // The search is a substring match on either appName or id. For example, "crm" becomes
        // "%crm%", which matches "mycrm1".
        String temp = "%" + searchValue + "%";
        return findAll(page, new Expression("appName like ? or id like ?"), new Object[]{temp, temp});
    }

    @Override
    public void addFreeLoginUrls(String appid, Set<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The method copies the input so that merging never changes the caller's set.
        Set<String> newSet = new HashSet<>();
        newSet.addAll(ids);
        Login login = WebUtils.getLogin();
        ResLockManager resLockManager = cluster.getResLockManager();
        // The lock is held while the record is read, merged and saved, so a concurrent add or
        // remove cannot overwrite this change.
        resLockManager.lock("EACL$16$token", I18N.getString("com.mellavex.eacl.token.impl.secrekeyserviceimpl" +
                ".addfreeloginurllock", "新增第三方免密接口地址上锁"), login.getId());
        try {
            SecretKeyEntity secretKeyEntity = find(appid);
            String freeLoginUrls = secretKeyEntity.getFreeLoginUrls();
            if (!StrFunc.isNull(freeLoginUrls)) {
                String[] arr = freeLoginUrls.split(",");
                // Merging into a set collapses duplicates. For example, stored "a,b" plus {b,c}
                // gives {a,b,c}. HashSet ordering decides the joined order.
                for (String id : arr) {
                    newSet.add(id);
                }
            }
            secretKeyEntity.setFreeLoginUrls(ArrayFunc.array2Str(newSet.toArray(), ","));
            // Only the freeLoginUrls field is written, so the other columns are left untouched.
            save(secretKeyEntity, new String[]{"freeLoginUrls"});
        } finally {
            // The lock is released in finally, so a failed find or save still frees it for other
            // callers.
            resLockManager.unlock("EACL$16$token", login.getId());
        }
    }

    @Override
    public void removeFreeLoginUrls(String appid, Set<String> ids) {
        if (ids.size() == 0) {
            return;
        }
        Login login = WebUtils.getLogin();
        ResLockManager resLockManager = cluster.getResLockManager();
        resLockManager.lock("EACL$16$token", I18N.getString("com.mellavex.eacl.token.impl.secrekeyserviceimpl" +
                ".removefreeloginurllock", "删除第三方免密接口地址上锁"), login.getId());
        try {
            SecretKeyEntity secretKeyEntity = find(appid);
            String freeLoginUrls = secretKeyEntity.getFreeLoginUrls();
            // If nothing is stored yet, the method saves nothing.
            if (!StrFunc.isNull(freeLoginUrls)) {
                String[] arr = freeLoginUrls.split(",");
                List<String> list = new ArrayList<>();
                // A list keeps the stored order. Each list.remove(id) deletes only the first
                // matching entry. For example, stored "a,b,c" minus {b} saves "a,c".
                ArrayFunc.array2list(arr, list);
                for (String id : ids) {
                    list.remove(id);
                }
                secretKeyEntity.setFreeLoginUrls(ArrayFunc.list2Str(list, ","));
                save(secretKeyEntity, new String[]{"freeLoginUrls"});
            }
        } finally {
            resLockManager.unlock("EACL$16$token", login.getId());
        }
    }
}
