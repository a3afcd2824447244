/*
 * Declares the login and logout operations for the operation log, as enum constants with an id, a
 * default caption and a caption key that share one OperationModule. Unlike the other registries in
 * this package, getFilterOperIds returns a set rather than null. That set holds both of this
 * module's own operation ids, so every operation the module declares is also named for filtering.
 */
package com.mellavex.eacl.log;

import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.log.extend.OperationModule;
import com.mellavex.ecore.log.extend.SystemModuleOperationRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * <br/>类描述: 权限授权系统操作路径注册器, 以及常量操作日志类类型定义
 */
@Component
public class ElxxModuleOperationRegistory implements SystemModuleOperationRegistry {

    /**
     * 权限授权系统模块, 所有操作
     */
    @Override
    public List<Operation> getAllOperations() {
        // The list wraps a new copy of values() in declaration order and is fixed-size, so add or
        // remove throws UnsupportedOperationException.
        Operation[] logOperations = ElxxLogOperation.values();
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        // A new mutable HashSet is built on every call, so a caller that changes it does not
        // affect later calls. The two literals repeat the ids of OP_SERVERLOGIN and OP_LOGINOUT,
        // so changing an enum id needs the same change here.
        Set<String> set = new HashSet<>();
        set.add("ELXX2501LG");
        set.add("ELXX2501LO");
        return set;
    }

    public enum ElxxLogOperation implements Operation {

        OP_SERVERLOGIN("ELXX2501LG", "服务器用户登录", "com.mellavex.eacl.log.elxxmoduleoperationregistory.serverlogin"),
        OP_LOGINOUT("ELXX2501LO", "注销", "com.mellavex.eacl.log.elxxmoduleoperationregistory.loginout");

        /**
         * This field is initialised after both constants, so only getModule, never the
         * constructor, may read it.
         */
        private static final OperationModule module = new OperationModule("ELXX000000", "登录", "com.mellavex.eacl.log.elxxmoduleoperationregistory.login");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        ElxxLogOperation(String operId, String defaultCaption, String captionKey) {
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
