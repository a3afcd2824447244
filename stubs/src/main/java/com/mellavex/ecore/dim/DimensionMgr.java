// Stand-in for the platform's code-group manager bean: each group is <workdir>/dim/<name>.properties, lines code=caption.
package com.mellavex.ecore.dim;

import com.mellavex.ecore.server.WorkDir;
import com.mellavex.exception.RuntimeException4I18N;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("platform_dimensionmgr")
public class DimensionMgr implements IDimensionMgr {
	private static final String EXT = ".properties";
	@Autowired
	private WorkDir workDir;
	/** Loaded groups with the file time they were read at; a changed file is read again. */
	private final Map<String, Dimension> cache = new ConcurrentHashMap<>();

	private File dir() {
		return new File(workDir.getWorkDir(), "dim");
	}

	public IDimension getDimension(String name) {
		return getDimension(name, false);
	}

	public IDimension getDimension(String name, boolean throwIfMissing) {
		File f = name == null ? null : new File(dir(), name + EXT);
		if (f == null || !f.isFile()) {
			if (throwIfMissing)
				throw new RuntimeException4I18N("com.mellavex.ecore.dim.dimensionmgr.nodim", "代码组{0}不存在", name);
			return null;
		}
		Dimension d = cache.get(name);
		if (d == null || d.time != f.lastModified())
			cache.put(name, d = load(name, f));
		return d;
	}

	private static Dimension load(String name, File f) {
		Dimension d = new Dimension(name);
		d.time = f.lastModified();
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				int i = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || i <= 0)
					continue;
				d.tree.add(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return d;
	}

	public IDimensionDefine[] getDimensionDefines() {
		File[] files = dir().listFiles((d, n) -> n.endsWith(EXT));
		if (files == null)
			return new IDimensionDefine[0];
		return Arrays.stream(files).map(File::getName).sorted().map(n -> new Dimension(n.substring(0, n.length() - EXT.length())))
				.toArray(IDimensionDefine[]::new);
	}

	private static class Dimension implements IDimension, IDimensionDefine {
		private final String name;
		private final DimensionTree tree;
		private long time;

		Dimension(String name) {
			this.name = name;
			this.tree = new DimensionTree(name);
		}

		public String getName() {
			return name;
		}

		public DimensionTree getTree() {
			return tree;
		}
	}
}
