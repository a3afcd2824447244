/*
 * Loads XML config documents kept in a VFS directory and falls back to a classpath copy when the
 * VFS file is missing. getVfsFile uses the name that FileFunc.extractFileName takes from the path
 * and places it under ROOTVFS. loadConfigFile writes the classpath default into VFS on first use,
 * so later calls read the VFS copy. loadBakConfigFile returns the bundled org config without
 * storing it.
 */
package com.mellavex.eacl.util;

import com.mellavex.ecore.util.VfsUtils;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.vfs2.VfsFile2;

import java.io.InputStream;

import org.w3c.dom.Document;

public class VfsHelper {
	public static final String ROOTVFS = "/root/products/eacl/";

	public static Document loadConfigFile(String configFile) {
		VfsFile2 file = getVfsFile(configFile);
		// A null or missing entry, or one that is not a file, triggers the classpath load, which
		// also saves the document into VFS.
		if (file == null || !file.exists() || !file.isFile()) {
			try {
				return loadConfigFileDefault(configFile);
			} catch (Exception e) {
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
		return (Document) file.getAsXml();
	}

	public static VfsFile2 getVfsFile(String configFile) {
		String fileName = FileFunc.extractFileName(configFile, true);
		VfsFile2 file = VfsUtils.getVfsFile(ROOTVFS + fileName);
		return file;
	}

	public static Document loadConfigFileDefault(String configFile) throws Exception {
		// Per Class.getResourceAsStream, a path without a leading '/' is resolved relative to this
		// class's package.
		InputStream in = VfsHelper.class.getResourceAsStream(configFile);
		try {
			Document doc = XmlFunc.getDocument(in);
			saveConfigFile2Vfs(configFile, doc);
			return doc;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static void saveConfigFile2Vfs(String configFile, Document doc) {
		VfsFile2 vfsFile = getVfsFile(configFile);
		vfsFile.saveAsXml(doc, "UTF-8");
	}

	public static Document loadBakConfigFile() {
		//判断备份文件是否存在，不存在时加载默认配置
		VfsFile2 file = getVfsFile("root/config/org/orgmgr-config-bak.xml");
		if (file == null || !file.exists() || !file.isFile()) {
			try {
				// With no backup, the bundled default org config is returned without writing it
				// into VFS.
				return XmlFunc.getDocumentFrom("/config/org/orgmgr-config.xml", VfsHelper.class);
			} catch (Exception e) {
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
		return (Document) file.getAsXml();
	}
}
