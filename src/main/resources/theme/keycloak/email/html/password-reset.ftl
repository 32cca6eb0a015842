<html>
<body>
<p>${msg("passwordResetBody", realmName)}</p>
<p><a href="${link}">${link}</a></p>
<p>${msg("linkExpiration", linkExpiration)}</p>
<p>${msg("ignore")}</p>
</body>
</html>
