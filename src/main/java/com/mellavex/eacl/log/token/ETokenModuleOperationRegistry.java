/*
 * Registers the token-management operations with the operation-log system. These cover getting a
 * token as a third party or as a system user, refreshing it, invalidating it, and using it for
 * password-free access. getAllOperations returns every enum constant in declaration order, and all
 * constants report one shared module whose id is ETOK000000.
 */
package com.mellavex.eacl.log.token;

import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.log.extend.OperationModule;
import com.mellavex.ecore.log.extend.SystemModuleOperationRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * <br/>类描述: 令牌token操作路径注册器, 以及常量操作日志类类型定义
 */
@Component
public class ETokenModuleOperationRegistry implements SystemModuleOperationRegistry {
	/**
	 * 令牌token模块, 所有操作
	 */
	@Override
	public List<Operation> getAllOperations() {
		Operation[] logOperations = ETokenOperation.values();
		// The list is fixed-size and backed by a new copy of the constants from values(), so
		// changing an entry never affects the enum.
		return Arrays.asList(logOperations);
	}

	@Override
	public Set<String> getFilterOperIds() {
		return null;
	}

	/**
	 * Each constant binds an id, a default caption and a caption key; all share the module below.
	 */
	public enum ETokenOperation implements Operation {
		/**
		 * Ids are unique across the constants. Variants of one action reuse its suffix with
		 * different digits, as GT does for both ways of getting a token.
		 */
		OP_GETTHIRDTOKEN("ETOK0000GT", "第三方获取令牌token",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.getthirdtoken"), // 操作日志-第三方获取令牌
		OP_GETSYSTOKEN("ETOK0001GT", "系统用户获取令牌token",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.getsystoken"), // 操作日志-系统用户获取令牌
		OP_REFRESHTOKEN("ETOK0000RF", "刷新令牌token",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.refreshtoken"), // 操作日志-刷新令牌
		OP_INVALIDTOKEN("ETOK0000IV", "失效令牌token",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.invalidtoken"), // 操作日志-失效令牌
		OP_USETOKEN("ETOK0000US", "携带令牌token免密访问",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.usetoken"), // 操作日志-令牌免密访问
		OP_USESYSTOKEN("ETOK0001US", "系统内携带令牌token免密访问",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.usesystoken"), // 操作日志-系统内令牌免密访问
		OP_USETHIRDTOKEN("ETOK0002US", "第三方携带令牌token免密访问",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.usethirdtoken"), // 操作日志-第三方令牌免密访问
		/**
		 * The lone semicolon ends the constant list, so a new constant can be added above it after
		 * a comma.
		 */
		;
		private static final OperationModule module = new OperationModule("ETOK000000", "令牌管理",
				"com.mellavex.eacl.log.token.etokenmoduleoperationregistry.tokenmanager");
		private String operId;
		private String defaultCaption;
		private String captionKey;

		ETokenOperation(String operId, String defaultCaption, String captionKey) {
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
