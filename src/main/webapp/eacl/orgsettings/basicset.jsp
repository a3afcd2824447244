<%@ page contentType="text/html;charset=UTF-8" %>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>基础设置</title></head>
<body>
<h1>基础设置</h1>
<p><a href="<%=ctx%>/eacl/orgset?action=getorgSet&amp;needlog=true">当前显示与排序设置</a></p>
<form method="post" action="<%=ctx%>/eacl/orgset">
	<input type="hidden" name="action" value="saveorgset">
	<p><label>机构图标公式 <input name="nodeIcon"></label> <label>显示文字公式 <input name="showText"></label> <label>字体颜色公式 <input name="fontColor"></label></p>
	<p><label>用户图标公式 <input name="userIcon"></label> <label>角色图标公式 <input name="roleIcon"></label></p>
	<p><label>排序（JSON） <input name="sortSet" value="[{&quot;field&quot;:&quot;orgid&quot;,&quot;method&quot;:&quot;asc&quot;}]"></label> <button type="submit">保存</button></p>
</form>
</body>
</html>
