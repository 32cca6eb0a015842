<html>
<body>
<p>${msg("orgInviteBody", organization, realmName)}</p>
<p><a href="${link}">${link}</a></p>
<p>${msg("linkExpiration", linkExpiration)}</p>
</body>
</html>
