<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>服务器正在重启</title><meta http-equiv="refresh" content="5"></head>
<body>
<h1>服务器正在重启，请稍候……</h1>
</body>
</html>
