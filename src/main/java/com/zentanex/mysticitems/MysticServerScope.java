/*
 * Tracks which realm the client is in by reading server chat text, kept in one volatile static key
 * that starts as "hub". Each message passed to observeServerMessage goes through detect. A realm
 * is recognized only when the raw text holds at least one small-capital letter and the normalized
 * text contains "<realm> realm". The phrase "join a realm" sets the key to hub. Any other message
 * leaves the key as it was. currentKey, isPlayableRealm and displayName all read that single key.
 */
package com.zentanex.mysticitems;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MysticServerScope {
    /**
     * Volatile, so a write on the thread that handles messages is seen by any other thread that
     * reads the key. The field is only ever set to "hub" or to a non-blank result of detect.
     */
    private static volatile String observedScope = "hub";

    private MysticServerScope() {
    }

    public static void observeServerMessage(String message) {
        String detected = detect(message);
        // A blank result means the message held no evidence, so the last known scope is kept.
        if (!detected.isBlank()) {
            observedScope = detected;
        }
    }

    public static void enterHub() {
        observedScope = "hub";
    }

    public static void clearObservedScope() {
        // Clearing is the same as returning to the hub default.
        enterHub();
    }

    public static String currentKey() {
        return observedScope.isBlank() ? "hub" : observedScope;
    }

    public static boolean isPlayableRealm() {
        String key = currentKey();
        // The hub, and any key other than these three realms, counts as not playable.
        return key.equals("elysium") || key.equals("arcane") || key.equals("cosmic");
    }

    private static String detect(String value) {
        // Null is treated as empty and falls through to the blank result.
        String raw = value == null ? "" : value;
        String evidence = normalizeRealmText(raw);

        // Realm names count only when the message uses the small-capital letters, so the same
        // words typed in plain letters do not change the scope. Checks run in the order elysium,
        // arcane, cosmic, so a message naming several realms resolves to the first of these that
        // matches.
        if (containsSmallCaps(raw)) {
            if (evidence.contains("elysium realm")) {
                return "elysium";
            }
            if (evidence.contains("arcane realm")) {
                return "arcane";
            }
            if (evidence.contains("cosmic realm")) {
                return "cosmic";
            }
        }

        // Runs only when no realm matched, and needs no small-capital letters.
        if (evidence.contains("join a realm")) {
            return "hub";
        }
        return "";
    }

    private static boolean containsSmallCaps(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                // Same set of characters that normalizeRealmText maps, so any hit means the
                // normalized text may differ from the lowercase text.
                case '\u1D00', '\u0299', '\u1D04', '\u1D05', '\u1D07', '\uA730', '\u0262', '\u029C',
                     '\u026A', '\u1D0A', '\u1D0B', '\u029F', '\u1D0D', '\u0274', '\u1D0F', '\u1D18',
                     '\u0280', '\uA731', '\u1D1B', '\u1D1C', '\u1D20', '\u1D21', '\u1D22', '\u028F' -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    private static String normalizeRealmText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Locale.ROOT keeps lowercasing free of locale-specific rules, so the ASCII phrase checks
        // in detect behave the same on every system locale.
        String lower = value.toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            // Maps each character one to one, so the length is kept. Characters with no entry pass
            // through unchanged.
            char c = switch (ch) {
                case '\u1D00' -> 'a';
                case '\u0299' -> 'b';
                case '\u1D04' -> 'c';
                case '\u1D05' -> 'd';
                case '\u1D07' -> 'e';
                case '\uA730' -> 'f';
                case '\u0262' -> 'g';
                case '\u029C' -> 'h';
                case '\u026A' -> 'i';
                case '\u1D0A' -> 'j';
                case '\u1D0B' -> 'k';
                case '\u029F' -> 'l';
                case '\u1D0D' -> 'm';
                case '\u0274' -> 'n';
                case '\u1D0F' -> 'o';
                case '\u1D18' -> 'p';
                case '\u0280' -> 'r';
                case '\uA731' -> 's';
                case '\u1D1B' -> 't';
                case '\u1D1C' -> 'u';
                case '\u1D20' -> 'v';
                case '\u1D21' -> 'w';
                case '\u1D22' -> 'z';
                case '\u028F' -> 'y';
                default -> ch;
            };
            normalized.append(c);
        }
        return normalized.toString();
    }

    public static String displayName() {
        // The default branch maps any unexpected key to Hub, the same label the hub key gets.
        return switch (currentKey()) {
            case "elysium" -> "Elysium";
            case "arcane" -> "Arcane";
            case "cosmic" -> "Cosmic";
            case "hub" -> "Hub";
            default -> "Hub";
        };
    }

    private static String collectEvidence() {
        StringBuilder out = new StringBuilder();
        try {
            Minecraft client = Minecraft.getInstance();
            appendKnownStrings(client, out);

            Object server = invokeNoArgs(client, "getCurrentServer");
            appendKnownStrings(server, out);

            Object level = getFieldValue(client, "level");
            appendKnownStrings(level, out);

            Object scoreboard = invokeNoArgs(level, "getScoreboard");
            appendKnownStrings(scoreboard, out);
            appendCollection(invokeNoArgs(scoreboard, "getObjectiveNames"), out);
            appendCollection(invokeNoArgs(scoreboard, "getObjectives"), out);

            Object gui = getFieldValue(client, "gui");
            Object tab = invokeNoArgs(gui, "getTabList");
            appendKnownStrings(tab, out);
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    private static void appendKnownStrings(Object object, StringBuilder out) {
        if (object == null) {
            return;
        }
        appendValue(object, out);
        for (Field field : object.getClass().getDeclaredFields()) {
            try {
                Class<?> type = field.getType();
                if (type == String.class || Component.class.isAssignableFrom(type)) {
                    field.setAccessible(true);
                    appendValue(field.get(object), out);
                }
            } catch (Exception ignored) {
            }
        }
        for (Method method : object.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (name.equals("getname")
                || name.equals("getdisplayname")
                || name.equals("gettitle")
                || name.equals("getheader")
                || name.equals("getfooter")
                || name.equals("getmotd")) {
                try {
                    appendValue(method.invoke(object), out);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void appendCollection(Object value, StringBuilder out) {
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                appendKnownStrings(item, out);
            }
        } else if (value instanceof Map<?, ?> map) {
            for (Object item : map.entrySet()) {
                appendValue(item, out);
            }
        }
    }

    private static void appendValue(Object value, StringBuilder out) {
        if (value == null) {
            return;
        }
        if (value instanceof Component component) {
            out.append(' ').append(component.getString());
        } else if (value instanceof CharSequence sequence) {
            out.append(' ').append(sequence);
        } else {
            String text = value.toString();
            if (text.length() <= 512) {
                out.append(' ').append(text);
            }
        }
    }

    private static Object invokeNoArgs(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Object getFieldValue(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (Exception ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }
}
