/*
 * Base for repositories over tables in a third-party database: each session is opened fresh on the
 * data source named in the role configuration, and table repair does nothing.
 */
package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.SessionFactory;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.vfs2.VfsFile2;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 第三方库表仓库基类
 *
 * @param <T>
 */
public abstract class AbstractThirdRepository<T extends IdEntity> extends AbstractRepository<T> {

	private static final Logger log = LoggerFactory.getLogger(AbstractThirdRepository.class);

	@Autowired
	private RoleConfig roleConfig;
	/**
	 * 修复表结构，第三方库表不做处理
	 */
	public void repairTable(){

	}

	/**
	 * Seeds the definition file when it is absent and parses it. It then removes that entity from
	 * the shared manager by name so it is not left registered there, and closes the stream
	 * quietly.
	 */
	protected EntityInfo<T> loadEntityInfo(String path){
		//先检查配置文件是否存在，如果不存在，将配置文件复制种子
		VfsFile2 vfsFile = VfsHelper.getVfsFile(path);
		if(!vfsFile.exists()) {
			VfsHelper.loadConfigFile(path);
		}

		VfsFile2 file = VfsHelper.getVfsFile(path);
		final InputStream in = file.getInputStream();
		try {
			EntityInfo<T> entityInfo = entityInfoManager.loadEntityFrom(in);
			entityInfoManager.remove(entityInfo.getEntityName());
			return entityInfo;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * 返回从角色配置的数据源新打开的session
	 *
	 * @return {@link Session}.
	 */
	@Override
	protected Session getCurrentSession() {
		return getSession() ;
	}

	/**
	 * Every call opens a new session; the caller must close it, as closeCurrentSession does.
	 */
	public Session getSession() {
		String ds=roleConfig.getDs();
		SessionFactory factory = entityInfoManager.getSessionFactory(ds);
		Session session = factory.openSession();
		return session;
	}

	protected void closeCurrentSession(Session session) {
		session.close() ;
	}

	protected void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
	}
}
