package org.keycloak.theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * A theme shipped on the class path under {@code theme/<name>/<type>/}: FreeMarker templates, message bundles
 * {@code messages/messages_<language>.properties} and static files under {@code resources/}.
 */
public class ClasspathTheme {

    public static final String DEFAULT = "keycloak";

    private final String base;

    private ClasspathTheme(String name, String type) {
        this.base = "theme/" + name + "/" + type + "/";
    }

    /** The theme of a name and type, or null when either is not a plain name. */
    public static ClasspathTheme of(String name, String type) {
        return isPlainName(name) && isPlainName(type) ? new ClasspathTheme(name, type) : null;
    }

    private static boolean isPlainName(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]+") && !name.contains("..");
    }

    /** A static file of the theme, or null when there is none; a path out of the resources folder finds nothing. */
    public InputStream getResourceAsStream(String path) {
        Path resource = Path.of("resources").resolve(path).normalize();
        if (!resource.startsWith("resources") || resource.getNameCount() < 2) {
            return null;
        }
        return ClasspathTheme.class.getClassLoader().getResourceAsStream(base + resource.toString().replace('\\', '/'));
    }

    /** The theme's messages in the language of a locale, or in English when it has none for it. */
    public Properties getMessages(Locale locale) {
        Properties messages = new Properties();
        for (String language : new String[] { "en", locale.getLanguage() }) {
            InputStream bundle = ClasspathTheme.class.getClassLoader()
                    .getResourceAsStream(base + "messages/messages_" + language + ".properties");
            if (bundle != null) {
                try (InputStreamReader reader = new InputStreamReader(bundle, StandardCharsets.UTF_8)) {
                    messages.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return messages;
    }

    /** Renders a FreeMarker template of the theme. */
    public String process(String template, Map<String, Object> attributes) {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
        configuration.setClassForTemplateLoading(ClasspathTheme.class, "/" + base);
        configuration.setDefaultEncoding("UTF-8");
        StringWriter page = new StringWriter();
        try {
            configuration.getTemplate(template).process(attributes, page);
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("Cannot render " + base + template, e);
        }
        return page.toString();
    }
}
