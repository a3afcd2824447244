// Stand-in for the platform's expression engine: one node of a compiled expression tree.
package com.mellavex.util.exp;

import com.mellavex.jdbc.FormatExpToSqlExp;
import com.mellavex.util.exp.util.ExpVarParams;

import java.util.Arrays;

public class ExpressionNode {
	/** 1 operator, 2 function (or method call on the right of '.'), 3 constant, 4 variable or member name. */
	private final int type;
	private final ExpFuncOp fo;
	private final ExpressionNode[] nodes;
	private final char returnType;
	private final ExpConstData constData;
	private final ExpVar var;

	public ExpressionNode(ExpConstData c) {
		this(3, null, null, c.getType(), c, null);
	}

	public ExpressionNode(ExpFuncOp op, ExpressionNode[] children, int count, char returnType) {
		this(op.isFunc() ? 2 : 1, op, Arrays.copyOf(children, count), returnType, null, null);
	}

	ExpressionNode(ExpVar v) {
		this(4, null, null, v.getType(), null, v);
	}

	/** A method call: var names the method, children are the arguments. */
	ExpressionNode(ExpVar method, ExpressionNode[] args) {
		this(2, ExpressionCompiler.METHOD, args, '*', null, method);
	}

	private ExpressionNode(int type, ExpFuncOp fo, ExpressionNode[] nodes, char returnType, ExpConstData c, ExpVar v) {
		this.type = type;
		this.fo = fo;
		this.nodes = nodes;
		this.returnType = returnType;
		this.constData = c;
		this.var = v;
	}

	public int getType() {
		return type;
	}

	public ExpressionNode[] getNodes() {
		return nodes;
	}

	public ExpressionNode getNode(int i) {
		return nodes[i];
	}

	public int getNodeCount() {
		return nodes == null ? 0 : nodes.length;
	}

	public ExpVar getVar() {
		return var;
	}

	/** The descriptor of an operator or function node; null for constants and variables. */
	public ExpFuncOp getOp() {
		return fo;
	}

	public ExpFuncOp getFunc() {
		return type == 2 ? fo : null;
	}

	public ExpConstData getConstData() {
		return constData;
	}

	public boolean isOperator() {
		return type == 1;
	}

	public boolean isFunc() {
		return type == 2;
	}

	public boolean isConst() {
		return type == 3;
	}

	public char getReturnType() {
		return returnType;
	}

	/** SQL text of this subtree through fmt; with bracket, a binary operator (other than '.') is put in parentheses. */
	public String formatZz(FormatExpToSqlExp fmt, boolean bracket, ExpressionNode parent) {
		String s = fmt.formatNode(parent, this);
		return bracket && type == 1 && nodes.length == 2 && fo.getIndex() != 35 ? "(" + s + ")" : s;
	}

	/** Value of this subtree: Long, Double, String, Boolean, Calendar or an object from the helper. */
	public Object evaluate(ExpEvaluateHelper h) {
		switch (type) {
		case 3:
			return constData.getValue();
		case 4:
			return evalVar(h);
		case 2:
			return evalFunc(h);
		}
		int ix = fo.getIndex();
		if (ix == 35)
			return evalMember(h);
		if (ix == 12 || ix == 13) {
			boolean a = ExpUtil.obj2bool(nodes[0].evaluate(h));
			return ix == 12 ? a && ExpUtil.obj2bool(nodes[1].evaluate(h)) : a || ExpUtil.obj2bool(nodes[1].evaluate(h));
		}
		if (ix == 15)
			return !ExpUtil.obj2bool(nodes[0].evaluate(h));
		Object a = ExpUtil.prim(nodes[0].evaluate(h));
		if (ix == 5)
			return ExpUtil.isIntegral(a) ? (Object) (-ExpUtil.obj2long(a)) : (Object) (-ExpUtil.obj2double(a));
		Object b = ExpUtil.prim(nodes[1].evaluate(h));
		switch (ix) {
		case 6:
			return ExpUtil.compare(a, b) == 0;
		case 11:
		case 21:
			return ExpUtil.compare(a, b) != 0;
		case 7:
		case 8:
		case 9:
		case 10:
			if (a == null || b == null)
				return false;
			int c = ExpUtil.compare(a, b);
			return ix == 7 ? c < 0 : ix == 8 ? c <= 0 : ix == 9 ? c > 0 : c >= 0;
		case 1:
			if (isText(a) || isText(b))
				return ExpUtil.str(a) + ExpUtil.str(b);
		}
		if (ix == 4 || !ExpUtil.isIntegral(a) && a != null || !ExpUtil.isIntegral(b) && b != null) {
			double x = ExpUtil.obj2double(a), y = ExpUtil.obj2double(b);
			if (ix == 4 && y == 0)
				throw new ExpException("Division by zero");
			double r = ix == 1 ? x + y : ix == 2 ? x - y : ix == 3 ? x * y : x / y;
			return ix == 4 && r == Math.rint(r) && ExpUtil.isIntegral(a) && ExpUtil.isIntegral(b) ? (Object) (long) r : (Object) r;
		}
		long x = ExpUtil.obj2long(a), y = ExpUtil.obj2long(b);
		return ix == 1 ? x + y : ix == 2 ? x - y : x * y;
	}

	private static boolean isText(Object o) {
		return o != null && !(o instanceof Number) && !(o instanceof Boolean);
	}

	private Object evalVar(ExpEvaluateHelper h) {
		if (h == null)
			throw new ExpException("No evaluation helper for variable " + var.getName());
		switch (var.getType()) {
		case 'C':
			String s = h.getString(var, h);
			return s == null && var instanceof ExpVarParams ? ((ExpVarParams) var).getDefaultValue() : s;
		case 'I':
			return h.getInt(var, h);
		case 'N':
			return h.getDouble(var, h);
		case 'L':
			return h.getBoolean(var, h);
		default:
			return h.getObject(var, h);
		}
	}

	private Object evalMember(ExpEvaluateHelper h) {
		Object obj = nodes[0].evaluate(h);
		ExpressionNode m = nodes[1];
		String name = m.var.getName();
		if (obj == null)
			return null;
		if (!(obj instanceof ExpressionAccessable))
			throw new ExpException("Cannot read '" + name + "' of a value that is not an object: " + obj);
		ExpressionAccessable ea = (ExpressionAccessable) obj;
		return m.type == 2 ? ea._e_x_p_invokeMethod(name, m, h) : ea._exp_getProperty(name, h);
	}

	private Object evalFunc(ExpEvaluateHelper h) {
		if (fo == ExpressionCompiler.IF)
			return ExpUtil.obj2bool(nodes[0].evaluate(h)) ? nodes[1].evaluate(h) : nodes.length > 2 ? nodes[2].evaluate(h) : null;
		if (fo == ExpressionCompiler.TOCHAR)
			return ExpUtil.toChar(nodes[0].evaluate(h), nodes.length > 1 ? ExpUtil.str(nodes[1].evaluate(h)) : "YYYYMMDD");
		if (fo == ExpressionCompiler.METHOD)
			throw new ExpException("Method " + var.getName() + "() called without an object");
		if (h == null)
			throw new ExpException("No evaluation helper for function " + fo.getName());
		switch (fo.getReturnType()) {
		case 'C':
			return h.calcFuncStr(this, h);
		case 'I':
			return h.calcFuncInt(this, h);
		case 'N':
			return h.calcFuncDouble(this, h);
		case 'L':
			return h.calcFuncBool(this, h);
		default:
			return h.calcFuncObject(this, h);
		}
	}
}
