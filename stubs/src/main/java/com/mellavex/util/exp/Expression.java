// Stand-in for the platform's expression engine: a formula text, compiled on demand and evaluated.
package com.mellavex.util.exp;

import com.mellavex.jdbc.FormatExpToSqlExp;

import java.io.Serializable;

/** Also used as a plain SQL-like query condition: the text is kept as given and parsed only by compile. */
public class Expression implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String text;
	private transient volatile ExpressionNode root;

	public Expression(String text) {
		this.text = text;
	}

	public void compile(ExpCompilerHelper h) {
		compile(h, new ExpressionCompiler());
	}

	public void compile(ExpCompilerHelper h, ExpressionCompiler c) {
		root = c.compile(text, h);
	}

	public boolean isCompiled() {
		return root != null;
	}

	public ExpressionNode getRootNode() {
		return root;
	}

	public char getReturnType() {
		return node().getReturnType();
	}

	public Object evaluateObject(ExpEvaluateHelper h) {
		return node().evaluate(h);
	}

	public boolean evaluateBoolean(ExpEvaluateHelper h) {
		return ExpUtil.obj2bool(evaluateObject(h));
	}

	public String evaluateString(ExpEvaluateHelper h) {
		Object v = evaluateObject(h);
		return v == null ? null : ExpUtil.str(v);
	}

	/** The compiled tree as SQL text, built by fmt.formatNode(parent, node) from the root (parent null) down. */
	public String formatZz(FormatExpToSqlExp fmt) {
		return node().formatZz(fmt, false, null);
	}

	private ExpressionNode node() {
		ExpressionNode n = root;
		if (n == null)
			throw new ExpException("Expression is not compiled: " + text);
		return n;
	}

	public String toString() {
		return text;
	}
}
