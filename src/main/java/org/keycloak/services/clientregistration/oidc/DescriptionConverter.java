/*
 * toInternal copies names, the secret and URIs straight across and derives flags from the auth
 * method and grant types; each call builds a new ClientRepresentation.
 */
package org.keycloak.services.clientregistration.oidc;

import java.util.HashMap;
import java.util.List;

import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.oidc.OIDCClientRepresentation;

/**
 * Turns an OpenID Connect client registration into a client: its redirect URIs, authentication method and grant types.
 */
public final class DescriptionConverter {

    private DescriptionConverter() {
    }

    public static ClientRepresentation toInternal(OIDCClientRepresentation registration) {
        ClientRepresentation client = new ClientRepresentation();
        client.clientId = registration.clientId;
        client.name = registration.clientName;
        client.secret = registration.clientSecret;
        client.baseUrl = registration.clientUri;
        // The same list object is assigned, not copied.
        client.redirectUris = registration.redirectUris;
        // Only none makes a public client; a null method leaves it confidential.
        client.publicClient = "none".equals(registration.tokenEndpointAuthMethod);
        // private_key_jwt maps to client-jwt and anything else, null included, to client-secret,
        // so none yields a public client of type client-secret.
        client.clientAuthenticatorType = "private_key_jwt".equals(registration.tokenEndpointAuthMethod) ? "client-jwt" : "client-secret";
        // No grant_types means authorization_code alone: standard flow on, the other three off; an
        // empty list turns all four off.
        List<String> grants = registration.grantTypes == null ? List.of("authorization_code") : registration.grantTypes;
        client.standardFlowEnabled = grants.contains("authorization_code");
        client.implicitFlowEnabled = grants.contains("implicit");
        client.directAccessGrantsEnabled = grants.contains("password");
        client.serviceAccountsEnabled = grants.contains("client_credentials");
        client.attributes = new HashMap<>();
        if (registration.postLogoutRedirectUris != null) {
            // The URIs are joined into one attribute with ##, so [a, b] becomes a##b.
            client.attributes.put("post.logout.redirect.uris", String.join("##", registration.postLogoutRedirectUris));
        }
        if (registration.jwksUri != null) {
            client.attributes.put("use.jwks.url", "true");
            client.attributes.put("jwks.url", registration.jwksUri);
        }
        return client;
    }
}
