/*
 * Collects the log operations of the advanced-settings module and exposes them through
 * SystemModuleOperationRegistry. The module covers organisation and user fields, basic settings,
 * virtual nodes, organisation audit formulas and password security. Each enum constant stores an
 * id, a default caption and a caption key. All constants return one shared static OperationModule.
 * getAllOperations yields the constants in declaration order, which is what the list below fixes,
 * and getFilterOperIds returns null.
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
public class EaclOrgSettingModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // A fresh fixed-size list over a copy of values() is made on each call. Reordering the
        // constants changes the list order, and add or remove on it throws
        // UnsupportedOperationException.
        Operation[] logOperations = EaclOrgSettingLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Returns null rather than an empty set, so this registry supplies no ids to filter.
        return null;
    }

    public enum EaclOrgSettingLogOperation implements Operation {

        /**
         * The field entries interleave two id groups: EACL2704 for the organisation-field
         * constants and EACL2705 for the user-field constants, each with VE, DL, MD and NE
         * endings.
         */
        OP_VIEWORGFIELD("EACL2704VE", "查看机构字段管理", "com.mellavex.eacl.log.eaclmoduleoperationregistory.vieworgfield"),
        OP_VIEWUSERFIELD("EACL2705VE", "查看用户字段管理", "com.mellavex.eacl.log.eaclmoduleoperationregistory.viewuserfield"),
        OP_DELORGFIELD("EACL2704DL", "删除机构字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.delorgfield"),
        OP_DELUSERFIELD("EACL2705DL", "删除用户字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.deluserfield"),
        OP_EDITORGFIELD("EACL2704MD", "修改机构字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editorgfield"),
        OP_EDITUSERFIELD("EACL2705MD", "修改用户字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.edituserfield"),
        OP_ADDORGFIELD("EACL2704NE", "添加机构字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.addorgfield"),
        OP_ADDUSERFIELD("EACL2705NE", "添加用户字段", "com.mellavex.eacl.log.eaclmoduleoperationregistory.adduserfield"),

        /**
         * The basic-settings pair shares EACL2702 and differs only in the ending.
         */
        OP_VIEWBASICSET("EACL2702VE", "查看基本设置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.viewbasicset"),
        OP_EDITBASICSET("EACL2702MD", "修改基本设置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editbasicset"),

        /**
         * All four virtual-node operations use EACL2703 with the same four endings as the field
         * groups.
         */
        OP_VIEWVIRTUALORG("EACL2703VE", "查看虚拟节点管理", "com.mellavex.eacl.log.eaclmoduleoperationregistory.viewvirtualorg"),
        OP_DELVIRTUALORG("EACL2703DL", "删除虚拟节点", "com.mellavex.eacl.log.eaclmoduleoperationregistory.delvirtualorg"),
        OP_EDITVIRTUALORG("EACL2703MD", "修改虚拟节点", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editvirtualorg"),
        OP_ADDVIRTUALORG("EACL2703NE", "添加虚拟节点", "com.mellavex.eacl.log.eaclmoduleoperationregistory.addvirtualorg"),

        /**
         * The audit-formula operations follow the same pattern under EACL2706.
         */
        OP_VIEWORGAUDIT("EACL2706VE", "查看机构审核公式管理", "com.mellavex.eacl.log.eaclmoduleoperationregistory.vieworgaudit"),
        OP_DELORGAUDIT("EACL2706DL", "删除机构审核公式", "com.mellavex.eacl.log.eaclmoduleoperationregistory.delorgaudit"),
        OP_EDITORGAUDIT("EACL2706MD", "修改机构审核公式", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editorgaudit"),
        OP_ADDORGAUDIT("EACL2706NE", "添加机构审核公式", "com.mellavex.eacl.log.eaclmoduleoperationregistory.addorgaudit"),

        /**
         * The password-security pair uses EACL2701. It is declared last, although its number is
         * the lowest in the module.
         */
        OP_VIEWUSERPWDSECURITY("EACL2701VE", "查看密码安全设置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.viewuserpwdsecurity"),
        OP_EDITUSERPWDSECURITY("EACL2701MD", "修改密码安全设置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.edituserpwdsecurity");

        /**
         * This field is set after all twenty constants are built, so only getModule, not the
         * constructor, may read it.
         */
        private static final OperationModule module = new OperationModule("EACL270000", "高级设置",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.orgsetting");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclOrgSettingLogOperation(String operId, String defaultCaption, String captionKey) {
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
