<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" import="com.drarara.platform.accessmgmt.login.MessageCatalog" %>
<%
    final MessageCatalog messages = new MessageCatalog(request.getLocale());
    final String status = String.valueOf(request.getAttribute("jakarta.servlet.error.status_code"));
    final String link = messages.getErrorPageLink(request.getContextPath(), status);
%>
<!DOCTYPE html>
<html>
<head><title><%= messages.getErrorTitle() %></title></head>
<body>
<h1><%= messages.getHttpStatusDescription(status) %></h1>
<p><%= messages.getErrorPageContent(status) %></p>
<p><%= messages.getLogRefPageContent(status, (Throwable) request.getAttribute("jakarta.servlet.error.exception")) %></p>
<% if (link != null) { %><%= link %><% } %>
</body>
</html>
