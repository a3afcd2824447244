/*
 * Expression compiler that rewrites each pushed non-function operator with index 15 into an IF
 * comparison, so Not(x) becomes If(x,1,2)=2. Every other node is pushed unchanged.
 */
package com.mellavex.eacl.exp;

import com.mellavex.util.exp.ExpConstData;
import com.mellavex.util.exp.ExpFuncOp;
import com.mellavex.util.exp.ExpressionCompiler;
import com.mellavex.util.exp.ExpressionNode;

/**
 * server公式表达式
 * 
 */
public class ServerExpressionCompiler extends ExpressionCompiler {

	@Override
	protected void pushValue(ExpressionNode node) {
		if (isNotFunc(node)) {
			super.pushValue(processNotNode(node));
		} else {
			super.pushValue(node);
		}
	}

	/**
	 * 判断是否为Not运算
	 */
	private boolean isNotFunc(ExpressionNode node) {
		ExpFuncOp op = node.getOp();
		if ((op != null && !op.isFunc() && op.getIndex() == 15)) {
			return true;
		}
		return false;
	}

	/**
	 * Not(1=1) 转化为 If(1=1,1,2)=2
	 */
	private ExpressionNode processNotNode(ExpressionNode node) {
		// Trace: if x is true, IF yields 1 and 1=2 is false. If x is false, IF yields 2 and 2=2 is
		// true. The IF node is typed 'I' and the comparison node is typed 'L'.
		ExpressionNode nodes[] = new ExpressionNode[3];
		nodes[0] = node.getNode(0);
		nodes[1] = new ExpressionNode(new ExpConstData(1L));
		nodes[2] = new ExpressionNode(new ExpConstData(2L));
		ExpFuncOp funcInfo = super.getFuncInfo("IF");
		ExpressionNode n = new ExpressionNode(funcInfo, nodes, nodes.length,
				'I');
		nodes = new ExpressionNode[2];
		nodes[0] = n;
		nodes[1] = new ExpressionNode(new ExpConstData(2L));
		return new ExpressionNode(super.getOpInfo("="), nodes, 2, 'L');
	}
}
