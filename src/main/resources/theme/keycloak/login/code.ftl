<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg(code???then("codeSuccessTitle", "codeErrorTitle"))>
<#if code??><p>${msg("copyCodeInstruction")}</p><input id="code" value="${code}" readonly></#if>
</@layout.page>
