<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>角色管理</title></head>
<body>
<h1>角色管理</h1>
<p>isAdmin: ${isAdmin}</p>
<p>rootupid: ${rootupid}</p>
<p>isthirdds: ${isthirdds}</p>
<p>enableRelation: ${enableRelation}</p>
<p><a href="<%=request.getContextPath()%>/eacl/rolemgr?action=browseRole&parentrole=--">角色树</a></p>
</body>
</html>
