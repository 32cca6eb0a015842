/*
 * Builds, signs, verifies, encodes and decodes SAML 2.0 messages, all through static methods.
 * Outgoing messages are written as XML strings by concatenation, turned into DOM documents by
 * parse, signed in place by sign and serialized again by toString, so signing always sits between
 * a parse and a toString. loginResponse runs that whole path for a logged-in user: it chooses the
 * NameID, gathers attributes from the client's SAML mappers, builds and signs the Response, then
 * delivers it by SOAP, artifact, redirect or POST. Incoming messages enter through decode and are
 * checked by one of the verify methods, and descriptor writes entity metadata naming the same
 * bindings.
 */
package org.keycloak.services.managers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.KeyManager.RealmKey;
import org.keycloak.util.JsonSerialization;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 messages: written, signed (enveloped XML signatures, RSA-SHA256, through {@code javax.xml.crypto}),
 * verified, read, and carried by the HTTP-POST, HTTP-Redirect and SOAP bindings.
 */
public final class SamlManager {

    /**
     * loginResponse uses only the mappers whose protocol equals this value.
     */
    public static final String PROTOCOL = "saml";
    public static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    public static final String METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
    public static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    public static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    public static final String SOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
    public static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    /**
     * Keys are the short names kept in a client's saml_name_id_format attribute; loginResponse
     * falls back to the "username" entry for any other name.
     */
    public static final Map<String, String> NAME_ID_FORMATS = Map.of("username", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
            "email", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress",
            "persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
            "transient", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    /**
     * Has only static members, so it is never instantiated.
     */
    private SamlManager() {
    }

    /**
     * Namespace awareness is required because every lookup here uses getElementsByTagNameNS, which
     * would match nothing in a document parsed without namespaces.
     */
    public static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A document with any DOCTYPE declaration fails to parse here, and the catch below
            // turns that into a 400.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any parse failure, whatever its cause, reaches the caller only as a 400 with this
            // message.
            throw new BadRequestException("Unreadable SAML document");
        }
    }

    /**
     * Leaves out the XML declaration, so the output can be placed inside other markup, as soap
     * does with a signed Response.
     */
    public static String toString(Node node) {
        try {
            StringWriter writer = new StringWriter();
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first element of a name in a namespace under a node, or null. */
    public static Element element(Node node, String namespace, String name) {
        // Document and Element each declare getElementsByTagNameNS but Node does not, hence the
        // two branches. The search covers all descendants in document order, so in a Response the
        // Response's own Issuer is found before the one inside its Assertion.
        NodeList found = node instanceof Document document ? document.getElementsByTagNameNS(namespace, name)
                : ((Element) node).getElementsByTagNameNS(namespace, name);
        // item(0) on an empty list gives null, which is how a missing element is reported.
        return (Element) found.item(0);
    }

    public static String text(Node node, String namespace, String name) {
        Element element = element(node, namespace, name);
        // Surrounding whitespace is trimmed, and a missing element gives null rather than an empty
        // string.
        return element == null ? null : element.getTextContent().trim();
    }

    /** A SAML message of a request parameter: base64, and deflated in the HTTP-Redirect binding (inflated to 128 KiB at most). */
    public static Document decode(String message, boolean redirect) {
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped form values still decode.
            byte[] bytes = Base64.getMimeDecoder().decode(message);
            if (redirect) {
                // Inflater(true) reads raw DEFLATE with no zlib header, matching the Deflater in
                // redirectUrl. Output stops at 131072 bytes, and a longer message is cut off
                // there, leaving unfinished XML for parse to reject.
                bytes = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true)).readNBytes(131072);
            }
            return parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new BadRequestException("Unreadable SAML message");
        }
    }

    /** A URL carrying a message in the HTTP-Redirect binding (deflated, base64, unsigned). */
    public static String redirectUrl(String url, String parameter, String xml, String relayState) {
        // toByteArray is read only after the try block, because the DeflaterOutputStream must be
        // closed first to flush its last compressed block.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Joins with "&" when the URL already has a query. The base64 text is URL-encoded because
        // it can hold "+", "/" and "=". No SigAlg or Signature parameter is added.
        return url + (url.contains("?") ? "&" : "?") + parameter + "=" + encode(Base64.getEncoder().encodeToString(deflated.toByteArray()))
                + (relayState == null ? "" : "&RelayState=" + encode(relayState));
    }

    private static String encode(String value) {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A page that posts a message (HTTP-POST binding) to a URL. */
    public static Response postForm(String url, String parameter, String xml, String relayState) {
        // The form submits itself on load, and the noscript button lets a browser without
        // JavaScript continue. Base64 needs no HTML escaping, while RelayState has only its double
        // quotes replaced.
        return Response.ok("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + url + "\">"
                + "<input type=\"hidden\" name=\"" + parameter + "\" value=\"" + Base64.getEncoder().encodeToString(xml.getBytes(
                        StandardCharsets.UTF_8)) + "\">" + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\""
                        + relayState.replace("\"", "&quot;") + "\">") + "<noscript><button>Continue</button></noscript></form></body></html>",
                LoginFormsManager.HTML).build();
    }

    public static String id() {
        // The "ID_" prefix makes every ID start with a letter, as an XML ID value must.
        return "ID_" + KeycloakModelUtils.generateId();
    }

    private static String escape(String value) {
        // Escapes "&" first, so the entities added by the later replacements are not escaped
        // twice. A null value throws NullPointerException, which is why header tests its optional
        // values before calling it.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String header(String element, String id, String destination, String inResponseTo, String issuer) {
        // Opens the root element without closing it; callers append children and the closing tag.
        // Both the samlp and saml prefixes are declared here, so children can use either.
        // IssueInstant is Instant.now() in UTC ISO-8601 form.
        return "<samlp:" + element + " xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION + "\" ID=\"" + id + "\" Version=\"2.0\""
                + " IssueInstant=\"" + Instant.now() + "\"" + (destination == null ? "" : " Destination=\"" + escape(destination) + "\"")
                + (inResponseTo == null ? "" : " InResponseTo=\"" + escape(inResponseTo) + "\"") + "><saml:Issuer>" + escape(issuer)
                + "</saml:Issuer>";
    }

    public static String authnRequest(String issuer, String destination, String acs, String nameIdFormat, String id) {
        // Adds ProtocolBinding and AssertionConsumerServiceURL by rewriting the header's "
        // Version=" attribute. Unlike the other builders, it takes its ID from the caller instead
        // of calling id().
        return header("AuthnRequest", id, destination, null, issuer).replace(" Version=", " ProtocolBinding=\"" + POST
                + "\" AssertionConsumerServiceURL=\"" + escape(acs) + "\" Version=") + "<samlp:NameIDPolicy AllowCreate=\"true\" Format=\""
                + nameIdFormat + "\"/></samlp:AuthnRequest>";
    }

    public static String logoutRequest(String issuer, String destination, String nameId, String sessionIndex) {
        // SessionIndex is written only when one is given.
        return header("LogoutRequest", id(), destination, null, issuer) + "<saml:NameID>" + escape(nameId) + "</saml:NameID>"
                + (sessionIndex == null ? "" : "<samlp:SessionIndex>" + escape(sessionIndex) + "</samlp:SessionIndex>") + "</samlp:LogoutRequest>";
    }

    public static String statusResponse(String element, String issuer, String destination, String inResponseTo, String status) {
        // element names the root, for example "Response" or "LogoutResponse", and status is a full
        // status URN such as SUCCESS, inserted without escaping.
        return header(element, id(), destination, inResponseTo, issuer) + "<samlp:Status><samlp:StatusCode Value=\"" + status
                + "\"/></samlp:Status></samlp:" + element + ">";
    }

    /** A successful Response with an assertion of a subject, its session and attributes, for an audience. */
    public static String response(String issuer, String destination, String inResponseTo, String audience, String nameId,
            String nameIdFormat, String sessionIndex, Map<String, List<String>> attributes) {
        // Read once, so every timestamp in the assertion derives from the same instant.
        Instant now = Instant.now();
        // Each map entry becomes one Attribute with one AttributeValue per list item, in map
        // order; an empty map leaves out the whole AttributeStatement.
        String attributeStatement = attributes.isEmpty() ? "" : "<saml:AttributeStatement>" + attributes.entrySet().stream()
                .map(attribute -> "<saml:Attribute Name=\"" + escape(attribute.getKey()) + "\" NameFormat=\"urn:oasis:names:tc:SAML:2.0:"
                        + "attrname-format:basic\">" + attribute.getValue().stream().map(value -> "<saml:AttributeValue>" + escape(value)
                                + "</saml:AttributeValue>").collect(Collectors.joining()) + "</saml:Attribute>").collect(Collectors.joining())
                + "</saml:AttributeStatement>";
        // Takes a Success response and strips its closing tag so the Assertion can go inside
        // before it is closed again. For an instant T, Conditions accept T−60s up to just before
        // T+300s, and the bearer confirmation also expires at T+300s. sessionIndex is always
        // escaped, so it must not be null.
        return statusResponse("Response", issuer, destination, inResponseTo, SUCCESS).replace("</samlp:Response>", "")
                + "<saml:Assertion ID=\"" + id() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + escape(issuer)
                + "</saml:Issuer><saml:Subject><saml:NameID Format=\"" + nameIdFormat + "\">" + escape(nameId) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
                + now.plusSeconds(300) + "\" Recipient=\"" + escape(destination) + "\"" + (inResponseTo == null ? "" : " InResponseTo=\""
                        + escape(inResponseTo) + "\"") + "/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\""
                + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"><saml:AudienceRestriction><saml:Audience>"
                + escape(audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\""
                + now + "\" SessionIndex=\"" + escape(sessionIndex) + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + attributeStatement + "</saml:Assertion></samlp:Response>";
    }

    /**
     * The answer to a SAML client once its user has logged in: a Response (signed as the client asks) with the
     * attributes of the client's SAML mappers, posted to its assertion consumer service, or an artifact for it.
     */
    public static Response loginResponse(Session session, RealmEntity realm, ClientEntity client, UserEntity user,
            UserSessionEntity userSession, Map<String, String> notes) {
        ClientManager clients = new ClientManager(session);
        ClientRepresentation rep = clients.toRepresentation(client);
        // Clients without the attribute get the username format.
        String format = rep.attributes.getOrDefault("saml_name_id_format", "username");
        // Any unrecognized format falls back to the username; "transient" gets a fresh random ID
        // on each login.
        String nameId = switch (format) {
            case "email" -> user.getEmail();
            case "persistent" -> user.getId();
            case "transient" -> id();
            default -> user.getUsername();
        };
        // LinkedHashMap keeps the mappers' order in the output, and mappers sharing an attribute
        // name add their values to one Attribute.
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        // The user's representation becomes a property map, so the property mapper can read any
        // property by name.
        Map<String, Object> properties = JsonSerialization.mapper.convertValue(new UserManager(session).toRepresentation(user), Map.class);
        // The client's own mappers come first, then those of its client scopes.
        Stream.concat(client.getProtocolMappers().stream(), clients.getClientScopes(client, true).stream()
                .flatMap(scope -> scope.getProtocolMappers().stream())).map(ClientManager::toRepresentation)
                .filter(mapper -> PROTOCOL.equals(mapper.protocol)).forEach(mapper -> {
                    Map<String, String> config = mapper.config;
                    // A mapper without attribute.name yields an attribute named "Role".
                    String name = config.getOrDefault("attribute.name", "Role");
                    List<String> values = switch (mapper.protocolMapper) {
                        // One value from String.valueOf of the property; a missing or null
                        // property gives none.
                        case "saml-user-property-mapper" -> properties.get(config.get("user.attribute")) == null ? List.of()
                                : List.of(String.valueOf(properties.get(config.get("user.attribute"))));
                        // Every value of the user attributes with that name is kept, so this
                        // attribute can hold several values.
                        case "saml-user-attribute-mapper" -> user.getAttributes().stream().filter(attribute -> attribute.getName()
                                .equals(config.get("user.attribute"))).map(attribute -> attribute.getValue()).toList();
                        case "saml-hardcode-attribute-mapper" -> List.of(config.get("attribute.value"));
                        // Names of all effective roles, sorted alphabetically.
                        case "saml-role-list-mapper" -> new UserManager(session).getEffectiveRoles(user).stream().map(role -> role.getName())
                                .sorted().toList();
                        default -> List.of();
                    };
                    // Mappers that produce nothing add no Attribute, not even an empty one.
                    if (!values.isEmpty()) {
                        attributes.computeIfAbsent(name, key -> new ArrayList<>()).addAll(values);
                    }
                });
        String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
        String acs = notes.get("redirect_uri");
        // An unknown format falls back to the username URN, matching the NameID chosen above.
        Document response = parse(response(issuer, acs, notes.get("saml_request_id"), client.getClientId(), nameId,
                NAME_ID_FORMATS.getOrDefault(format, NAME_ID_FORMATS.get("username")), userSession.id, attributes));
        // The realm's active key signs both the assertion and the response.
        RealmKey key = new KeyManager(session).getActiveKey(realm.getId());
        // The assertion is signed first: the response signature then covers the assertion with its
        // signature. Reversed, adding the assertion's signature afterwards would change the
        // response and break its digest.
        if ("true".equals(rep.attributes.get("saml.assertion.signature"))) {
            sign(element(response, ASSERTION, "Assertion"), key);
        }
        // Response signing is on unless the client sets this attribute to exactly "false".
        if (!"false".equals(rep.attributes.get("saml.server.signature"))) {
            sign(response.getDocumentElement(), key);
        }
        // Serialized only after all signing, because any later change to the DOM would invalidate
        // the signatures.
        String xml = toString(response);
        // SOAP takes precedence over every other delivery and returns the envelope as the response
        // body.
        if ("soap".equals(notes.get("binding"))) {
            return Response.ok(soap(xml), "text/xml").build();
        }
        if ("true".equals(rep.attributes.get("saml.artifact.binding"))) {
            // 44 bytes: a fixed 4-byte prefix copied over the start, then 40 random bytes, which
            // base64 turns into 60 characters.
            byte[] artifact = new byte[44];
            new SecureRandom().nextBytes(artifact);
            System.arraycopy(new byte[] { 0, 4, 0, 0 }, 0, artifact, 0, 4);
            String encoded = Base64.getEncoder().encodeToString(artifact);
            // The key joins the client id with the artifact, so a lookup needs both; the entry
            // lasts 60 seconds.
            CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS).put("saml-artifact:" + rep.clientId + ":" + encoded, xml, 60,
                    TimeUnit.SECONDS);
            return Response.status(Response.Status.FOUND).location(URI.create(acs + (acs.contains("?") ? "&" : "?") + "SAMLart="
                    + encode(encoded) + (notes.get("relay_state") == null ? "" : "&RelayState=" + encode(notes.get("relay_state"))))).build();
        }
        // The redirect carries the already signed XML, deflated and base64-encoded, with no query
        // signature.
        if ("redirect".equals(notes.get("binding"))) {
            return Response.status(Response.Status.FOUND).location(URI.create(redirectUrl(acs, "SAMLResponse", xml, notes.get("relay_state"))))
                    .build();
        }
        // Without SOAP, artifact or redirect, the Response is posted through an auto-submitting
        // HTML form.
        return postForm(acs, "SAMLResponse", xml, notes.get("relay_state"));
    }

    /** Signs an element (its signature after its Issuer) with a realm key. */
    public static void sign(Element element, RealmKey key) {
        sign(element, key.privateKey(), key.certificate());
    }

    public static void sign(Element element, PrivateKey privateKey, X509Certificate certificate) {
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // Registers ID as an XML ID, so the "#ID" reference below can be resolved; without it,
            // dereferencing fails.
            element.setIdAttribute("ID", true);
            // The enveloped transform keeps the signature out of its own digest, and exclusive
            // canonicalization keeps namespaces declared on ancestors from affecting it.
            var reference = factory.newReference("#" + element.getAttribute("ID"), factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            var signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                    (C14NMethodParameterSpec) null), factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfoFactory keys = factory.getKeyInfoFactory();
            // The signature is inserted right after the first Issuer found under the element. An
            // element without an Issuer causes a NullPointerException, which the catch reports as
            // "Cannot sign".
            Node issuer = element(element, ASSERTION, "Issuer");
            // KeyInfo carries the signing certificate.
            factory.newXMLSignature(signedInfo, keys.newKeyInfo(List.of(keys.newX509Data(List.of(certificate)))))
                    .sign(new DOMSignContext(privateKey, element, issuer.getNextSibling()));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign", e);
        }
    }

    /** Whether an element carries its own valid signature, by a key, over its whole self. */
    public static boolean verify(Element element, PublicKey key) {
        try {
            Element signature = null;
            // Only direct children are scanned, so a signature nested deeper, such as inside an
            // Assertion, does not count as the element's own; if several are found, the last is
            // used.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("Signature".equals(child.getLocalName()) && XMLSignature.XMLNS.equals(child.getNamespaceURI())) {
                    signature = (Element) child;
                }
            }
            if (signature == null) {
                return false;
            }
            element.setIdAttribute("ID", true);
            DOMValidateContext context = new DOMValidateContext(key, signature);
            XMLSignature xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            // Requires exactly one reference, pointing at this element's own ID, before checking
            // the cryptography; any exception counts as invalid.
            return xml.getSignedInfo().getReferences().size() == 1 && ("#" + element.getAttribute("ID"))
                    .equals(((Reference) xml.getSignedInfo().getReferences().get(0)).getURI()) && xml.validate(context);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether a message is signed by a key: itself, or in the HTTP-Redirect binding by the query's SigAlg and Signature. */
    public static boolean verify(Element element, PublicKey key, boolean redirect) {
        if (!redirect) {
            return verify(element, key);
        }
        try {
            // The redirect binding signs the raw query string, so values stay URL-encoded as
            // received. A repeated parameter keeps its first value, and one with no "=" maps to
            // its own name.
            Map<String, String> query = Stream.of(CurrentRequestManager.get().getUriInfo().getRequestUri().getRawQuery().split("&"))
                    .collect(Collectors.toMap(p -> p.split("=", 2)[0], p -> p.substring(p.indexOf('=') + 1), (first, second) -> first));
            // When both are present, SAMLRequest is the one checked.
            String message = query.containsKey("SAMLRequest") ? "SAMLRequest" : "SAMLResponse";
            // A SigAlg ending in "#rsa-sha256" becomes "SHA256withRSA", and "#rsa-sha512" becomes
            // "SHA512withRSA"; other algorithms stay unchanged, getInstance usually rejects them,
            // and the catch returns false.
            Signature signature = Signature.getInstance(URLDecoder.decode(query.get("SigAlg"), StandardCharsets.UTF_8)
                    .replaceAll(".*#rsa-sha(\\d+)$", "SHA$1withRSA"));
            signature.initVerify(key);
            // The signed bytes are rebuilt in a fixed order (message, then RelayState if present,
            // then SigAlg) whatever their order in the URL.
            signature.update((message + "=" + query.get(message) + (query.containsKey("RelayState") ? "&RelayState="
                    + query.get("RelayState") : "") + "&SigAlg=" + query.get("SigAlg")).getBytes(StandardCharsets.UTF_8));
            // The Signature value is URL-decoded, then base64-decoded with the basic decoder,
            // which throws on stray characters and so gives false.
            return signature.verify(Base64.getDecoder().decode(URLDecoder.decode(query.get("Signature"), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return false;
        }
    }

    public static X509Certificate certificate(String base64) {
        try {
            // Accepts PEM or bare base64: the BEGIN and END lines are removed, and the MIME
            // decoder skips line breaks.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(base64.replaceAll("-----[A-Z ]+-----", ""))));
        } catch (Exception e) {
            throw new BadRequestException("Unreadable certificate");
        }
    }

    public static String soap(String body) {
        // A SOAP 1.1 envelope, with the body inserted as it is.
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** The metadata of an entity: its SSO, logout and artifact services at a URL, and its signing certificate. */
    public static String descriptor(String entityId, boolean idp, String url, String certificate, String nameIdFormat, boolean signed) {
        // Shared by both roles: logout over POST and Redirect at the same URL, and the NameID
        // format.
        String services = "<md:SingleLogoutService Binding=\"" + POST + "\" Location=\"" + url + "\"/><md:SingleLogoutService Binding=\""
                + REDIRECT + "\" Location=\"" + url + "\"/><md:NameIDFormat>" + nameIdFormat + "</md:NameIDFormat>";
        // An identity provider gets WantAuthnRequestsSigned, an artifact service at url +
        // "/resolve" over SOAP, and SSO over POST, Redirect and SOAP. A service provider gets
        // AuthnRequestsSigned and WantAssertionsSigned plus one default POST consumer service.
        // Elements follow the metadata schema's order.
        return "<md:EntityDescriptor xmlns:md=\"" + METADATA + "\" entityID=\"" + escape(entityId) + "\"><md:" + (idp ? "IDP" : "SP")
                + "SSODescriptor " + (idp ? "WantAuthnRequestsSigned=\"" + signed : "AuthnRequestsSigned=\"" + signed
                        + "\" WantAssertionsSigned=\"" + signed) + "\" protocolSupportEnumeration=\"" + PROTOCOL_NS + "\"><md:KeyDescriptor"
                + " use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>" + (idp
                        ? "<md:ArtifactResolutionService Binding=\"" + SOAP + "\" Location=\"" + url + "/resolve\" index=\"0\"/>" + services
                                + "<md:SingleSignOnService Binding=\"" + POST + "\" Location=\"" + url + "\"/><md:SingleSignOnService Binding=\""
                                + REDIRECT + "\" Location=\"" + url + "\"/><md:SingleSignOnService Binding=\"" + SOAP + "\" Location=\"" + url
                                + "\"/></md:IDPSSODescriptor>"
                        : services + "<md:AssertionConsumerService index=\"0\" isDefault=\"true\" Binding=\"" + POST + "\" Location=\""
                                + url + "\"/></md:SPSSODescriptor>") + "</md:EntityDescriptor>";
    }
}
