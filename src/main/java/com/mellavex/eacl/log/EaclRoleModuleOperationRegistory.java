/*
 * Declares the role-management operations that are written to the operation log, including add,
 * delete, edit, permission change, formula matching, authorisation, export and import. It offers
 * them to the logging framework through SystemModuleOperationRegistry. Each enum constant carries
 * an id, a default caption and a caption key, and every one returns the same OperationModule.
 * getAllOperations returns the constants in declaration order, and getFilterOperIds returns null.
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
public class EaclRoleModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // values() clones the constant array on every call, and the returned list is fixed-size
        // over that clone.
        Operation[] logOperations = EaclRoleLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Returns null, not an empty set, so this registry supplies no operation ids to filter.
        return null;
    }

    public enum EaclRoleLogOperation implements Operation {

        OP_NEWROLE("EACL2601NE", "添加角色", "com.mellavex.eacl.log.eaclmoduleoperationregistory.newrole"),
        OP_DELROLE("EACL2601DL", "删除角色", "com.mellavex.eacl.log.eaclmoduleoperationregistory.delrole"),
        OP_EDITROLE("EACL2601MD", "修改角色", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editrole"),
        OP_EDITROLEPM("EACL2602MD", "修改角色权限", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editrolepm"),
        /**
         * Two ids share EACL2601ZZ and EACL2602ZZ endings with different numbers, matching and
         * authorisation. Ids are compared as whole strings, so only the full value must be unique.
         */
        OP_MATCHROLE("EACL2601ZZ", "角色匹配公式匹配", "com.mellavex.eacl.log.eaclmoduleoperationregistory.matchrole"),
        OP_ROLEAUTH("EACL2602ZZ", "角色授权", "com.mellavex.eacl.log.eaclmoduleoperationregistory.roleauth"),
        OP_EXPROLE("EACL2601EX", "导出角色", "com.mellavex.eacl.log.eaclmoduleoperationregistory.exprole"), //操作日志-导出角色
        OP_IMPROLE("EACL2601IM", "导入角色", "com.mellavex.eacl.log.eaclmoduleoperationregistory.improle"); //操作日志-导入角色

        /**
         * Static fields are initialised after the enum constants, so the constructor must not read
         * module; getModule reads it lazily at call time.
         */
        private static final OperationModule module = new OperationModule("EACL260000", "角色管理",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.rolemgr");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclRoleLogOperation(String operId, String defaultCaption, String captionKey) {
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
