// Stand-in for the platform's expression engine: supplies variable values and custom functions at evaluation.
package com.mellavex.util.exp;

public interface ExpEvaluateHelper {
	Object getObject(ExpVar var, ExpEvaluateHelper h);

	long getInt(ExpVar var, ExpEvaluateHelper h);

	double getDouble(ExpVar var, ExpEvaluateHelper h);

	boolean getBoolean(ExpVar var, ExpEvaluateHelper h);

	String getString(ExpVar var, ExpEvaluateHelper h);

	ExpVarArray getArray(ExpVar var, ExpEvaluateHelper h);

	long calcFuncInt(ExpressionNode node, ExpEvaluateHelper h);

	String calcFuncStr(ExpressionNode node, ExpEvaluateHelper h);

	double calcFuncDouble(ExpressionNode node, ExpEvaluateHelper h);

	boolean calcFuncBool(ExpressionNode node, ExpEvaluateHelper h);

	Object calcFuncObject(ExpressionNode node, ExpEvaluateHelper h);
}
