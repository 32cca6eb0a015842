<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("confirmLinkIdpTitle")>
<p>${msg("confirmLinkIdpReviewProfile", idpAlias)}</p>
<form id="kc-register-form" action="${url.loginAction}" method="post">
    <button type="submit" name="submitAction" value="linkAccount">${msg("confirmLinkIdpContinue", idpAlias)}</button>
</form>
</@layout.page>
