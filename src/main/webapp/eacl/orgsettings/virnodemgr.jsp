<%@ page contentType="text/html;charset=UTF-8" %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>虚拟节点管理</title></head>
<body>
<h1>虚拟节点管理</h1>
<p><a href="<%=ctx%>/eacl/orgset?action=getvirtual&amp;needlog=true">虚拟节点</a> <a href="<%=ctx%>/eacl/orgset?action=getcodegroups">代码组</a></p>
<form method="post" action="<%=ctx%>/eacl/orgset">
	<input type="hidden" name="action" value="savevirtual"><input type="hidden" name="oper" value="add">
	<p><label>虚拟节点（JSON：categoryExp, categoryField, codegroup, codes, enabled） <input name="data" size="60"></label> <button type="submit">添加</button></p>
</form>
</body>
</html>
