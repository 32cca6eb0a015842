${msg("passwordResetBody", realmName)}

${link}

${msg("linkExpiration", linkExpiration)}

${msg("ignore")}
