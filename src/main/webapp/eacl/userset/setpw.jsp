<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>安全设置</title></head>
<body>
<h1>安全设置</h1>
<p>${setpwddesc}</p>
<p>密码规则：长度至少 ${pwdlength}，字符种类至少 ${pwdcontent}，强度 ${pwdstrength}</p>
<h2>修改密码</h2>
<form method="post" action="<%=request.getContextPath()%>/eacl/userset/setpw?cmd=save&index=0">
	<input type="hidden" name="showUserSet" value="${showUserSet}">
	<p><label>原密码 <input name="oldpwd" type="password"></label></p>
	<p><label>新密码 <input name="pwd" type="password" minlength="${pwdlength}"></label></p>
	<p><button type="submit">保存</button></p>
</form>
<% if ("true".equals(request.getAttribute("showUserSet"))) { %>
<h2>个人信息</h2>
<form method="post" action="<%=request.getContextPath()%>/eacl/userset/setpw?cmd=save&index=1">
	<input type="hidden" name="showUserSet" value="true">
	<p><label>邮箱 <input name="mail" value="${firstmail}"></label></p>
	<p><label>电话 <input name="tel" value="${firsttel}"></label></p>
	<p><label>头像 <input name="headimg" value="${firstimg}"></label></p>
	<p><button type="submit">保存</button></p>
</form>
<form method="post" enctype="multipart/form-data" action="<%=request.getContextPath()%>/eacl/userset/setpw?cmd=upload">
	<p><label>上传头像 <input name="file" type="file" accept=".png,.jpg,.jpeg,.gif"></label> <button type="submit">上传</button></p>
</form>
<% } %>
<p>isAdmin=${isAdmin} showHead=${showHead}</p>
<p><a href="<%=request.getContextPath()%>/eacl/userset/setpw?cmd=cancel">暂不修改</a></p>
</body>
</html>
