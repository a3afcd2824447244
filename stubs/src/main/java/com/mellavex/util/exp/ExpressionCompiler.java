// Stand-in for the platform's expression engine: parses formula text into an ExpressionNode tree.
package com.mellavex.util.exp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionCompiler {
	private static final Map<String, ExpFuncOp> OPS = new HashMap<>(), FUNCS = new HashMap<>();
	static final ExpFuncOp ADD = op("+", 1), SUB = op("-", 2), MUL = op("*", 3), DIV = op("/", 4), NEG = op("neg", 5), EQ = op("=", 6),
			LT = op("<", 7), LE = op("<=", 8), GT = op(">", 9), GE = op(">=", 10), NE = op("<>", 11), AND = op("and", 12), OR = op("or", 13),
			NOT = op("not", 15), NE2 = op("!=", 21), DOT = op(".", 35);
	/** IF is function 20, so a logical column directly under it gets "='1'" in the role-match SQL. */
	static final ExpFuncOp IF = func("IF", 20, '*'), TOCHAR = func("ToChar", 79, 'C'), METHOD = new ExpFuncOp("method", 0, true, '*');

	private static ExpFuncOp op(String s, int ix) {
		ExpFuncOp o = new ExpFuncOp(s, ix, false, ix == 1 || ix == 2 || ix == 3 || ix == 5 ? 'I' : ix == 4 ? 'N' : ix == 35 ? '*' : 'L');
		OPS.put(s, o);
		return o;
	}

	private static ExpFuncOp func(String s, int ix, char t) {
		ExpFuncOp o = new ExpFuncOp(s, ix, true, t);
		FUNCS.put(s.toUpperCase(), o);
		return o;
	}

	private static final class Tok {
		final int t; // 0 end, 1 number, 2 string, 3 identifier, 4 symbol
		final String s;
		final int p;

		Tok(int t, String s, int p) {
			this.t = t;
			this.s = s;
			this.p = p;
		}
	}

	private boolean canOverrideDefaultFunc;
	private final ArrayDeque<ExpressionNode> stack = new ArrayDeque<>();
	private String text;
	private ExpCompilerHelper helper;
	private List<Tok> toks;
	private int pos;

	public ExpressionCompiler() {
	}

	/** With true, a helper's getFuncInfo is asked before the built-in functions. */
	public void setCanOverrideDefaultFunc(boolean b) {
		canOverrideDefaultFunc = b;
	}

	/** Built-in function by name (case-insensitive): IF, ToChar. */
	protected ExpFuncOp getFuncInfo(String funcName) {
		return funcName == null ? null : FUNCS.get(funcName.toUpperCase());
	}

	/** Operator by symbol: + - * / = <> != < <= > >= and or not . */
	protected ExpFuncOp getOpInfo(String symbol) {
		return symbol == null ? null : OPS.get(symbol.toLowerCase());
	}

	/** Every node the parser builds passes through here on its way to the value stack. */
	protected void pushValue(ExpressionNode node) {
		stack.push(node);
	}

	synchronized ExpressionNode compile(String text, ExpCompilerHelper h) {
		if (text == null || text.trim().isEmpty())
			throw new ExpException("Empty expression");
		this.text = text;
		helper = h;
		stack.clear();
		pos = 0;
		try {
			toks = tokenize(text);
			parseOr();
			if (cur().t != 0)
				throw err("unexpected '" + cur().s + "'", cur().p);
			return stack.pop();
		} finally {
			helper = null;
			toks = null;
			stack.clear();
		}
	}

	private ExpException err(String msg, int p) {
		return new ExpException("Syntax error in expression \"" + text + "\" at position " + (p + 1) + ": " + msg);
	}

	private List<Tok> tokenize(String s) {
		List<Tok> l = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int st = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c)) {
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
					for (i++; i < n && Character.isDigit(s.charAt(i));)
						i++;
				l.add(new Tok(1, s.substring(st, i), st));
			} else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				for (i++;; i++) {
					if (i >= n)
						throw err("unterminated string", st);
					char d = s.charAt(i);
					if (d == c) {
						if (i + 1 < n && s.charAt(i + 1) == c)
							i++;
						else
							break;
					}
					sb.append(d);
				}
				i++;
				l.add(new Tok(2, sb.toString(), st));
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
				for (i++; i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$');)
					i++;
				l.add(new Tok(3, s.substring(st, i), st));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=")) {
					l.add(new Tok(4, two, st));
					i += 2;
				} else if ("=<>+-*/(),.".indexOf(c) >= 0) {
					l.add(new Tok(4, String.valueOf(c), st));
					i++;
				} else
					throw err("unexpected character '" + c + "'", st);
			}
		}
		l.add(new Tok(0, "end of expression", n));
		return l;
	}

	private Tok cur() {
		return toks.get(pos);
	}

	private boolean is(int ahead, String s) {
		Tok t = toks.get(Math.min(pos + ahead, toks.size() - 1));
		return (t.t == 4 || t.t == 3) && t.s.equalsIgnoreCase(s);
	}

	private void expect(String s) {
		if (!is(0, s))
			throw err("expected '" + s + "' but found '" + cur().s + "'", cur().p);
		pos++;
	}

	private ExpressionNode popValue() {
		return stack.pop();
	}

	private void node(ExpFuncOp op, int count, char type) {
		ExpressionNode[] a = new ExpressionNode[count];
		for (int i = count - 1; i >= 0; i--)
			a[i] = popValue();
		pushValue(new ExpressionNode(op, a, count, type));
	}

	private void binary(ExpFuncOp op) {
		ExpressionNode right = stack.pop();
		char a = stack.peek().getReturnType(), b = right.getReturnType(), t = op.getReturnType();
		stack.push(right);
		if (op == ADD && (a == 'C' || b == 'C'))
			t = 'C';
		else if (op == ADD || op == SUB || op == MUL)
			t = a == 'I' && b == 'I' ? 'I' : (a == 'I' || a == 'N') && (b == 'I' || b == 'N') ? 'N' : '*';
		node(op, 2, t);
	}

	private void parseOr() {
		parseAnd();
		while (is(0, "or")) {
			pos++;
			parseAnd();
			binary(OR);
		}
	}

	private void parseAnd() {
		parseNot();
		while (is(0, "and")) {
			pos++;
			parseNot();
			binary(AND);
		}
	}

	private void parseNot() {
		if (is(0, "not") && !is(1, "(")) {
			pos++;
			parseNot();
			node(NOT, 1, 'L');
		} else
			parseCompare();
	}

	private void parseCompare() {
		parseAdd();
		for (ExpFuncOp op; cur().t == 4 && (op = OPS.get(cur().s)) != null && op.getReturnType() == 'L';) {
			pos++;
			parseAdd();
			binary(op);
		}
	}

	private void parseAdd() {
		parseMul();
		while (is(0, "+") || is(0, "-")) {
			ExpFuncOp op = is(0, "+") ? ADD : SUB;
			pos++;
			parseMul();
			binary(op);
		}
	}

	private void parseMul() {
		parseUnary();
		while (is(0, "*") || is(0, "/")) {
			ExpFuncOp op = is(0, "*") ? MUL : DIV;
			pos++;
			parseUnary();
			binary(op);
		}
	}

	private void parseUnary() {
		if (is(0, "-")) {
			pos++;
			parseUnary();
			node(NEG, 1, stack.peek().getReturnType() == 'I' ? 'I' : 'N');
		} else if (is(0, "+")) {
			pos++;
			parseUnary();
		} else
			parseMember();
	}

	private void parseMember() {
		parsePrimary();
		while (is(0, ".")) {
			pos++;
			Tok t = cur();
			if (t.t != 3)
				throw err("member name expected after '.'", t.p);
			pos++;
			ExpressionNode left = stack.peek();
			ExpVar name = new ExpVarImpl(t.s, '*');
			ExpressionNode right;
			boolean method = is(0, "(");
			if (method)
				right = new ExpressionNode(name, args());
			else
				right = new ExpressionNode(name);
			if (helper instanceof ExpCompilerHelper2) {
				ExpCompilerHelper2 h2 = (ExpCompilerHelper2) helper;
				if (method ? !h2.hasMethod(left, t.s) : !h2.hasProperty(left, t.s))
					throw err("unknown " + (method ? "method " : "property ") + t.s, t.p);
			}
			pushValue(right);
			node(DOT, 2, '*');
		}
	}

	/** Parses "(a, b, ...)" and returns the argument nodes. */
	private ExpressionNode[] args() {
		expect("(");
		int n = 0;
		for (boolean more = !is(0, ")"); more; n++) {
			parseOr();
			if (more = is(0, ","))
				pos++;
		}
		expect(")");
		ExpressionNode[] a = new ExpressionNode[n];
		for (int i = n - 1; i >= 0; i--)
			a[i] = popValue();
		return a;
	}

	private void parsePrimary() {
		Tok t = cur();
		if (t.t == 1) {
			pos++;
			boolean dbl = t.s.indexOf('.') >= 0;
			pushValue(new ExpressionNode(dbl ? new ExpConstData(Double.valueOf(t.s), 'N') : new ExpConstData(Long.parseLong(t.s))));
		} else if (t.t == 2) {
			pos++;
			pushValue(new ExpressionNode(new ExpConstData(t.s, 'C')));
		} else if (is(0, "(")) {
			pos++;
			parseOr();
			expect(")");
		} else if (t.t == 3 && is(1, "(")) {
			pos++;
			call(t);
		} else if (t.t == 3 && (is(0, "true") || is(0, "false"))) {
			pos++;
			pushValue(new ExpressionNode(new ExpConstData(Boolean.valueOf(t.s.toLowerCase()), 'L')));
		} else if (t.t == 3 && !is(0, "and") && !is(0, "or") && !is(0, "not")) {
			pos++;
			ExpVar v = helper == null ? null : helper.getExpVar(t.s);
			if (v == null && helper != null && !t.s.startsWith("@"))
				v = helper.getExpVar(t.s.toUpperCase());
			if (v == null)
				throw err("unknown variable " + t.s, t.p);
			pushValue(new ExpressionNode(v));
		} else
			throw err(t.t == 0 ? "unexpected end of expression" : "unexpected '" + t.s + "'", t.p);
	}

	private void call(Tok t) {
		ExpressionNode[] a = args();
		if (t.s.equalsIgnoreCase("not")) {
			if (a.length != 1)
				throw err("Not takes 1 argument", t.p);
			pushValue(new ExpressionNode(NOT, a, 1, 'L'));
			return;
		}
		ExpFuncOp b = getFuncInfo(t.s), f = b;
		if ((b == null || canOverrideDefaultFunc) && helper != null) {
			ExpFuncOp c = helper.getFuncInfo(t.s);
			if (c != null)
				f = c;
		}
		if (f == null)
			throw err("unknown function " + t.s, t.p);
		char type = f.getReturnType();
		if (f == IF) {
			if (a.length < 2 || a.length > 3)
				throw err("IF takes 2 or 3 arguments", t.p);
			char x = a[1].getReturnType(), y = a.length > 2 ? a[2].getReturnType() : x;
			type = x == y ? x : (x == 'I' || x == 'N') && (y == 'I' || y == 'N') ? 'N' : '*';
		} else if (f == TOCHAR && (a.length < 1 || a.length > 2))
			throw err("ToChar takes 1 or 2 arguments", t.p);
		pushValue(new ExpressionNode(f, a, a.length, type));
	}
}
