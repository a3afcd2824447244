/*
 * Defines the log operations for the free-access settings module, which covers deleting, editing,
 * creating and viewing free-login users. It publishes them through SystemModuleOperationRegistry.
 * Every constant holds its own id, caption and caption key, and all four share one static
 * OperationModule. getAllOperations returns them in declaration order, and getFilterOperIds
 * returns null.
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
public class EaclFreeaccessModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // values() yields a fresh array on each call, and Arrays.asList wraps it without copying.
        // The resulting list cannot change size.
        Operation[] logOperations = EaclFreeaccessLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // Returns null, not an empty set, so this registry names no operation ids to filter.
        return null;
    }

    public enum EaclFreeaccessLogOperation implements Operation {

        /**
         * The four ids differ only in their last two letters.
         */
        OP_DELFREEACCESS("EACL2901DL", "删除免登录用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.delfreeaccess"),
        OP_EDITFREEACCESS("EACL2901MD", "编辑免登录用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.editfreeaccess"),
        OP_NEWFREEACCESS("EACL2901NE", "新建免登录用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.addfreeaccess"),
        OP_VIEWFREEACCESS("EACL2901VE", "查看免登录用户", "com.mellavex.eacl.log.eaclmoduleoperationregistory.viewfreeaccess");

        /**
         * The enum constants are initialised before this field, so it must stay out of the
         * constructor. getModule returns the same instance for every constant.
         */
        private static final OperationModule module = new OperationModule("EACL290000", "免登录设置",
                "com.mellavex.eacl.log.eaclmoduleoperationregistory.freeaccess");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EaclFreeaccessLogOperation(String operId, String defaultCaption, String captionKey) {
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
