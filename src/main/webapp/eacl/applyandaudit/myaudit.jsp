<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>我的审批</title></head>
<body>
<h1>我的审批</h1>
<p><a href="<%=request.getContextPath()%>/eacl/applyandaudit?action=queryMyAudit">待我审批的申请</a></p>
</body>
</html>
