${msg("executeActionsBody", realmName, requiredActions)}

${link}

${msg("linkExpiration", linkExpiration)}

${msg("ignore")}
