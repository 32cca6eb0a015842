<#ftl output_format="HTML">
<#macro page title>
<!DOCTYPE html>
<html lang="${locale}">
<head>
    <meta charset="utf-8">
    <title>${title} - ${realm.displayName}</title>
</head>
<body>
<h1>${title}</h1>
<#if message??>
<p class="${message.type}">${message.summary}</p>
</#if>
<#nested>
</body>
</html>
</#macro>
