<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("emailForgotTitle")>
<form id="kc-reset-password-form" action="${url.loginAction}" method="post">
    <label for="username">${msg(realm.loginWithEmailAllowed?then("usernameOrEmail", "username"))}</label>
    <input id="username" name="username" autofocus>
    <button type="submit">${msg("doSubmit")}</button>
</form>
<p>${msg("emailInstruction")}</p>
</@layout.page>
