<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>UKey设置</title></head>
<body>
<h1>UKey设置</h1>
<p>当前UKey：${ukeyno}</p>
<p>isAdmin=${isAdmin} canBindUkey=${canBindUkey}</p>
<% if ("true".equals(request.getAttribute("canBindUkey"))) { %>
<form method="post" action="<%=request.getContextPath()%>/eacl/ukey/bindukey">
	<p><label>UKey代号 <input name="ukeyno"></label> <button type="submit">绑定</button></p>
</form>
<% } %>
</body>
</html>
