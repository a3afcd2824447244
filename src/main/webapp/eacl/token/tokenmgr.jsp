<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>第三方秘钥管理</title></head>
<body>
<h1>第三方秘钥管理</h1>
<p>canManage: ${canManage}</p>
<p><a href="<%=request.getContextPath()%>/eacl/token/refreshDatas?pageIndex=0&pageSize=100">第三方列表</a></p>
<% if ("true".equals(request.getAttribute("canManage"))) { %>
<form method="post" action="<%=request.getContextPath()%>/eacl/token/add">
	<p><label>appName <input name="appName"></label> <label>appId <input name="appId"></label></p>
	<p><label>appSecret <input name="appSecret" type="password"></label> <label>pwagain <input name="pwagain" type="password"></label></p>
	<p><label>longTime <input name="longTime" value="3"></label> <label>maxTimes <input name="maxTimes" value="10"></label></p>
	<p><label>freeLoginUrls <input name="freeLoginUrls"></label> <button type="submit">新建</button></p>
</form>
<% } %>
</body>
</html>
