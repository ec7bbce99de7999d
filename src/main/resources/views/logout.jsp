<%@ page contentType="text/html; charset=UTF-8" import="com.drarara.platform.accessmgmt.login.MessageCatalog" %>
<% final MessageCatalog messages = new MessageCatalog(request.getLocale()); %>
<!DOCTYPE html>
<html>
<head><title><%= messages.getLogoutTitle() %></title></head>
<body>
<h1><%= messages.getLogoutTitle() %></h1>
<p><%= messages.getLogoutPageContent() %></p>
<a href="<%= request.getContextPath() %>/login.do"><%= messages.getLoginSignIn() %></a>
</body>
</html>
