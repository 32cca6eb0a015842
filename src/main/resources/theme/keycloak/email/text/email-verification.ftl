${msg("emailVerificationBody", realmName)}

${link}

${msg("linkExpiration", linkExpiration)}

${msg("ignore")}
