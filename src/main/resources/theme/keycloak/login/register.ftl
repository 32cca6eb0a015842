<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("registerTitle")>
<form id="kc-register-form" action="${url.loginAction}" method="post">
    <label for="firstName">${msg("firstName")}</label><input id="firstName" name="firstName">
    <label for="lastName">${msg("lastName")}</label><input id="lastName" name="lastName">
    <label for="email">${msg("email")}</label><input id="email" name="email" value="${register.email!''}">
    <label for="username">${msg("username")}</label><input id="username" name="username" value="${register.username!''}">
    <label for="password">${msg("password")}</label><input id="password" name="password" type="password">
    <label for="password-confirm">${msg("passwordConfirm")}</label><input id="password-confirm" name="password-confirm" type="password">
    <button type="submit">${msg("doRegister")}</button>
</form>
</@layout.page>
