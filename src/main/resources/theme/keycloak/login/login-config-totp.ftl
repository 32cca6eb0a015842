<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("loginTotpTitle")>
<p>${msg("loginTotpStep")}</p>
<p id="kc-totp-secret-key">${totp.totpSecretEncoded}</p>
<p id="kc-totp-uri">${totp.otpauthUri}</p>
<form id="kc-totp-settings-form" action="${requiredAction}" method="post">
    <label for="totp">${msg("loginOtpOneTime")}</label><input id="totp" name="totp" autocomplete="one-time-code">
    <label for="userLabel">${msg("loginTotpDeviceName")}</label><input id="userLabel" name="userLabel">
    <button type="submit">${msg("doSubmit")}</button>
</form>
</@layout.page>
