// Stand-in for the platform's response buffer for AJAX ("JS") actions.
package com.mellavex.eweb;

import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Text (getWriter) and bytes (getOutputStream) go to one buffer that writeTo sends; a failed result sends a JSON error instead. */
public class ClientResult {
	private static final String ATTR = ClientResult.class.getName();
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private PrintWriter writer;
	private String contentType, errorMessage, errorDetail;
	private boolean failed;

	private ClientResult() {
	}

	/** One result per request: later calls in the same request get the same buffer. */
	public static ClientResult getInstance(HttpServletRequest req, HttpServletResponse res) {
		ClientResult r = (ClientResult) req.getAttribute(ATTR);
		if (r == null)
			req.setAttribute(ATTR, r = new ClientResult());
		return r;
	}

	public PrintWriter getWriter() {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(buf, StandardCharsets.UTF_8));
		return writer;
	}

	public OutputStream getOutputStream() {
		if (writer != null)
			writer.flush();
		return buf;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Marks the result failed, with the messages of e and its causes and its stack trace. */
	public void setResultException(Throwable e) {
		failed = true;
		errorMessage = StrFunc.exceptionMsg2str(e);
		errorDetail = StrFunc.exception2str(e);
	}

	/** Marks the result failed with msg only. */
	public void setResultError(String msg) {
		failed = true;
		errorMessage = msg;
		errorDetail = null;
	}

	/**
	 * Sends the buffer with its content type (by default that of the bytes written to getOutputStream, else text/plain UTF-8), or on failure status 500 and
	 * {"success":false,"message":..,"detail":stack}. Does nothing once the action has committed the response itself.
	 */
	public void writeTo(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (writer != null)
			writer.flush();
		if (res.isCommitted())
			return;
		byte[] b;
		if (failed) {
			res.resetBuffer();
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			res.setContentType("application/json; charset=UTF-8");
			ObjectNode o = JsonUtils.createObj().put("success", false).put("message", errorMessage);
			if (errorDetail != null)
				o.put("detail", errorDetail);
			b = o.toString().getBytes(StandardCharsets.UTF_8);
		} else if (buf.size() > 0 || contentType != null) {
			b = buf.toByteArray();
			// bytes given without a content type (an image) are sent as what they are
			String guessed = contentType == null && writer == null ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b)) : null;
			res.setContentType(contentType != null ? contentType : guessed != null ? guessed : "text/plain; charset=UTF-8");
		} else
			return;
		try {
			res.getOutputStream().write(b);
		} catch (IllegalStateException e) {
			// the action already took the response's writer
			res.getWriter().write(new String(b, StandardCharsets.UTF_8));
		}
	}
}
