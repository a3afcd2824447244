<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>权限申请与审批</title></head>
<body>
<h1>权限申请与审批</h1>
<p>isAdmin: ${isAdmin}</p>
<p><a href="<%=request.getContextPath()%>/eacl/applyandaudit?action=toApply">我的申请</a>
 <a href="<%=request.getContextPath()%>/eacl/applyandaudit?action=toAudit">我的审批</a></p>
</body>
</html>
