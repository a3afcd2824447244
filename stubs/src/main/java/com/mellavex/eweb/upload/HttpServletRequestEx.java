// Stand-in for the platform's multipart request wrapper.
package com.mellavex.eweb.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * The uploaded files of a multipart request as FileItems (temporary copies, removed by deleteUploadFiles).
 * Takes the parts Spring's multipart resolver has parsed; without one it parses the request with commons-fileupload.
 */
public class HttpServletRequestEx extends HttpServletRequestWrapper {
	private final List<FileItem> files = new ArrayList<>();
	private final Map<String, String> fields = new HashMap<>();

	public HttpServletRequestEx(HttpServletRequest req) {
		super(req);
		DiskFileItemFactory factory = new DiskFileItemFactory();
		try {
			MultipartHttpServletRequest mp = WebUtils.getNativeRequest(req, MultipartHttpServletRequest.class);
			if (mp != null) {
				for (List<MultipartFile> l : mp.getMultiFileMap().values())
					for (MultipartFile f : l) {
						if (!StringUtils.hasText(f.getOriginalFilename()))
							continue; // a file input left empty
						FileItem item = factory.createItem(f.getName(), f.getContentType(), false, f.getOriginalFilename());
						try (InputStream in = f.getInputStream(); OutputStream out = item.getOutputStream()) {
							in.transferTo(out);
						}
						files.add(item);
					}
			} else if (ServletFileUpload.isMultipartContent(req)) {
				String enc = req.getCharacterEncoding() != null ? req.getCharacterEncoding() : StandardCharsets.UTF_8.name();
				for (FileItem item : new ServletFileUpload(factory).parseRequest(req)) {
					if (item.isFormField())
						fields.putIfAbsent(item.getFieldName(), item.getString(enc));
					else if (StringUtils.hasText(item.getName()))
						files.add(item);
					else
						item.delete();
				}
			}
		} catch (IOException e) {
			deleteUploadFiles();
			throw new UncheckedIOException(e);
		} catch (FileUploadException e) {
			throw new IllegalStateException("cannot read the multipart request: " + e.getMessage(), e);
		}
	}

	/** The uploaded files in request order; empty when there are none. */
	public FileItem[] getFiles() {
		return files.toArray(new FileItem[0]);
	}

	/** A form field of the multipart body, or else the request parameter. */
	@Override
	public String getParameter(String name) {
		String v = fields.get(name);
		return v != null ? v : super.getParameter(name);
	}

	/** Removes the temporary files of the uploads. */
	public void deleteUploadFiles() {
		files.forEach(FileItem::delete);
	}
}
