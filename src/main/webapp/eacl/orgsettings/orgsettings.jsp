<%@ page contentType="text/html;charset=UTF-8" import="org.json.JSONArray,org.json.JSONObject" %>
<%! static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<% String ctx = request.getContextPath(); JSONArray list = (JSONArray) request.getAttribute("listobj"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>机构用户设置</title></head>
<body>
<h1>机构用户设置</h1>
<ul>
<% for (int i = 0; list != null && i < list.length(); i++) { JSONObject o = list.getJSONObject(i); %>
	<li id="<%=h(o.optString("id"))%>"><a href="<%=ctx%><%=h(o.optString("url"))%>"><%=h(o.optString("caption"))%></a></li>
<% } %>
</ul>
</body>
</html>
