<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("infoTitle")>
<#if redirect?? && redirect?has_content><p><a href="${redirect}">${msg("backToApplication")}</a></p></#if>
</@layout.page>
