<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>我的权限</title></head>
<body>
<h1>我的权限</h1>
<p>isAdmin: ${isAdmin}</p>
<p>id: ${id}</p>
<p><a href="<%=request.getContextPath()%>/eacl/permission?action=getpms&authtype=0&authid=${id}">权限列表</a></p>
</body>
</html>
