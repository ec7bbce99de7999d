<%@ page contentType="text/html; charset=UTF-8" import="java.util.Optional,com.drarara.platform.accessmgmt.login.*,com.drarara.platform.accessmgmt.adapters.idm.IdPTestManagementFilter,org.springframework.security.web.csrf.CsrfToken,org.springframework.web.util.HtmlUtils" %>
<%
    final MessageCatalog messages = new MessageCatalog(request.getLocale());
    final Optional<String> idp = Optional.ofNullable(request.getParameter("idp") != null
            ? HtmlUtils.htmlEscape(request.getParameter("idp"))
            : (String) session.getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME));
    final CsrfToken csrf = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
    final boolean setup = LoginPageConfigFactory.isIdmSetupRequired() || LoginPageConfigFactory.isUpgradeRequired();
    final boolean upgrade = LoginPageConfigFactory.isUpgradeRequired();
    final String message = LoginPageConfigFactory.getLoginPageMessage();
%>
<!DOCTYPE html>
<html>
<head><title><%= messages.getLoginTitle() %></title></head>
<body>
<img src="<%= LoginPageConfigFactory.getLoginPageImageUrl(request.getContextPath() + "/img/default/login-account.png") %>" alt="">
<h1><%= messages.getLoginTitle() %></h1>
<% if (message != null) { %><p class="branding"><%= message %></p><% } %>
<% if (request.getParameter("error") != null) { %>
<p class="error"><%= messages.getLoginFailedMessage(String.valueOf(request.getParameter("error_type"))) %></p>
<% } %>
<% if (setup && !LoginPageConfigFactory.isSetupTokenConfigured()) { %>
<p class="setup"><%= messages.getNoSetupTokenMessage(upgrade) %></p>
<% } else if (setup) { %>
<p class="setup"><%= messages.getSetupRequiredMessage(upgrade) %></p>
<form method="post" action="<%= LoginPageConfigFactory.getDefaultFormAction(request) %>">
    <input type="hidden" name="username" value="">
    <label><%= messages.getSetupToken() %> <input type="password" name="password"></label>
    <% if (csrf != null) { %><input type="hidden" name="<%= csrf.getParameterName() %>" value="<%= csrf.getToken() %>"><% } %>
    <button type="submit"><%= messages.getLoginSignIn() %></button>
</form>
<% } else { %>
<% if (!LoginPageConfigFactory.isNoForm(idp)) { %>
<form method="post" action="<%= LoginPageConfigFactory.getDefaultFormAction(request) %>">
    <label><%= messages.getLoginUsername() %> <input type="text" name="username"></label>
    <label><%= messages.getLoginPassword() %> <input type="password" name="password"></label>
    <% if (csrf != null) { %><input type="hidden" name="<%= csrf.getParameterName() %>" value="<%= csrf.getToken() %>"><% } %>
    <button type="submit"><%= messages.getLoginSignIn() %></button>
</form>
<% } %>
<% for (LoginPageConfig sso : LoginPageConfigFactory.getLoginPageConfigs(idp)) { %>
<a class="sso" href="<%= sso.getAction() %>" style="background-color: <%= sso.getSsoColor() %>"><img src="<%= sso.getSsoIcon() %>" alt=""> <%= sso.getSsoLabel() %></a>
<% } %>
<% } %>
</body>
</html>
