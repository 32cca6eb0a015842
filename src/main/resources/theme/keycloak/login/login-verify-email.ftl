<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("emailVerifyTitle")>
<p>${msg("emailVerifyInstruction", user.email)}</p>
<form action="${requiredAction}" method="post"><button type="submit">${msg("doContinue")}</button></form>
</@layout.page>
