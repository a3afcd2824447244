<%@ page contentType="text/html;charset=UTF-8" %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>审核设置</title></head>
<body>
<h1>审核设置</h1>
<p><a href="<%=ctx%>/eacl/orgset?action=getaudit&amp;needlog=true">审核公式</a></p>
<form method="post" action="<%=ctx%>/eacl/orgset">
	<input type="hidden" name="action" value="saveaudit"><input type="hidden" name="oper" value="add">
	<p><label>审核公式（JSON：desc, type logic|reasonable, exp, enable） <input name="data" size="60"></label> <button type="submit">添加</button></p>
</form>
</body>
</html>
