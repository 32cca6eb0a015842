<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("updatePasswordTitle")>
<form id="kc-passwd-update-form" action="${requiredAction}" method="post">
    <label for="password-new">${msg("passwordNew")}</label><input id="password-new" name="password-new" type="password" autofocus>
    <label for="password-confirm">${msg("passwordConfirm")}</label><input id="password-confirm" name="password-confirm" type="password">
    <button type="submit">${msg("doSubmit")}</button>
</form>
</@layout.page>
