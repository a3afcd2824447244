/*
 * Loads role settings at startup from a properties file in the virtual file system. If that file
 * doesn't exist yet, it is first seeded from a bundled resource. After seeding, only the VFS copy
 * is read, so edits there take effect. Any exception is logged, and the fields keep their Java
 * defaults: false, null and false.
 */
package com.mellavex.eacl.role;

import com.mellavex.ecore.util.IOUtils;
import com.mellavex.ecore.util.VfsUtils;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.VfsFile2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * 角色配置.
 * <p>
 */
@Configuration
public class RoleConfig {

	private final static Logger slf4j = LoggerFactory.getLogger(RoleConfig.class);

	public static final String VFS_ROLE_CONFIG = "/root/products/eacl/role/roleconfig.properties";

	public static final String FILE_ROLE_CONFIG = "/config/role/roleconfig.properties";

	/**
	 * 是否启用第三方角色
	 */
	private boolean enableThirdRole;

	/**
	 * 角色所使用的数据源
	 */
	private String ds;

	/**
	 * 是否启用用户和角色的关联关系
	 */
	private boolean enableRelation;

	@PostConstruct
	public void init() {
		try {
			VfsFile2 vfsFile = VfsUtils.getVfsFile(VFS_ROLE_CONFIG);

			InputStream inputStream = null;
			// First run: the bundled default is copied into the VFS path, which is created first,
			// so the file exists for the read below.
			if (!vfsFile.exists()) {
				inputStream = FileFunc.getResourceOverwrite(FILE_ROLE_CONFIG);
				vfsFile.ensureExists(false);
				OutputStream outputStream = vfsFile.getOutputStream();
				try {
					StmFunc.stmTryCopyFrom(inputStream, outputStream);
				} finally {
					// Closed before the same file is read back, so the copied bytes are all in
					// place.
					outputStream.close();
				}
			}

			inputStream = vfsFile.getInputStream();
			try {
				Properties prop = new Properties();
				prop.load(inputStream);
				// A missing key is parsed with false as the default.
				this.enableThirdRole = StrFunc.parseBoolean(prop.getProperty("enableThirdRole"),
						false);
				// Falls back to "*" when ds is absent.
				this.ds = prop.getProperty("ds", "*");
				this.enableRelation = StrFunc.parseBoolean(prop.getProperty("enableRelation"),
						false);
			} finally {
				// Closed quietly, so a close failure doesn't reach the catch block.
				IOUtils.closeQuietly(inputStream);
			}

		} catch (Exception e) {
			// Failures are logged rather than thrown, so startup continues with default settings.
			slf4j.error(I18N.getString("com.mellavex.eacl.role.roleconfig.loadroleconfigerror", "加载第三方角色配置失败，原因如下:{0}", new Object[] { StrFunc.exception2str(e) }));
		}
	}

	public boolean isEnableThirdRole() {
		return enableThirdRole;
	}

	public void setEnableThirdRole(boolean enableThirdRole) {
		this.enableThirdRole = enableThirdRole;
	}

	public void setEnableRelation(boolean enableRelation) {
		this.enableRelation = enableRelation;
	}

	public boolean isEnableRelation() {
		// The relation counts as enabled only when third-party roles are enabled too. For example,
		// enableRelation=true with enableThirdRole=false gives false.
		return enableThirdRole && this.enableRelation;
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

}
