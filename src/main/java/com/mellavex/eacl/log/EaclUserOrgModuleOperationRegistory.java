/*
 * Registers the log operations of the organisation and user management module. These cover
 * organisations (add, delete, edit, export, import, permissions, lock, unlock) and users (add,
 * delete, edit, permissions, export, import). Each enum constant holds an id, a default caption
 * and a caption key, and all of them return a single shared OperationModule. getAllOperations
 * exposes the constants in declaration order, and getFilterOperIds returns null.
 */
package com.mellavex.eacl.log;

import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.log.extend.OperationModule;
import com.mellavex.ecore.log.extend.SystemModuleOperationRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * <br/>类描述: 权限授权系统操作路径注册器, 以及常量操作日志类类型定义
 */
@Component
public class EaclUserOrgModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // The list is a fixed-size view over a fresh copy of values(), so callers cannot add or
        // remove entries, and changes to it do not reach the enum.
        Operation[] logOperations = EaclUserOrgLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Null is returned instead of an empty set, so this registry supplies no filter ids.
        return null;
    }

    public enum EaclUserOrgLogOperation implements Operation {

        /**
         * Organisation operations use the EACL24 ids: 2401 for the organisation record itself,
         * 2402 for child-organisation permissions and 2403 for organisation permissions.
         */
        OP_NEWDP("EACL2401NE", "添加机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.newdp"),
        OP_DELDP("EACL2401DL", "删除机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.deldp"),
        OP_EDITDP("EACL2401MD", "修改机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editdp"),
        OP_EXPDP("EACL2401EX", "导出机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.expdp"),
        OP_EDITORGPM("EACL2403MD", "修改机构权限", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editorgpm"),
        OP_EDITDPCHPM("EACL2402MD", "修改子机构权限", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editdpchpm"),
        OP_IMPDP("EACL2401IM", "导入机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.impdp"),
        /**
         * User operations use EACL2501 for the user record and EACL2502 for user permissions,
         * although the module id below is built from 24.
         */
        OP_NEWUSER("EACL2501NE", "添加用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.newuser"),
        OP_DELUSER("EACL2501DL", "删除用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.deluser"),
        OP_EDITUSER("EACL2501MD", "修改用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.edituser"),
        OP_EDITUSERPM("EACL2502MD", "修改用户权限", "com.mellavex.eacl.log.eaclmoduleoperationregistory.edituserpm"),
        OP_EXPUSER("EACL2501EX", "导出用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.expuser"),
        OP_IMPUSER("EACL2501IM", "导入用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.impuser"),
        /**
         * The lock and unlock entries reuse EACL2401 with LK and UK endings. The trailing
         * semicolon on its own line ends the constant list, so a new constant can be appended
         * after a comma without moving it.
         */
        OP_LOCKORG("EACL2401LK", "锁定机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.lockorg"),
        OP_UNLOCKORG("EACL2401UK", "解锁机构", "com.mellavex.eacl.log.eaclmoduleoperationregistory.unlockorg")
        ;


        /**
         * The enum constants are constructed before this field is assigned, so the constructor
         * must leave it alone.
         */
        private static final OperationModule module = new OperationModule("EACL240000", "机构用户",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.userorgmgr");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclUserOrgLogOperation(String operId, String defaultCaption, String captionKey) {
            this.operId = operId;
            this.defaultCaption = defaultCaption;
            this.captionKey = captionKey;
        }

        @Override
        public String getOperId() {
            return operId;
        }

        @Override
        public String getDefaultCaption() {
            return defaultCaption;
        }

        @Override
        public String getCaptionKey() {
            return captionKey;
        }

        @Override
        public OperationModule getModule() {
            return module;
        }
    }
}
