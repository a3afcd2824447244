/*
 * Checks one text parameter against three rules in order and raises a localized runtime exception
 * through ExceptionHandler on the first one it breaks: the value is empty, the value is longer
 * than strLen, or the value has characters outside the allowed pattern. The file-name variant
 * differs only in its patterns, which also allow one dot-separated letter-or-digit suffix.
 */
package com.mellavex.eacl.util;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

	/**
	 * 检验参数是否有效 
	 * @param paramValue
	 * @param indesc 参数中文描述
	 * @param strLen
	 */
	public static void checkParamValid(String indesc,String paramValue,  int strLen,boolean ischinese) {
			
		//为空抛出异常
		if(StrFunc.isNull(paramValue)){
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.util.commonutil.paramisnotnull",
					"{0}不能为空！", new Object[]{indesc});
		}
		// Length is counted in UTF-16 chars, so with strLen 10 an 11-character value fails even
		// when every character is allowed.
		int length = paramValue.length();
		//长度过大抛出异常
		if(length > strLen){
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.util.commonutil.paramhint1",
					"{0}不得超过{1}个字符串长度！", new Object[]{indesc,strLen});
		}
		//必须由 汉字、字母、数字或下划线组成
		if(ischinese){
			// Accepts \w characters plus the two Unicode ranges that the message calls Chinese
			// characters. matches() requires the whole value to fit, so "订单_01" passes and "订单-01"
			// fails on the hyphen.
			Pattern pattern = Pattern.compile("([\\u4E00-\\uFA29]|[\\uE7C7-\\uE7F3]|\\w)+");
			Matcher matcher = pattern.matcher(paramValue);
			if(!matcher.matches()){
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.util.commonutil.paramillegal",
						"{0}错误！\r\n只能由汉字、字母、数字或下划线组成。", new Object[]{indesc});
			}
		}else{
			// No Unicode flag is set, so \w is only ASCII letters, digits and underscore. "user_1"
			// passes, while "user.1" or any Chinese text fails.
			Pattern pattern = Pattern.compile("[\\w]+");
			Matcher matcher = pattern.matcher(paramValue);
			if(!matcher.matches()){
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.util.commonutil.paramillegal2",
						"{0}错误！\r\n只能由字母、数字或下划线组成。", new Object[]{indesc});
			}
		}
		
	}
	/**
	 * 验证文件名称是否有效(用于上传的文件名称验证)
	 * @param indesc
	 * @param paramValue
	 * @param strLen
	 * @param ischinese
	 */
	public static void checkFileParamValid(String indesc,String paramValue,  int strLen,boolean ischinese){
		//为空抛出异常
		if(StrFunc.isNull(paramValue)){
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.util.commonutil.paramisnotnull",
					"{0}不能为空！", new Object[]{indesc});	
		}
		int length = paramValue.length();
		//长度过大抛出异常
		if(length > strLen){
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.util.commonutil.paramhint1",
					"{0}不得超过{1}个字符串长度！", new Object[]{indesc,strLen});
		}
		//必须由 汉字、字母、数字或下划线组成
		if(ischinese){
			// The optional group allows at most one suffix. "报表_1.xlsx" and "报表_1" pass,
			// "a.b.xlsx" fails because the name part cannot hold a dot, and "a." fails because the
			// suffix needs at least one letter or digit.
			Pattern pattern = Pattern.compile("([\\u4E00-\\uFA29]|[\\uE7C7-\\uE7F3]|\\w)+(\\.[a-zA-Z0-9]+)?");
			Matcher matcher = pattern.matcher(paramValue);
			if(!matcher.matches()){
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.util.commonutil.fileparamillegal",
						"{0}错误！\r\n文件名只能由名称(汉字、字母、数字、下划线)或带后缀(点号加字母或数字)组成。", new Object[]{indesc});
			}
		}else{
			// Same shape with an ASCII-only name part, so "data_2.csv" passes and "data 2.csv"
			// fails on the space.
			Pattern pattern = Pattern.compile("[\\w]+(\\.[a-zA-Z0-9]+)?");
			Matcher matcher = pattern.matcher(paramValue);
			if(!matcher.matches()){
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.util.commonutil.fileparamillegal2",
						"{0}错误！\r\n文件名只能由名称(字母、数字、下划线)或带后缀(点号加字母或数字)组成。", new Object[]{indesc});
			}
		}
		
		
	}
}
