<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("loginOtpTitle")>
<form id="kc-otp-login-form" action="${url.loginAction}" method="post">
    <label for="otp">${msg("loginOtpOneTime")}</label>
    <input id="otp" name="otp" autocomplete="one-time-code" autofocus>
    <button type="submit" name="login">${msg("doLogIn")}</button>
</form>
</@layout.page>
