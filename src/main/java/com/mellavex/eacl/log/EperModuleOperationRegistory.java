/*
 * Registers the personal-settings operations (password, skin, UKey password and UKey binding) with
 * the operation-log system. getAllOperations lists every constant of the nested enum, and each
 * constant reports the same shared module.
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
 * <br/>类描述: 个人设置(密码、皮肤、UKey)操作路径注册器, 以及常量操作日志类类型定义
 */
@Component
public class EperModuleOperationRegistory implements SystemModuleOperationRegistry {

    @Override
    public List<Operation> getAllOperations() {
        Operation[] logOperations = EperLogOperation.values();
        // values() returns a fresh array on each call, and Arrays.asList wraps it in a fixed-size
        // list, so callers cannot add or remove entries.
        return Arrays.asList(logOperations);
    }

    @Override
    public Set<String> getFilterOperIds() {
        return null;
    }

    public enum EperLogOperation implements Operation {

        /**
         * Each constant gives the logged operation id, a default caption and an i18n key for the
         * caption. The ids share the EPER prefix with the module id EPER000000.
         */
        OP_EDITUSERPW("EPER0001MP", "修改密码", "com.mellavex.eacl.log.epermoduleoperationregistory.edituserpw"),
        OP_EDITUSERSKIN("EPER0001MS", "修改皮肤", "com.mellavex.eacl.log.epermoduleoperationregistory.edituserskin"),
        OP_MODIFYUKEYPW("EPER0002MP", "修改UKey密码", "com.mellavex.eacl.log.epermoduleoperationregistory.modifyukeypw"),
        OP_USERBINDUKEY("EPER0002BD", "绑定UKey", "com.mellavex.eacl.log.epermoduleoperationregistory.userbindukey");

        /**
         * One static module instance is shared by all four constants. It is initialised right
         * after the constants, before any getModule call can run.
         */
        private static final OperationModule module = new OperationModule("EPER000000", "个人设置",
                "com.mellavex.eacl.log.epermoduleoperationregistory.personal");

        private String operId;
        private String defaultCaption;
        private String captionKey;

        EperLogOperation(String operId, String defaultCaption, String captionKey) {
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
