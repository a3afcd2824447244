// Stand-in for the platform's server settings store.
package com.mellavex.ecore.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.stereotype.Component;

/** Keeps the server settings in conf/server.properties under the work folder. */
@Component
public class ServerConfigService {
	private final File file;

	public ServerConfigService(WorkDir workDir) {
		file = new File(workDir.getWorkDir(), "conf" + File.separator + "server.properties");
	}

	public synchronized ServerConfigBean getServerConf() {
		ServerConfigBean bean = new ServerConfigBean();
		if (!file.isFile())
			return bean;
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		p.stringPropertyNames().forEach(k -> bean.props.put(k, p.getProperty(k)));
		return bean;
	}

	/** Merges the bean's settings into the stored ones. */
	public synchronized void save(ServerConfigBean partial) {
		Properties p = new Properties();
		p.putAll(getServerConf().props);
		partial.props.forEach((k, v) -> {
			if (v == null)
				p.remove(k);
			else
				p.setProperty(k, v);
		});
		try {
			file.getParentFile().mkdirs();
			try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				p.store(w, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
