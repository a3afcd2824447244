<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>权限审核</title></head>
<body>
<h1>权限审核</h1>
<p><a href="<%=request.getContextPath()%>/eacl/auditpm?cmd=listaudits">待审核的授权者</a></p>
</body>
</html>
