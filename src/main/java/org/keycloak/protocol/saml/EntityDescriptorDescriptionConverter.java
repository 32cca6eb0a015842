/*
 * Builds a SAML client representation from a service provider's metadata XML. The document is
 * parsed and its first SPSSODescriptor is required. The client id comes from the root entityID and
 * request signing from AuthnRequestsSigned. Assertion consumer and logout endpoints become
 * per-binding URL attributes. The first NameID format becomes a short name, and a non-encryption
 * X.509 certificate becomes the signing certificate.
 */
package org.keycloak.protocol.saml;

import java.util.ArrayList;
import java.util.HashMap;

import jakarta.ws.rs.BadRequestException;

import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.managers.SamlManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a SAML service provider's entity descriptor into a SAML client: its entity id, assertion consumer and logout
 * services, name ID format and signing certificate.
 */
public final class EntityDescriptorDescriptionConverter {

    /**
     * The SAML metadata namespace; every element lookup here is namespace-aware, so metadata
     * elements in any other namespace are not found.
     */
    public static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

    /**
     * Only static use; no instances.
     */
    private EntityDescriptorDescriptionConverter() {
    }

    public static ClientRepresentation toClient(String descriptor) {
        Element entity = SamlManager.parse(descriptor).getDocumentElement();
        // getElementsByTagNameNS searches all descendants, and only the first SP descriptor is
        // read; item(0) is null when there is none.
        Element sp = (Element) entity.getElementsByTagNameNS(METADATA_NS, "SPSSODescriptor").item(0);
        if (sp == null) {
            throw new BadRequestException("No SPSSODescriptor");
        }
        ClientRepresentation client = new ClientRepresentation();
        client.clientId = entity.getAttribute("entityID");
        client.protocol = "saml";
        client.redirectUris = new ArrayList<>();
        client.attributes = new HashMap<>();
        // Only the exact attribute value "true" gives "true". An absent attribute reads as "" and
        // gives "false".
        client.attributes.put("saml.client.signature", String.valueOf("true".equals(sp.getAttribute("AuthnRequestsSigned"))));
        for (String service : new String[] { "AssertionConsumerService", "SingleLogoutService" }) {
            NodeList endpoints = sp.getElementsByTagNameNS(METADATA_NS, service);
            for (int i = 0; i < endpoints.getLength(); i++) {
                Element endpoint = (Element) endpoints.item(i);
                String binding = endpoint.getAttribute("Binding");
                // A binding such as "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" maps to
                // "post". Any other binding, such as artifact, maps to null and its endpoint is
                // skipped below.
                String suffix = binding.endsWith("HTTP-POST") ? "post" : binding.endsWith("HTTP-Redirect") ? "redirect" : null;
                String key = (service.equals("SingleLogoutService") ? "saml_single_logout_service_url_" : "saml_assertion_consumer_url_") + suffix;
                // The first endpoint of each service and binding wins; later ones with the same
                // binding are ignored.
                if (suffix != null && !client.attributes.containsKey(key)) {
                    client.attributes.put(key, endpoint.getAttribute("Location"));
                    if (service.equals("AssertionConsumerService")) {
                        // Only assertion consumer locations are allowed as redirect URIs; logout
                        // locations are not.
                        client.redirectUris.add(endpoint.getAttribute("Location"));
                    }
                }
            }
        }
        NodeList formats = sp.getElementsByTagNameNS(METADATA_NS, "NameIDFormat");
        if (formats.getLength() > 0) {
            // The greedy ".*:" keeps only the text after the last colon.
            // "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress" becomes "emailAddress" and
            // then "email", and "unspecified" becomes "username". Other names, such as
            // "persistent", stay as they are.
            client.attributes.put("saml_name_id_format", formats.item(0).getTextContent().trim().replaceAll(".*:", "")
                    .replace("emailAddress", "email").replace("unspecified", "username"));
        }
        NodeList keys = sp.getElementsByTagNameNS(METADATA_NS, "KeyDescriptor");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            NodeList certificates = key.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
            // Key descriptors with no use attribute, or with use="signing", qualify. Each
            // qualifying one overwrites the previous, so the last one in the document is kept.
            if (!"encryption".equals(key.getAttribute("use")) && certificates.getLength() > 0) {
                // All whitespace is removed, leaving the base64 certificate as one unbroken
                // string.
                client.attributes.put("saml.signing.certificate", certificates.item(0).getTextContent().replaceAll("\\s", ""));
            }
        }
        return client;
    }
}
