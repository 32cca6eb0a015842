<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("logoutConfirmTitle")>
<p>${msg("logoutConfirmHeader")}</p>
<form id="kc-logout-confirm" action="${logoutConfirm.action}" method="post">
<#list params as name, value><#if value != "null"><input type="hidden" name="${name}" value="${value}"></#if></#list>
    <button type="submit" name="confirmLogout">${msg("doLogout")}</button>
</form>
</@layout.page>
