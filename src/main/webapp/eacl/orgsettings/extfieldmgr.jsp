<%@ page contentType="text/html;charset=UTF-8" %>
<%! static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<% String ctx = request.getContextPath(); String type = h(request.getAttribute("type")); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>扩展字段管理</title></head>
<body>
<h1>扩展字段管理</h1>
<p>类型：<span id="type"><%=type%></span></p>
<p><a href="<%=ctx%>/eacl/orgset?action=getextfields&amp;type=<%=type%>&amp;needlog=true">字段列表</a>
 <a href="<%=ctx%>/eacl/orgset?action=extfieldmgr&amp;type=org">机构字段</a> <a href="<%=ctx%>/eacl/orgset?action=extfieldmgr&amp;type=user">用户字段</a></p>
<form method="post" action="<%=ctx%>/eacl/orgset">
	<input type="hidden" name="action" value="saveextfileds"><input type="hidden" name="type" value="<%=type%>"><input type="hidden" name="oper" value="add">
	<p><label>字段（JSON：name, caption, type C/N/I/L/P/M, length, nullable...） <input name="data" size="60"></label> <button type="submit">添加</button></p>
</form>
</body>
</html>
