// Stand-in for the platform's formula-to-SQL translator.
package com.mellavex.jdbc;

import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.util.exp.ExpConstData;
import com.mellavex.util.exp.ExpException;
import com.mellavex.util.exp.ExpFuncOp;
import com.mellavex.util.exp.ExpressionNode;

/** Turns a compiled expression into a SQL condition; Expression.formatZz calls formatNode for each node. */
public class FormatExpToSqlExp {
	private final Dialect dialect;

	public FormatExpToSqlExp(Dialect dialect) {
		this.dialect = dialect;
	}

	protected Dialect getDialect() {
		return dialect;
	}

	/** The value of a constant (sub)expression as a string, e.g. a ToChar format. */
	protected String evalstr(ExpressionNode n) {
		if (n.isConst())
			return n.getConstData().toString();
		Object v = n.evaluate(null);
		return v == null ? "" : String.valueOf(v);
	}

	public String formatNode(ExpressionNode pnode, ExpressionNode nd) {
		if (nd.isConst()) {
			ExpConstData c = nd.getConstData();
			if (c.getType() == 'C')
				return "'" + c.toString().replace("'", "''") + "'";
			return c.getType() == 'L' ? (c.toBoolean() ? "1=1" : "1=0") : c.toString();
		}
		if (nd.getType() == 4)
			return nd.getVar().getName();
		ExpFuncOp op = nd.getOp();
		String[] a = new String[nd.getNodeCount()];
		for (int i = 0; i < a.length; i++)
			a[i] = nd.getNode(i).formatZz(this, nd.isOperator(), nd);
		if (nd.isFunc()) {
			if (op.getIndex() == 20 && "IF".equalsIgnoreCase(op.getName()))
				return dialect.funcIf(a[0], a[1], a.length > 2 ? a[2] : "null");
			if (op.getIndex() == 79)
				return dialect.funcDateToChar(a[0], a.length > 1 ? evalstr(nd.getNode(1)) : "YYYYMMDD");
			if (nd.getVar() != null)
				throw new ExpException("Method call " + nd.getVar().getName() + "() cannot be turned into SQL");
			return op.getName() + "(" + String.join(", ", a) + ")";
		}
		switch (op.getIndex()) {
		case 35:
			return a[0] + "." + a[1];
		case 5:
			return "-" + a[0];
		case 15:
			return "NOT (" + a[0] + ")";
		case 1:
			if (nd.getNode(0).getReturnType() == 'C' || nd.getNode(1).getReturnType() == 'C')
				return dialect.funcStrCat(a[0], a[1]);
		}
		String s = op.getName();
		return a[0] + " " + ("!=".equals(s) ? "<>" : s.toUpperCase()) + " " + a[1];
	}
}
