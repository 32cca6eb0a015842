<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("errorTitle")>
</@layout.page>
