/*
 * Lists the view and edit operations of the table-configuration module for the operation log. It
 * exposes them through the registry interface as enum constants with an id, a default caption and
 * a caption key. Both constants report one shared OperationModule. getAllOperations keeps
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
public class EaclOrgCfgModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // The list wraps a new copy of the constants on each call and is fixed-size, so structural
        // changes throw UnsupportedOperationException.
        Operation[] logOperations = EaclOrgCfgLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Null is returned instead of an empty set, so this registry supplies no filter ids.
        return null;
    }

    public enum EaclOrgCfgLogOperation implements Operation {

        OP_VIEWORGCFG("EACL2801VE", "查看库表配置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.vieworgcfg"),
        OP_EDITORGCFG("EACL2801MD", "修改库表配置", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editorgcfg");

        /**
         * This field is set only after the constants are constructed, so the constructor must not
         * touch it.
         */
        private static final OperationModule module = new OperationModule("EACL280000", "库表配置",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.orgcfg");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclOrgCfgLogOperation(String operId, String defaultCaption, String captionKey) {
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
