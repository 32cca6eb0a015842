<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("loginAccountTitle")>
<form id="kc-form-login" action="${url.loginAction}" method="post">
    <label for="username">${msg("usernameOrEmail")}</label>
    <input id="username" name="username" value="${login.username}" autofocus>
    <button type="submit" name="login">${msg("doLogIn")}</button>
</form>
<#list social as provider><p><a id="social-${provider.alias}" href="${provider.loginUrl}">${provider.displayName}</a></p></#list>
</@layout.page>
