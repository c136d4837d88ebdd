/*
 * Carries a map from language code to key-to-text entries from server to client. The constructor
 * makes its own copy, encode writes counts followed by length-limited strings, decode reads them
 * back in the same order, and handle passes the result to the client handler on the main thread.
 * The limits below bound what decode will accept.
 */
package com.hp.tetra_data_kubejs.network;

import com.hp.tetra_data_kubejs.client.TetraClientNetworkHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class TetraTranslationSyncPacket {

    /**
     * Counts above these limits make decode throw. The length limits are passed to both the writes
     * and the reads, so they must stay the same on both sides.
     */
    private static final int MAX_LANGUAGE_COUNT = 256;
    private static final int MAX_ENTRIES_PER_LANGUAGE = 262144;
    private static final int MAX_LANGUAGE_CODE_LENGTH = 64;
    private static final int MAX_KEY_LENGTH = 1024;
    private static final int MAX_VALUE_LENGTH = 32767;

    private final Map<String, Map<String, String>> translations;

    public TetraTranslationSyncPacket(Map<String, Map<String, String>> translations) {
        this.translations = copyTranslations(translations);
    }

    public static void encode(TetraTranslationSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.translations.size());
        packet.translations.forEach((language, values) -> {
            buffer.m_130072_(language, MAX_LANGUAGE_CODE_LENGTH);
            buffer.m_130130_(values.size());
            values.forEach((key, value) -> {
                buffer.m_130072_(key, MAX_KEY_LENGTH);
                buffer.m_130072_(value, MAX_VALUE_LENGTH);
            });
        });
    }

    public static TetraTranslationSyncPacket decode(FriendlyByteBuf buffer) {
        int languageCount = buffer.m_130242_();
        // A bad count throws before any map is built. For example, a count of 300 is rejected
        // because the limit is 256.
        if (languageCount < 0 || languageCount > MAX_LANGUAGE_COUNT) {
            throw new IllegalArgumentException("Invalid translation language count: " + languageCount);
        }

        Map<String, Map<String, String>> translations = new LinkedHashMap<>();
        for (int languageIndex = 0; languageIndex < languageCount; languageIndex++) {
            String language = buffer.m_130136_(MAX_LANGUAGE_CODE_LENGTH);
            int entryCount = buffer.m_130242_();
            if (entryCount < 0 || entryCount > MAX_ENTRIES_PER_LANGUAGE) {
                throw new IllegalArgumentException("Invalid translation entry count: " + entryCount);
            }

            Map<String, String> values = new LinkedHashMap<>();
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                // Java evaluates arguments left to right, so the key is read before the value,
                // matching encode. A repeated key keeps the later value.
                values.put(buffer.m_130136_(MAX_KEY_LENGTH), buffer.m_130136_(MAX_VALUE_LENGTH));
            }
            // A repeated language code replaces the earlier entry map.
            translations.put(language, values);
        }

        return new TetraTranslationSyncPacket(translations);
    }

    public static void handle(TetraTranslationSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread and runs only on the client distribution. On a
        // dedicated server the queued task does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TetraClientNetworkHandler.handleTranslationSync(packet.translations)));
        context.setPacketHandled(true);
    }

    private static Map<String, Map<String, String>> copyTranslations(Map<String, Map<String, String>> source) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        // A null or empty source gives an empty table, which encodes as a single zero count.
        if (source == null || source.isEmpty()) {
            return copy;
        }

        // A null inner map becomes an immutable empty map. Other inner maps are copied into
        // insertion-ordered maps, so later changes to the source do not affect this packet.
        source.forEach((language, values) -> copy.put(language, values == null ? Map.of() : new LinkedHashMap<>(values)));
        return copy;
    }
}
