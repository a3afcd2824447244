/*
 * Registers the two approval operations of the permission-audit module, refuse and pass, with the
 * operation log. It exposes them as enum constants that carry an id, a default caption and a
 * caption key. Both constants return the same OperationModule. getAllOperations lists them in
 * declaration order, and getFilterOperIds returns null.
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
public class EaclAuditPmModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // Each call copies the constants through values(), and the list is fixed-size, so adding
        // to or removing from it throws UnsupportedOperationException.
        Operation[] logOperations = EaclAuditPmLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Gives null rather than an empty set, so this module supplies no ids to filter.
        return null;
    }

    public enum EaclAuditPmLogOperation implements Operation {

        OP_REFUSEPM("EACL3001ZZ", "拒绝审批", "com.mellavex.eacl.log.eaclmoduleoperationregistory.refusepm"), //操作日志-拒绝审批
        OP_AUDITPM("EACL3002ZZ", "通过审批", "com.mellavex.eacl.log.eaclmoduleoperationregistory.passauditpm");            //操作日志-通过审批

        /**
         * Static fields are assigned after the enum constants are built, so the constructor cannot
         * use module; only getModule reads it.
         */
        private static final OperationModule module = new OperationModule("EACL300000", "权限审核",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.auditpm");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclAuditPmLogOperation(String operId, String defaultCaption, String captionKey) {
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
