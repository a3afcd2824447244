<%@ page contentType="text/html;charset=UTF-8" %>
<%! static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>机构用户管理</title></head>
<body>
<h1>机构用户管理</h1>
<table>
	<tr><th>缓慢变化</th><td id="issc"><%=h(request.getAttribute("issc"))%></td></tr>
	<tr><th>频率</th><td id="scfreq"><%=h(request.getAttribute("scfreq"))%></td></tr>
	<tr><th>根机构上级代码</th><td id="rootupid"><%=h(request.getAttribute("rootupid"))%></td></tr>
	<tr><th>可锁定机构</th><td id="org_lock"><%=h(request.getAttribute("org_lock"))%></td></tr>
	<tr><th>可授权</th><td id="org_grant"><%=h(request.getAttribute("org_grant"))%></td></tr>
	<tr><th>可拒绝授权</th><td id="org_grantdeny"><%=h(request.getAttribute("org_grantdeny"))%></td></tr>
	<tr><th>表状态</th><td id="tablestate"><%=h(request.getAttribute("tablestate"))%></td></tr>
</table>
<p><a href="<%=ctx%>/eacl/orgmgr?action=browseOrgs&amp;parentId=<%=h(request.getAttribute("rootupid"))%>">根机构</a>
 <a href="<%=ctx%>/eacl/orgmgr?action=doexport">导出机构</a>
 <a href="<%=ctx%>/eacl/usermgr?action=doexport">导出用户</a></p>
<form method="post" enctype="multipart/form-data" action="<%=ctx%>/eacl/orgmgr?action=doimport">
	<p>导入机构 <input type="file" name="file"> <label><input type="checkbox" name="clear" value="true">清空</label>
	<label><input type="checkbox" name="overwrite" value="true">覆盖</label> <button type="submit">导入</button></p>
</form>
<form method="post" enctype="multipart/form-data" action="<%=ctx%>/eacl/usermgr?action=doimport">
	<p>导入用户 <input type="file" name="file"> <label><input type="checkbox" name="clear" value="true">清空</label>
	<label><input type="checkbox" name="overwrite" value="true">覆盖</label> <button type="submit">导入</button></p>
</form>
</body>
</html>
