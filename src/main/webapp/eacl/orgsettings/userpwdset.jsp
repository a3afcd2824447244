<%@ page contentType="text/html;charset=UTF-8" %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>密码安全</title></head>
<body>
<h1>密码安全</h1>
<p><a href="<%=ctx%>/eacl/orgset?action=getpwdsecu&amp;needlog=true">当前密码安全设置</a></p>
<form method="post" action="<%=ctx%>/eacl/orgset">
	<input type="hidden" name="action" value="savepwdsecu">
	<p><label>设置（JSON） <textarea name="data" rows="4" cols="60"></textarea></label> <button type="submit">保存</button></p>
</form>
</body>
</html>
