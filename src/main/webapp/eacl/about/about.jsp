<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>关于</title></head>
<body>
<h1>关于</h1>
<p><img src="<%=request.getContextPath()%>/${productlogo}" alt="product"> <img src="<%=request.getContextPath()%>/${companylogo}" alt="company"></p>
<p>授权给：${authorizerName}</p>
<p>版本：${version}</p>
<p>有效期：${dateLimit}</p>
<p>${companyname} <a href="${homepage}">${homepage}</a></p>
<p>${copyright}</p>
</body>
</html>
