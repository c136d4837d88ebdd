/*
 * Passes a received language-to-key-to-text map to the translation helper, which replaces every
 * synced translation with it.
 */
package com.hp.tetra_data_kubejs.client;

import java.util.Map;

public final class TetraClientNetworkHandler {

    private TetraClientNetworkHandler() {
    }

    public static void handleTranslationSync(Map<String, Map<String, String>> translations) {
        TetraClientTranslationHelper.replaceClientTranslations(translations);
    }
}
