<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>我的申请</title></head>
<body>
<h1>我的申请</h1>
<p><a href="<%=request.getContextPath()%>/eacl/applyandaudit?action=queryMyApply">申请列表</a></p>
</body>
</html>
