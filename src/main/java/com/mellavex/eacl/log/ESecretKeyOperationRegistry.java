/*
 * Declares the operations that the secret-key management module writes to the operation log, and
 * hands them to the logging framework through SystemModuleOperationRegistry. Each enum constant
 * carries an operation id, a default Chinese caption and a caption key. All constants report the
 * one shared OperationModule. getAllOperations lists the constants in declaration order, and
 * getFilterOperIds returns null. @Component makes the registry a Spring bean.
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
 * <br/>类描述: 分权授权系统操作路径注册器, 以及常量操作日志类类型定义
 */
@Component
public class ESecretKeyOperationRegistry implements SystemModuleOperationRegistry {
    /**
     * 分权授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // values() returns a new copy of the constants in declaration order on every call.
        // Arrays.asList wraps that copy in a fixed-size list, so add or remove on the result
        // throws UnsupportedOperationException.
        Operation[] logOperations = ESecretKeyOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Returns null rather than an empty set, so this registry supplies no operation ids for
        // filtering.
        return null;
    }

    public enum ESecretKeyOperation implements Operation {
        OP_ADDTHIRDSECRET("ESEK0000NE", "新建第三方秘钥",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.addthirdsecret"), // 操作日志-新建第三方秘钥
        OP_MODIFTHIRDSECRET("ESEK000MD", "编辑第三方秘钥",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.modifthirdsecret"), // 操作日志-编辑第三方秘钥
        OP_MODIFMWD("ESEK001MD", "修改第三方秘钥密码",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.modifypwd"), // 操作日志-修改秘钥密码
        OP_DELTHIRDSECRET("ESEK000DL", "删除第三方秘钥",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.delthirdsecret"), // 操作日志-删除第三方秘钥
        OP_BATCHDELTHIRDSECRET("ESEK000ZZ", "批量删除第三方秘钥",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.batchdelthirdsecret"), // 操作日志-批量删除第三方秘钥
        ;
        /**
         * Java builds the enum constants before it assigns this static field, so the constructor
         * must not read module. getModule reads it only when called, after it is set.
         */
        private static final OperationModule module = new OperationModule("ESEK000000", "秘钥管理",
                "com.mellavex.eacl.log.esecretkeyoperationregistry.secretkeymanager");
        private String operId;
        private String defaultCaption;
        private String captionKey;

        ESecretKeyOperation(String operId, String defaultCaption, String captionKey) {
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
