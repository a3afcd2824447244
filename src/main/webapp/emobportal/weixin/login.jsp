<%-- The mobile and tablet login view (ActionLogin returns it for those devices): the same plain login form. --%>
<%@ include file="/eacl/login/login.jsp" %>
