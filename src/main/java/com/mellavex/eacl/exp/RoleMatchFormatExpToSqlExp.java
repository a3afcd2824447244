/*
 * Turns a role-match formula tree into SQL text by overriding node formatting for three cases and
 * passing every other node to the base formatter. A property node (operator index 35) whose left
 * side is the USER or ORG variable is resolved to field metadata by getPropertyBeanAbs and written
 * as prefix.fieldName. Logical fields are wrapped in nvl(...,'0'), and isNeedValueForLogic decides
 * from the parent operator whether to append ='1'. Logical constants under parent operators 6, 11
 * or 21 become '1' or '0'. Function 79 applied to a date-type property is emitted through the
 * dialect's date-to-char function.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.jdbc.FormatExpToSqlExp;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.orm.PropertyBean;
import com.mellavex.util.exp.ExpVar;
import com.mellavex.util.exp.ExpressionNode;

/**
 * 角色匹配公式表达式转换成sql表达式
 */
public class RoleMatchFormatExpToSqlExp extends FormatExpToSqlExp {

	public RoleMatchFormatExpToSqlExp(Dialect dialect) {
		super(dialect);
	}

	@Override
	public String formatNode(ExpressionNode pnode, ExpressionNode nd) {
		// 将表达式中的节点格式化为sql
		if (nd.isOperator() && nd.getOp().getIndex() == 35) {
			// ==1个用户或者机构变量加一个取属性.方法
			StringBuffer strBuf = new StringBuffer();
			ExpVar leftVar = nd.getNode(0).getVar();// U,O,
			ExpVar rightVar = nd.getNode(1).getVar();// 属性名，例如u01
			
			//然后从相应的数据库中读取对应属性的元数据
			PropertyBean field = getPropertyBeanAbs(nd);
			// A null field means the left variable is neither USER nor ORG, or the property name
			// was not found, so the i18n exception names both the variable and the property.
			if (field!=null) {
				// A field that is a PropertyBean but not a PropertyBeanAbs takes the UO prefix.
				// Other fields take U or O, chosen by the left variable, which getPropertyBeanAbs
				// has already limited to USER or ORG.
				if (!(field instanceof PropertyBeanAbs)) {
					// 职位
					strBuf.append(ServerExpCompilerHelper.VAR_USERORG_FOMAT);// UO
				} else if (ServerExpCompilerHelper.VAR_USER.getName().equals(leftVar.getName())) {
					strBuf.append(ServerExpCompilerHelper.VAR_USER_FOMAT);
				} else if (ServerExpCompilerHelper.VAR_ORG.getName().equals(leftVar.getName())) {
					strBuf.append(ServerExpCompilerHelper.VAR_ORG_FOMAT);
				}
				strBuf.append(".");
				strBuf.append(field.getFieldName());

				// Example: a logical field with a null parent becomes nvl(U.<fieldName>,'0')='1'.
				// The NVL makes a missing value count as false.
				if ('L' == field.getType()) {
					strBuf.insert(0, "nvl(");
					strBuf.append(",'0')");// 0是false,1是true
					
					//判断是否需要拼接成＝的字符串
					if(isNeedValueForLogic(pnode, nd)){
						strBuf.append("='1'");
					}
				}
				return strBuf.toString();
			}else{
				throw new RuntimeException4I18N("com.mellavex.exp.rolematchformatexptosqlexp.orgnotexit", leftVar.getName()+"对象不存在属性：{0}",new Object[]{rightVar.getName()});
			}
		}else if(null!=pnode && pnode.isOperator() &&
				(pnode.getOp().getIndex()== 6 ||
						pnode.getOp().getIndex()== 11 ||
						pnode.getOp().getIndex()== 21)
				){//父节点为这些运算符时，逻辑常量转换成'1'或'0'
			// Only constants of type 'L' are rewritten. Other constants under these parents fall
			// through to the base formatter.
			if(null!=nd && nd.isConst() && nd.getConstData().getType()=='L' ){
				boolean bool = nd.getConstData().toBoolean();
				return bool ? "'1'" : "'0'";
			}
		}
		// Short-circuit evaluation means isDateChildNode, which looks up metadata, runs only for
		// function 79.
		if(nd.isFunc() && nd.getFunc().getIndex() == 79 && isDateChildNode(nd)){
			String format = "YYYYMMDD";
			// The format defaults to YYYYMMDD when there is one argument. A second argument is
			// evaluated to a string by evalstr.
			if(nd.getNodeCount()>1){
				format = evalstr(nd.getNode(1));
			}
			// The first argument is formatted through this same class, so a property node receives
			// the prefix.fieldName rendering above.
			String  formatZzFuncNode = nd.getNode(0).formatZz(this,true,nd);
			return getDialect().funcDateToChar(formatZzFuncNode, format);
		}
		return super.formatNode(pnode, nd);
	}
	
	/**
	 * Both children must be variables, or a format error is thrown. USER names are looked up
	 * case-insensitively in the user entity, then in the org-user entity when the org config's
	 * isThirdDb flag is false. ORG names use the org entity. Any other left variable returns null.
	 */
	private PropertyBean getPropertyBeanAbs(ExpressionNode nd) {
		ExpressionNode leftNode = nd.getNode(0);
		ExpVar leftVar = leftNode.getVar();// U,O,
		ExpressionNode rightNode = nd.getNode(1);
		ExpVar rightVar = rightNode.getVar();// 属性名，例如u01
		
		if(leftVar == null || rightVar == null){
			throw new RuntimeException4I18N("com.mellavex.eacl.exp.rolematchformatexptosqlexp.formatexpressionerror","格式表达式错误");
		}
		PropertyBean field = null;
		//然后从相应的数据库中读取对应属性的元数据
		UserOrgServiceFactory userOrgService = SpringContextHolder.getBean(UserOrgServiceFactory.class);
		if (ServerExpCompilerHelper.VAR_USER.getName().equals(leftVar.getName())) {
			field = (PropertyBean) userOrgService.getUserService().getEntityInfo().getPropertyIgoreCase(rightVar.getName());
			if(field==null && !userOrgService.getOrgConfig().isThirdDb()){
				field = (PropertyBean) OrgUtil.getOrgUserEntityInfo()
						.getPropertyIgoreCase(rightVar.getName());
			}
			
		} else if (ServerExpCompilerHelper.VAR_ORG.getName().equals(leftVar.getName()) ) {
			field = (PropertyBean) userOrgService.getOrgService().getEntityInfo().getPropertyIgoreCase(rightVar.getName());
		}
		return field;
	}
	
	/**
	 * 判断是是否为日期属性，
	 * 角色范围配置公式中的ToChar函数只能处理日期类型的属性
	 * 公式例如：ToChar(U.U01, "YYYYMMDD")
	 */
	private boolean isDateChildNode(ExpressionNode nd) {
		boolean isDateChild = false;
		// The argument passed here is the function's first child, so that child must itself be a
		// variable.property node.
		PropertyBean field = getPropertyBeanAbs(nd.getNode(0));
		if ('P' == field.getType()) {
			isDateChild = true;
		}
		return isDateChild;
		
	}
	
	
	/**
	 * Decides whether a logical field needs an explicit ='1'. A null parent gives true. A parent
	 * operator of 12, 13, 15 or 20 gives true, and any other operator gives false. A non-null
	 * parent without an operator keeps false.
	 */
	private boolean isNeedValueForLogic(ExpressionNode pnode, ExpressionNode nd) {
		boolean isNeed = false;
		
		if(null==pnode){//父节点为空的时候，因为逻辑判断最终只会分解为1或者0的值，所以肯定是需要拼接成1值的比较
			isNeed = true;
		}
		if(null!=pnode && null!=pnode.getOp() ){
			switch(pnode.getOp().getIndex()){
			case 12:
			case 20:
				isNeed = true;
				break;
			case 13:
				isNeed = true;
				break;
			case 15:
				isNeed = true;
				break;
			default:
				isNeed = false;
				break;
			}
		}
		return isNeed;
	}

}
