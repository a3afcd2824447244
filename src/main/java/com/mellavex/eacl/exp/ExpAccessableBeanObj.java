/*
 * Wraps any object so that expressions can read its properties through a lazily built DynaBean and
 * call its public no-argument methods by reflection.
 */
package com.mellavex.eacl.exp;

import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionAccessable;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.reflect.DynaBean;

import java.io.Serializable;
import java.lang.reflect.Method;

public class ExpAccessableBeanObj implements ExpressionAccessable,Serializable{
	/**
	 * Transient, so it is left out of serialization. getDynaBean rebuilds it from bean on first
	 * use after deserialization.
	 */
	private transient DynaBean<?> dynaBean;
	
	private Object bean;
	
	public ExpAccessableBeanObj(Object bean){
		this.bean=bean;
	}
	
	/**
	 * Synchronized so that concurrent first calls create just one DynaBean.
	 */
	private synchronized DynaBean<?> getDynaBean(){
		if(dynaBean==null){
			dynaBean=DynaBean.getDynaBean(bean);
		}
		return dynaBean;
	}
	
	public Object _exp_getProperty(String p, ExpEvaluateHelper h) {
		return getDynaBean().getValue(p);
	}

	public Object _e_x_p_invokeMethod(String m, ExpressionNode node, ExpEvaluateHelper h) {
		try {
			// Only public methods with no parameters are found. A missing method returns null
			// silently, and any other failure prints the stack trace and also returns null.
			Method method = bean.getClass().getMethod(m ,null );
			return method.invoke(bean, null);
		} catch (NoSuchMethodException noMethodException) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Has no primitive form of its own and hands back the caller's default unchanged.
	 */
	public Object _e_x_p_getPrimitValue(Object def) {
		return def;
	}
}
