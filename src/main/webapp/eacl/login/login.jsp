<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${companyname} 登录</title></head>
<body>
<h1>${companyname}</h1>
<% if ("1".equals(String.valueOf(request.getAttribute("errortimes")))) { %>
<p class="error">登录失败，请检查用户名和密码。</p>
<% } %>
<form method="post" action="<%=request.getContextPath()%>/eacl/login">
	<p><label>用户名 <input name="loginid"></label></p>
	<p><label>密码 <input name="pw" type="password"></label></p>
	<% if (!"0".equals(String.valueOf(request.getAttribute("verifycode")))) { %>
	<p><label>验证码 <input name="imgtext"></label> <img src="<%=request.getContextPath()%>/eacl/verifycode" alt="验证码"></p>
	<% } %>
	<p><button type="submit">登录</button></p>
</form>
<p>${ver} ${copyright}</p>
</body>
</html>
