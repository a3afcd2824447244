<%@ page contentType="text/html;charset=UTF-8" %>
<%! static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>库表配置</title></head>
<body>
<h1>库表配置</h1>
<table>
	<tr><th>第三方机构库</th><td id="isthirddb"><%=h(request.getAttribute("isthirddb"))%></td></tr>
	<tr><th>根机构上级代码</th><td id="treeroot"><%=request.getAttribute("treeroot") == null ? "" : request.getAttribute("treeroot")%></td></tr>
	<tr><th>机构代码字段</th><td id="treeid"><%=h(request.getAttribute("treeid"))%></td></tr>
	<tr><th>上级机构字段</th><td id="treeupid"><%=h(request.getAttribute("treeupid"))%></td></tr>
	<tr><th>原配置缓慢变化</th><td id="oldissc"><%=h(request.getAttribute("oldissc"))%></td></tr>
	<tr><th>切换时间</th><td id="lasttime"><%=h(request.getAttribute("lasttime"))%></td></tr>
</table>
<p><a href="<%=ctx%>/eacl/orgcfg?action=getthirddsconf">当前配置</a> <a href="<%=ctx%>/eacl/orgcfg?action=getconns">数据源</a></p>
<form method="post" action="<%=ctx%>/eacl/orgcfg">
	<input type="hidden" name="action" value="saveorgtype">
	<p><label><input type="radio" name="type" value="1" checked>普通机构</label>
	<label><input type="radio" name="type" value="2">缓慢变化机构</label>
	<select name="freq"><option value="Y">年</option><option value="Q">季</option><option value="M">月</option></select>
	<label><input type="checkbox" name="canModifyHistory" value="true">可修改历史</label>
	<button type="submit">保存机构类型</button></p>
</form>
</body>
</html>
