// Stand-in for the platform's REST reply, serialised to JSON.
package com.mellavex.eweb.result;

import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;

/** {"status":200|500|..,"message":..,"data":..}; status is 0 until set. */
public class RestResultInfo<T> {
	private int status;
	private String message;
	private T data;

	public void setOk() {
		status = 200;
	}

	public void setException(Throwable e) {
		status = 500;
		message = StrFunc.exceptionMsg2str(e);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String toJSONString() {
		return JsonUtils.toJSONString(this);
	}
}
