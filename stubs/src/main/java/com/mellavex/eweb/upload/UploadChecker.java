// Stand-in for the platform's upload guard: file type, size and upload rate per user.
package com.mellavex.eweb.upload;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.springframework.stereotype.Component;

@Component
public class UploadChecker {
	/** Size limit in MB when the caller gives none. */
	private static final int DEFAULT_MAX_MB = 100;
	/** Successful uploads allowed per user and upload type within one minute. */
	private static final int MAX_PER_MINUTE = 10;
	private final Map<String, Deque<Long>> uploads = new ConcurrentHashMap<>();

	public void checkCanUpload(FileItem f, String uploadType, String userId, String[] allowedExts, String[] allowedInnerExts) throws IOException {
		checkCanUpload(f, uploadType, userId, allowedExts, allowedInnerExts, DEFAULT_MAX_MB);
	}

	/**
	 * Throws when the file's extension is not in allowedExts, when it is larger than maxMB megabytes, when a zip holds a
	 * file whose extension is not in allowedInnerExts (null: not checked), or when the user uploaded this type too often.
	 */
	public void checkCanUpload(FileItem f, String uploadType, String userId, String[] allowedExts, String[] allowedInnerExts, int maxMB)
			throws IOException {
		String name = f.getName();
		String ext = FileFunc.extractFileExt(name);
		if (allowedExts != null && !contains(allowedExts, ext))
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.upload.badext", "不允许上传此类型的文件：{0}，允许的类型：{1}",
					FileFunc.extractFileName(name, true), String.join(",", allowedExts));
		if (maxMB > 0 && f.getSize() > maxMB * 1024L * 1024L)
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.upload.toolarge", "上传的文件超过{0}MB", maxMB);
		if (allowedInnerExts != null && ".zip".equalsIgnoreCase(ext))
			try (InputStream in = f.getInputStream(); ZipInputStream zin = new ZipInputStream(in)) {
				for (ZipEntry e; (e = zin.getNextEntry()) != null;)
					if (!e.isDirectory() && !contains(allowedInnerExts, FileFunc.extractFileExt(e.getName())))
						ExceptionHandler.throwRuntimeException("com.mellavex.eweb.upload.badinnerext", "压缩文件中不允许包含此类型的文件：{0}，允许的类型：{1}",
								e.getName(), String.join(",", allowedInnerExts));
			}
		Deque<Long> times = uploads.get(key(uploadType, userId));
		if (times != null)
			synchronized (times) {
				prune(times);
				if (times.size() >= MAX_PER_MINUTE)
					ExceptionHandler.throwRuntimeException("com.mellavex.eweb.upload.toooften", "上传过于频繁，请稍后再试");
			}
	}

	/** Records a successful upload of this type by the user, counted by the rate limit. */
	public void updateUploadInfo(String uploadType, String userId) {
		Deque<Long> times = uploads.computeIfAbsent(key(uploadType, userId), k -> new ArrayDeque<>());
		synchronized (times) {
			prune(times);
			times.addLast(System.currentTimeMillis());
		}
	}

	private static void prune(Deque<Long> times) {
		long from = System.currentTimeMillis() - 60_000;
		while (!times.isEmpty() && times.peekFirst() < from)
			times.removeFirst();
	}

	private static String key(String uploadType, String userId) {
		return uploadType + '\n' + userId;
	}

	private static boolean contains(String[] exts, String ext) {
		for (String e : exts)
			if (e.equalsIgnoreCase(ext))
				return true;
		return false;
	}
}
