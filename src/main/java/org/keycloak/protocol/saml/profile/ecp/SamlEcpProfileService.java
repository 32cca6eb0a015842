package org.keycloak.protocol.saml.profile.ecp;

import org.keycloak.protocol.saml.SamlService;

public class SamlEcpProfileService extends SamlService {
}
