/*
 * Resolves translation keys on the client from server-synced values first and TetraScriptRegistry
 * second, in the player's selected language lowercased, or in zh_cn when none can be read. The
 * synced map is replaced as a whole by an unmodifiable snapshot held in a volatile field, so a
 * lookup sees either the old map or the new one, never a mix. The selected language string is
 * lowercased once and cached until the raw string changes.
 */
package com.hp.tetra_data_kubejs.client;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

public final class TetraClientTranslationHelper {

    /**
     * Outer keys are normalized language codes, inner maps go from key to text; only ever
     * reassigned, never mutated.
     */
    private static volatile Map<String, Map<String, String>> clientTranslations = Map.of();
    private static volatile String cachedRawSelected = null;
    private static volatile String cachedNormalizedSelected = "zh_cn";

    private TetraClientTranslationHelper() {
    }

    public static String resolveCurrentLanguage(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        return findTranslation(currentLanguage(), key);
    }

    public static String resolveFallbackLanguage(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        String current = currentLanguage();
        // Returns null here because a zh_cn lookup would repeat what resolveCurrentLanguage
        // already tried.
        if ("zh_cn".equals(current)) {
            return null;
        }
        return findTranslation("zh_cn", key);
    }

    public static Map<String, String> exportTranslation(String key) {
        Language language = Language.m_128107_();
        if (language == null || !language.m_6722_(key)) {
            return Map.of();
        }

        String value = language.m_6834_(key);
        // A value identical to the key is treated as untranslated, so an unresolved key exports
        // nothing rather than echoing itself.
        if (value == null || value.isBlank() || key.equals(value)) {
            return Map.of();
        }

        return Map.of(currentLanguage(), value);
    }

    public static void replaceClientTranslations(Map<String, Map<String, String>> translations) {
        if (translations == null || translations.isEmpty()) {
            clientTranslations = Map.of();
            return;
        }

        LinkedHashMap<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        translations.forEach((language, values) -> {
            if (language == null || language.isBlank() || values == null || values.isEmpty()) {
                return;
            }

            // Codes are trimmed and lowercased to match currentLanguage's form; "EN_US" and "
            // en_us" collide, and the entry iterated later replaces the earlier one. Inner maps
            // are copied so later edits to the caller's maps do not show through.
            snapshot.put(language.trim().toLowerCase(Locale.ROOT), Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        });

        clientTranslations = snapshot.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(snapshot);
    }

    public static void clearClientTranslations() {
        clientTranslations = Map.of();
    }

    private static String findTranslation(String normalizedLanguage, String key) {
        // A null from the synced map, whether the key is missing or mapped to null, falls through
        // to the registry.
        Map<String, String> syncedValues = clientTranslations.get(normalizedLanguage);
        if (syncedValues != null) {
            String value = syncedValues.get(key);
            if (value != null) {
                return value;
            }
        }
        return TetraScriptRegistry.findTranslation(normalizedLanguage, key);
    }

    private static String currentLanguage() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Before the client or the object from m_91102_ exists, zh_cn is used so callers always
        // get a non-null language.
        if (minecraft == null || minecraft.m_91102_() == null) {
            return "zh_cn";
        }

        String selected = minecraft.m_91102_().m_264236_();
        if (selected == null || selected.isEmpty()) {
            return "zh_cn";
        }

        if (selected.equals(cachedRawSelected)) {
            return cachedNormalizedSelected;
        }

        // Store the normalized value before the raw key so a matching raw key never pairs with a stale value
        String normalized = selected.toLowerCase(Locale.ROOT);
        cachedNormalizedSelected = normalized;
        cachedRawSelected = selected;
        return normalized;
    }
}
