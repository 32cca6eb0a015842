/*
 * Sends templated mail through a realm's SMTP settings. The first `send` takes a user's address
 * and hands it to the second. The second checks for an address and an SMTP host, renders the email
 * theme's text and HTML templates with its English messages, the realm name and a `msg` helper,
 * then calls the third. The third builds a multipart message from the SMTP map and sends it.
 * Messaging failures in rendering or sending become a 500.
 */
package org.keycloak.services.managers;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.theme.ClasspathTheme;

import freemarker.template.TemplateMethodModelEx;

/**
 * Sends mail through a realm's SMTP settings ({@code smtpServer}): host, port, from, fromDisplayName, replyTo, auth with
 * user and password, ssl and starttls.
 */
public final class EmailManager {

    /**
     * Only static methods, so no instances.
     */
    private EmailManager() {
    }

    /**
     * Sends a mail of the {@code email} theme to a user through the realm's SMTP settings: the template's text and HTML
     * forms, with the theme's messages ({@code msg("key", args…)}), the realm name and the given attributes. 400 when the
     * user has no email or the realm no SMTP server, 500 when sending fails.
     */
    public static void send(RealmRepresentation realm, UserEntity user, String template, String subjectKey,
            Map<String, Object> attributes) {
        send(realm, user.getEmail(), template, subjectKey, attributes);
    }

    public static void send(RealmRepresentation realm, String email, String template, String subjectKey, Map<String, Object> attributes) {
        // A missing email is reported ahead of a missing host, even when both are missing.
        if (email == null || realm.smtpServer.get("host") == null) {
            throw new WebApplicationException(ErrorResponseException.error(email == null ? "User email missing"
                    : "SMTP server is not configured", Response.Status.BAD_REQUEST));
        }
        ClasspathTheme theme = ClasspathTheme.of(ClasspathTheme.DEFAULT, "email");
        Properties messages = theme.getMessages(Locale.ENGLISH);
        Map<String, Object> model = new HashMap<>(attributes);
        model.put("realmName", realm.displayName == null ? realm.realm : realm.displayName);
        // The template helper `msg` looks up its first argument as a message key and formats it
        // with the remaining arguments. For example, msg("k", "Ann") with k="Hi {0}" gives "Hi
        // Ann".
        model.put("msg", (TemplateMethodModelEx) args -> MessageFormat.format(messages.getProperty(args.get(0).toString()),
                args.subList(1, args.size()).stream().map(Object::toString).toArray()));
        try {
            // The subject is looked up in the same English messages. The text and HTML bodies come
            // from the "text/" and "html/" forms of the template name.
            send(realm.smtpServer, email, messages.getProperty(subjectKey), theme.process("text/" + template, model),
                    theme.process("html/" + template, model));
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new WebApplicationException(ErrorResponseException.error("Failed to send email", Response.Status.INTERNAL_SERVER_ERROR));
        }
    }

    /** Sends a mail with a plain-text part, and an HTML one where given. */
    public static void send(Map<String, String> smtp, String to, String subject, String text, String html)
            throws MessagingException, UnsupportedEncodingException {
        Properties properties = new Properties();
        // Without settings, mail goes to localhost on port 25.
        properties.put("mail.smtp.host", smtp.getOrDefault("host", "localhost"));
        properties.put("mail.smtp.port", smtp.getOrDefault("port", "25"));
        // Flags are on only for the exact string "true"; any other value, or none, turns them off.
        properties.put("mail.smtp.auth", String.valueOf("true".equals(smtp.get("auth"))));
        properties.put("mail.smtp.ssl.enable", String.valueOf("true".equals(smtp.get("ssl"))));
        properties.put("mail.smtp.starttls.enable", String.valueOf("true".equals(smtp.get("starttls"))));
        // Both timeouts are 10000 ms, 10 seconds, so a stalled server cannot block the request
        // indefinitely.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        // The display name is encoded as UTF-8 so names outside ASCII survive in the header.
        message.setFrom(new InternetAddress(smtp.get("from"), smtp.get("fromDisplayName"), "UTF-8"));
        if (smtp.get("replyTo") != null) {
            message.setReplyTo(InternetAddress.parse(smtp.get("replyTo")));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        // In a multipart/alternative body, parts run from plainest to richest, so the HTML part is
        // added after the text part.
        MimeMultipart parts = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(text, "UTF-8");
        parts.addBodyPart(plain);
        if (html != null) {
            MimeBodyPart rich = new MimeBodyPart();
            rich.setContent(html, "text/html; charset=UTF-8");
            parts.addBodyPart(rich);
        }
        message.setContent(parts);
        // User and password are passed only when auth is "true"; otherwise the transport connects
        // without credentials.
        if ("true".equals(smtp.get("auth"))) {
            Transport.send(message, smtp.get("user"), smtp.get("password"));
        } else {
            Transport.send(message);
        }
    }
}
