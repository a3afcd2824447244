/*
 * Typed accessors over the parameter context for organization queries: a point in time stored as
 * epoch milliseconds and a count-only flag, each kept under a fully qualified key.
 */
package com.mellavex.eacl.org;

import com.mellavex.eweb.util.AbsParamContext;
import com.mellavex.eweb.util.ParamContext;
import com.mellavex.util.StrFunc;

import java.util.Calendar;

/**
 * 组织机构上下文
 */
public class OrgContext extends AbsParamContext implements ParamContext {
	private static final long serialVersionUID = 6902912459539593808L;
	public static final String DATE = "com.mellavex.eacl.org.date";
	public static final String ONLYCNT = "com.mellavex.eacl.org.onlycnt";
	
	public long getDate() {
		Long date = getContext(DATE, Long.class);		
		// With no date set, this returns the current time, so callers get the present moment by
		// default.
		return date != null?date:System.currentTimeMillis();
	}
	public void setDate(Calendar date) {
		// A null calendar is ignored and leaves any earlier date in place.
		if (date != null) {
			setContext(DATE, date.getTimeInMillis());
		}
	}
	public boolean isOnlyCnt(){
		Boolean onlyCnt =getContext(ONLYCNT, Boolean.class);
		return StrFunc.parseBoolean(onlyCnt,false); 
	};
	public void setOnlyCnt(Boolean onlyCnt){
		setContext(ONLYCNT, onlyCnt);
	};
}
