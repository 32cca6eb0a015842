<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="utf-8">
    <title>${msg["welcomeTitle"]}</title>
    <link rel="stylesheet" href="${resourcesPath}/welcome.css">
</head>
<body>
<h1>${msg["welcomeTitle"]}</h1>
<#if successMessage??>
<p class="success">${msg[successMessage]}</p>
</#if>
<#if errorMessage??>
<p class="error">${msg[errorMessage]}</p>
</#if>
<#if adminCreated>
<h2><a href="${adminConsoleUrl}">${msg["adminConsole"]}</a></h2>
<p>${msg["adminConsoleLink"]}</p>
<#elseif localUser>
<h2>${msg["createAdminUser"]}</h2>
<form method="post" action="/">
    <label for="username">${msg["username"]}</label>
    <input id="username" name="username" type="text" autocomplete="username" required>
    <label for="password">${msg["password"]}</label>
    <input id="password" name="password" type="password" autocomplete="new-password" required>
    <label for="passwordConfirmation">${msg["passwordConfirmation"]}</label>
    <input id="passwordConfirmation" name="passwordConfirmation" type="password" autocomplete="new-password" required>
    <input name="stateChecker" type="hidden" value="${stateChecker}">
    <button type="submit">${msg["createUser"]}</button>
</form>
<#else>
<h2>${msg["createAdminUser"]}</h2>
<p>${msg["localAdminRequired"]}</p>
</#if>
</body>
</html>
