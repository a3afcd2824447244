/*
 * Runs server-side audits for one org and login. The constructor binds the evaluation helper to
 * them. audit fetches items from the OrgAuditMgr bean, all of them or one type, compiles any
 * uncompiled expression, evaluates each enabled one as a boolean and records those that give
 * false. The static compile checks that an expression returns a logical value.
 */
package com.mellavex.eacl.org.audit;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpCompilerHelper;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.exp.ExpressionCompiler;

/**
 * 服务器端的审核工具类
 */
public class OrgAuditor {

	//根据当前的审核员获得需要比较的信息
	private final ExpEvaluateHelper evalHelper;

	/**
	 * The helper and compiler are kept per auditor and reused for every item audited.
	 */
	private final ExpCompilerHelper compilerHelper;

	private final ExpressionCompiler c;

	public OrgAuditor(Org org, Login login) {

		this.evalHelper = new UserOrgExpEvaluateHelper(login, org);

		this.compilerHelper = new ServerExpCompilerHelper();

		this.c = new ExpressionCompiler();
		c.setCanOverrideDefaultFunc(true);
	}

	/**
	 * 获得相应的审核项
	 */
	private OrgAuditItem[] getAuditItems(String type) {

		// 获得审核配置器
		OrgAuditMgr auditMgr = SpringContextHolder.getBean(OrgAuditMgr.class);

		if (!StrFunc.isNull(type)) {

			// A non-empty type limits the audit to that type. A null or empty type audits every
			// item.
			return auditMgr.getAuditItemByType(type);

		} else {

			return auditMgr.getAuditItems();

		}
	}

	/**
	 * 添加或修改用户的时候使用的审核方法
	 */
	public OrgAuditResult audit(String type) {

		OrgAuditResult result = new OrgAuditResult();

		// 获得所有的审核项
		OrgAuditItem[] auditItems = getAuditItems(type);

		for (int i = 0; auditItems != null && i < auditItems.length; i++) {

			// 启动状态才进行审计
			if (auditItems[i].isEnable()) {
				// 获得表达式
				Expression exp = auditItems[i].getExp();

				// The Expression is the manager's own object, so once compiled here it stays
				// compiled for later auditors too.
				if (!exp.isCompiled()) {
					exp.compile(compilerHelper, c);
				}

				// false means the item failed, and it goes into the result.
				if (!exp.evaluateBoolean(evalHelper)) {
					result.addItem(auditItems[i]);// 添加审核结果
				}

			}

		}

		return result;
	}

	/**
	 * 编译验证表达式，返回的必须是布尔值
	 */
	public static void compile(Expression exp) {

		ExpCompilerHelper h = new ServerExpCompilerHelper();
		ExpressionCompiler c = new ExpressionCompiler();
		c.setCanOverrideDefaultFunc(true);

		exp.compile(h, c);

		// Any return type other than 'L' is rejected with the i18n message saying the type must be
		// logical.
		if (exp.getReturnType() != 'L') {
			throw new RuntimeException4I18N(
					"com.mellavex.eacl.org.audit.orgauditor.typemustbelogic",
					"审核表达的返回类型必须为逻辑类型！");
		}
	}
}
