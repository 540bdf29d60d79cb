// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal or translatable text.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

/**
 * Equality is object identity here, as no equals is defined, while vanilla components compare by
 * content, style and siblings.
 */
public final class Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;

    private Component(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, null, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, null, args);
    }

    public static Component translatableWithFallback(String key, String fallback, Object... args) {
        return new Component(null, key, fallback, args);
    }

    /** The host prints plain text, so the style is not kept. */
    public Component withStyle(Style style) {
        return this;
    }

    /** The plain text: translated through {@link Language}, arguments filled in. */
    public String getString() {
        return text != null ? text : translate();
    }

    /** Vanilla formatting: %s and %n$s take arguments, %% is a percent; anything else shows the raw pattern. */
    private String translate() {
        String pattern = Language.getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            String kind = m.group(2);
            if (kind.equals("%") && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!kind.equals("s")) return pattern;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return pattern;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(end)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
