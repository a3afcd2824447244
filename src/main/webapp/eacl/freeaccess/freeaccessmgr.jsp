<%@ page contentType="text/html;charset=UTF-8" %>
<% String base = request.getContextPath() + "/eacl/freeaccess"; %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>免登录设置</title></head>
<body>
<h1>免登录设置</h1>
<ul>
	<li><a href="<%=base%>?cmd=listUsers&pageIndex=0">绑定列表</a></li>
	<li><a href="<%=base%>?cmd=queryCount">绑定数</a></li>
	<li><a href="<%=base%>?cmd=getadmins">管理员</a></li>
</ul>
<h2>绑定IP</h2>
<form method="post" action="<%=base%>?cmd=bindIP">
	<input type="hidden" name="isNew" value="true">
	<p><label>用户 <input name="userId"></label></p>
	<p><label>IP（逗号分隔） <input name="ips"></label></p>
	<p><button type="submit">绑定</button></p>
</form>
<h2>删除</h2>
<form method="post" action="<%=base%>?cmd=delete">
	<p><label>id（逗号分隔） <input name="ids"></label> <button type="submit">删除</button></p>
</form>
</body>
</html>
