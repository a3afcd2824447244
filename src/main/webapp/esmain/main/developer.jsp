<%@ page contentType="text/html;charset=UTF-8" import="java.util.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>开发者</title></head>
<body>
<h1>开发者</h1>
<% if (!"".equals(request.getAttribute("productlogo"))) { %><p><img src="<%=request.getContextPath()%>/${productlogo}" alt=""></p><% } %>
<ul>
<% for (Map<?, ?> d : (List<Map<?, ?>>) request.getAttribute("developers")) { %>
	<li><%=d.get("name")%>（<%=d.get("duty")%>） <%=d.get("email")%></li>
<% } %>
</ul>
</body>
</html>
