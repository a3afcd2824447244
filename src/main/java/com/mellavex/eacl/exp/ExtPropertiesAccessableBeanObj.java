/*
 * Base class for objects with case-insensitive extension fields that can also answer expression
 * property reads, method calls and primitive-value requests. All three expression methods are
 * delegated to an ExpAccessableBeanObj wrapped around the object itself.
 */
package com.mellavex.eacl.exp;

import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionAccessable;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.reflect.ExtFieldNameIgnoreCase;
import com.mellavex.util.reflect.ExtProperties;

import java.io.Serializable;

public class ExtPropertiesAccessableBeanObj extends ExtFieldNameIgnoreCase implements ExpressionAccessable, ExtProperties, Serializable {
	private ExpressionAccessable beanAccesable;

	public ExtPropertiesAccessableBeanObj() {
		// The delegate wraps this object, so expressions read this object's own properties and
		// methods.
		beanAccesable = new ExpAccessableBeanObj(this);
	}

	public Object _e_x_p_getPrimitValue(Object def) {
		return beanAccesable._e_x_p_getPrimitValue(def);
	}

	public Object _e_x_p_invokeMethod(String m, ExpressionNode node, ExpEvaluateHelper h) {
		return beanAccesable._e_x_p_invokeMethod(m, node, h);
	}

	public Object _exp_getProperty(String p, ExpEvaluateHelper h) {
		return beanAccesable._exp_getProperty(p, h);
	}

	/**
	 * The shallow copy would share the delegate, which still wraps the original. A new delegate is
	 * therefore built around the clone so that expressions read the clone's values.
	 */
	@Override
	protected Object clone() {
		ExtPropertiesAccessableBeanObj clone = null;
		try {
			clone = (ExtPropertiesAccessableBeanObj) super.clone();
		} catch (CloneNotSupportedException e) {
			// If cloning fails, the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		if (clone != null) {
			clone.beanAccesable = new ExpAccessableBeanObj(clone);
		}
		return clone;

	}

}
