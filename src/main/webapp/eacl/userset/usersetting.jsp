<%@ page contentType="text/html;charset=UTF-8" import="java.util.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title}</title></head>
<body>
<h1>${title}</h1>
<ul>
<% for (Map<?, ?> item : (List<Map<?, ?>>) request.getAttribute("items")) { %>
	<li><a href="<%=request.getContextPath()%><%=item.get("url")%>"><%=item.get("caption")%></a></li>
<% } %>
</ul>
<% if (Boolean.TRUE.equals(request.getAttribute("showVersion"))) { %><p>${companyname} ${copyright}</p><% } %>
</body>
</html>
