<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("loginAccountTitle")>
<form id="kc-form-login" action="${url.loginAction}" method="post">
    <label for="username">${msg(realm.loginWithEmailAllowed?then("usernameOrEmail", "username"))}</label>
    <input id="username" name="username" value="${login.username}" autofocus>
    <label for="password">${msg("password")}</label>
    <input id="password" name="password" type="password">
    <#if realm.rememberMe><label><input name="rememberMe" type="checkbox"> ${msg("rememberMe")}</label></#if>
    <button type="submit" name="login">${msg("doLogIn")}</button>
</form>
<#if realm.resetPasswordAllowed><p><a href="${url.loginResetCredentialsUrl}">${msg("doForgotPassword")}</a></p></#if>
<#list social as provider><p><a id="social-${provider.alias}" href="${provider.loginUrl}">${provider.displayName}</a></p></#list>
<#if realm.registrationAllowed><p><a href="${url.registrationUrl}">${msg("doRegister")}</a></p></#if>
</@layout.page>
