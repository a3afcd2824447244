// Stand-in for the platform's expression engine: an object whose properties and methods formulas can reach.
package com.mellavex.util.exp;

public interface ExpressionAccessable {
	Object _exp_getProperty(String name, ExpEvaluateHelper h);

	/** argsNode.getNode(i) are the call's argument nodes. */
	Object _e_x_p_invokeMethod(String name, ExpressionNode argsNode, ExpEvaluateHelper h);

	Object _e_x_p_getPrimitValue(Object def);
}
