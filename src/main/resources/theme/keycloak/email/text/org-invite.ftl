${msg("orgInviteBody", organization, realmName)}

${link}

${msg("linkExpiration", linkExpiration)}
