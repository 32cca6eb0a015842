<html>
<body>
<p>${msg("emailVerificationBody", realmName)}</p>
<p><a href="${link}">${link}</a></p>
<p>${msg("linkExpiration", linkExpiration)}</p>
<p>${msg("ignore")}</p>
</body>
</html>
