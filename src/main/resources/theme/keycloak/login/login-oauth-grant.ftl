<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("oauthGrantTitle")>
<p>${msg("oauthGrantRequest")}</p>
<ul><#list oauth.clientScopesRequested as scope><li>${msg(scope?remove_beginning("${")?remove_ending("}"))}</li></#list></ul>
<form id="kc-oauth" action="${consentAction}" method="post">
    <button type="submit" name="accept" value="yes">${msg("doYes")}</button>
    <button type="submit" name="cancel" value="no">${msg("doNo")}</button>
</form>
</@layout.page>
