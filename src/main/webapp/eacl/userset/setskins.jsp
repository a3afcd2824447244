<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>风格设置</title></head>
<body>
<h1>风格设置</h1>
<p>可选主题：${skins}</p>
<form method="post" action="<%=request.getContextPath()%>/eacl/userset/styles?action=save">
	<p><label>主题 <input name="theme" value="${myskin}"></label></p>
	<p><label>首页门户 <input name="portalurl" value="${portalurl}"></label></p>
	<p><label>门户类型 <input name="portaltype" value="${portaltype}"></label></p>
	<p><button type="submit">保存</button></p>
</form>
</body>
</html>
