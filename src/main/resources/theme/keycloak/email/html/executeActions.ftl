<html>
<body>
<p>${msg("executeActionsBody", realmName, requiredActions)}</p>
<p><a href="${link}">${link}</a></p>
<p>${msg("linkExpiration", linkExpiration)}</p>
<p>${msg("ignore")}</p>
</body>
</html>
