package org.keycloak.services.managers;

import java.io.UnsupportedEncodingException;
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

/**
 * Sends mail through a realm's SMTP settings ({@code smtpServer}): host, port, from, fromDisplayName, replyTo, auth with
 * user and password, ssl and starttls.
 */
public final class EmailManager {

    private EmailManager() {
    }

    /** Sends a mail with a plain-text part, and an HTML one where given. */
    public static void send(Map<String, String> smtp, String to, String subject, String text, String html)
            throws MessagingException, UnsupportedEncodingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtp.getOrDefault("host", "localhost"));
        properties.put("mail.smtp.port", smtp.getOrDefault("port", "25"));
        properties.put("mail.smtp.auth", String.valueOf("true".equals(smtp.get("auth"))));
        properties.put("mail.smtp.ssl.enable", String.valueOf("true".equals(smtp.get("ssl"))));
        properties.put("mail.smtp.starttls.enable", String.valueOf("true".equals(smtp.get("starttls"))));
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(smtp.get("from"), smtp.get("fromDisplayName"), "UTF-8"));
        if (smtp.get("replyTo") != null) {
            message.setReplyTo(InternetAddress.parse(smtp.get("replyTo")));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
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
        if ("true".equals(smtp.get("auth"))) {
            Transport.send(message, smtp.get("user"), smtp.get("password"));
        } else {
            Transport.send(message);
        }
    }
}
