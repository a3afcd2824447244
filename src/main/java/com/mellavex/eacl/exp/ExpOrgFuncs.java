/*
 * Creates new Org and User objects and fills them with the default values declared on the org or
 * user entity properties. The loop visits every property whose default expression is not blank. It
 * compiles that expression and evaluates it against the new object. The result is converted by the
 * property's type code and written either to a same-named field or stored as an extended value. A
 * failure on one property is logged, and the loop goes on, so the object is returned with
 * whichever defaults succeeded.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpUtil;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public final class ExpOrgFuncs {

	private static final Logger SLF4J = LoggerFactory.getLogger(ExpOrgFuncs.class);

	/**
	 * 新建一个机构对象，并采用默认值进行初始化
	 * @param parentid 父机构
	 * @return Org
	 */
	public static Org initOrg(String parentid,OrgContext orgContext){
		// An ExpOrg is used so that default expressions can reach the parent org. The evaluation
		// helper gets this same object, so expressions see the parent id set below and any fields
		// set by earlier properties in the loop.
		Org org=new ExpOrg(orgContext);
		org.setParentId(parentid);
		ServerExpCompilerHelper expCompilerHelper=new ServerExpCompilerHelper();
		UserOrgExpEvaluateHelper expEvaluateHelper=new UserOrgExpEvaluateHelper(null, org);
		
		OrgEntityInfoBean orgEntity = ((UserOrgServiceFactory)SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class)).getOrgService().getEntityInfo();
		//获取所有字段的默认值，并进行初始化
		List<Property> fields=orgEntity.getProperties();
        int length=fields.size();
        for(int i=0;i<length;i++){
        	PropertyBeanAbs field=(PropertyBeanAbs)fields.get(i);
            String name = field.getName();
            Expression defaultExp=field.getDefaultValue();
            field.getType();
            // A property whose default is null or blank is left untouched.
            if (defaultExp == null || StrFunc.isNull(defaultExp.toString())) continue;
            Object value;
			try {
				// The expression is compiled again on every call, with a new compiler helper
				// created for each initOrg call.
				defaultExp.compile(expCompilerHelper);
				value = defaultExp.evaluateObject(expEvaluateHelper);
				value=convertObj(field.getType(), value);
				setFieldValue(org, name, value);
			} catch (Exception e) {
				String errorMsg = I18N.getString("com.mellavex.eacl.exp.actionorgmgr.calculationorgwrong", "计算机构默认值出错", I18N.getDefaultLocale() ,null);
				SLF4J.error(errorMsg, e);
			}
        }
		
		return org;
	}
	
	/**
	 * 按字段类型码转换默认值
	 */
	public static Object convertObj(int type,Object value) {
		// Each listed code converts to a fixed Java type. Any other code returns the value
		// unchanged. For example, type 67 with a null value gives "" rather than null.
		switch (type) {
		case 67:
			return value == null?"":value.toString();
		case 73:
			return ExpUtil.obj2long(value);
		case 76:
			return ExpUtil.obj2bool(value);
		case 78:
			return ExpUtil.obj2double(value);
		case 80:
			return ExpUtil.obj2date(value);
		default:
			return value;
		}
	}
	
	/**
	 * 新建一个用户对象，并采用默认值进行初始化
	 * @param orgid 所属机构
	 * @return User
	 */
	public static User initUser(String orgid,OrgContext orgContext){
		// This follows the same flow as initOrg, but with an ExpUser, so that default expressions
		// can reach the user's org.
		User user=new ExpUser(orgContext);
		user.setOrgid(orgid);
		ServerExpCompilerHelper expCompilerHelper=new ServerExpCompilerHelper();
		UserOrgExpEvaluateHelper expEvaluateHelper=new UserOrgExpEvaluateHelper(null, user);

		EntityInfo userBeanInfo = ((UserOrgServiceFactory)SpringContextHolder.getBean("userOrgServiceFactory",UserOrgServiceFactory.class)).getUserService().getEntityInfo();
		List<Property> fields=userBeanInfo.getProperties();
	
		int length=fields.size();
        for(int i=0;i<length;i++){
        	PropertyBeanAbs field=(PropertyBeanAbs)fields.get(i);
            String name = field.getName();
            Expression defaultExp=field.getDefaultValue();
            // Unlike initOrg, this loop does not call field.getType() before the check.
            if (defaultExp == null || StrFunc.isNull(defaultExp.toString()))continue;
            Object value;
			try {
				defaultExp.compile(expCompilerHelper);
				value = defaultExp.evaluateObject(expEvaluateHelper);
				value=convertObj(field.getType(), value);
				setFieldValue(user, name, value);
			} catch (Exception e) {
				String errorMsg = I18N.getString("com.mellavex.eacl.exp.actionusermgr.calculationuserwrong", "计算用户默认值出错", I18N.getDefaultLocale() ,null);
				SLF4J.error(errorMsg, e);
			}
        }
		
		return user;
		
	}

	/**
	 * 根据字段名称设置对应的字段值<br>
	 * 取对象父类中声明的同名字段直接设置其值；<br>
	 * 父类中没有该字段时（{@link NoSuchFieldException}），将值作为扩展属性保存。<br>
	 * @param org
	 * @param fielName
	 * @param value
	 */
	public static void setFieldValue(Org org,String fielName,Object value){
		Field field;
		try {
			// The field is looked up on the superclass of the runtime class, which for an ExpOrg
			// is Org. getDeclaredField searches only that one class, so fields declared further up
			// also end in setExtValue.
			Class<?> superClass = org.getClass().getSuperclass();
			field = superClass.getDeclaredField(fielName);
			ReflectionUtils.makeAccessible(field);
			// A value whose type does not fit the field makes set throw IllegalArgumentException,
			// which is rethrown below.
			field.set(org, value);
		} catch (SecurityException e) {
			throw e;
		} catch (NoSuchFieldException e) {
			//父类中没有该属性，将其作为扩展属性保存
			org.setExtValue(fielName, value);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IllegalAccessException e) {
			// Only the stack trace is printed, and the value is not stored in either place.
			e.printStackTrace();
		}
	}
	/**
	 * 根据字段名称设置对应的字段值<br>
	 * 取对象父类中声明的同名字段直接设置其值；<br>
	 * 父类中没有该字段时（{@link NoSuchFieldException}），将值作为扩展属性保存。<br>
	 * @param user
	 * @param fielName
	 * @param value
	 */
	public static void setFieldValue(User user,String fielName,Object value){
		Field field;
		try {
			// For an ExpUser, the field is looked up on User. All other handling matches the Org
			// overload.
			Class<?> superClass = user.getClass().getSuperclass();
			field = superClass.getDeclaredField(fielName);
			ReflectionUtils.makeAccessible(field);
			field.set(user, value);
		} catch (SecurityException e) {
			throw e;
		} catch (NoSuchFieldException e) {
			//父类中没有该属性，将其作为扩展属性保存
			user.setExtValue(fielName, value);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
}
