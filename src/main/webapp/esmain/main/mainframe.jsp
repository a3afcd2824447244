<%-- Stands in for the platform's main-frame page: the title, the menu entries as links and the scripts the filters add. --%>
<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,org.json.JSONObject" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title}</title>
<% for (String js : (List<String>) request.getAttribute("jsList")) { %>
<script src="<%=request.getContextPath()%>/<%=js%>"></script>
<% } %>
</head>
<body>
<h1>${title}</h1>
<ul>
<% for (JSONObject item : (List<JSONObject>) request.getAttribute("menu")) { %>
	<li><a href="<%=item.optString("link")%>"><%=item.optString("caption")%></a></li>
<% } %>
</ul>
</body>
</html>
