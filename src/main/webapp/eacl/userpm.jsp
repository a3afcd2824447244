<%@ include file="/eacl/userset/usersetting.jsp" %>
