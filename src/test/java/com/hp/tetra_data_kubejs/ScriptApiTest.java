/*
 * Runs the example game through TestGame and checks how scripted Tetra data travels. Startup and
 * server KubeJS scripts fill TetraScriptRegistry, inject writes that into a virtual datapack, and
 * the data ends in Tetra's DataManager stores, while translations reach the client's language
 * table, partly over TetraTranslationSyncPacket. Every test shares the one game and the static
 * registry. Tests that edit scripts, stage entries or change translations therefore restore the
 * scripted baseline in finally blocks, mostly with the reload command, and later assertions rely
 * on that baseline: iron durability 320, primary 5 and the name Mythril.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry.InjectStats;
import com.hp.tetra_data_kubejs.kube.TetraDataKubejsPlugin;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;
import com.hp.tetra_data_kubejs.network.TetraNetwork;
import com.hp.tetra_data_kubejs.network.TetraTranslationSyncPacket;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

import se.mickelus.mutil.data.DataStore;
import se.mickelus.tetra.data.DataManager;

class ScriptApiTest {
    /**
     * Translation key of the scripted hone_edge improvement's name, whose baseline en_us value is
     * Honed Edge and zh_cn value is 磨砺 5.
     */
    private static final String HONE = "tetra.improvement.hone_edge.name";
    /**
     * Reruns server scripts and reloads Tetra data; the finally blocks use it to throw away staged
     * or edited entries so later tests start from the scripted baseline.
     */
    private static final String RELOAD = "/hp_tetra_data_kubejs reload tetra";
    /**
     * Scope that events write into between beginServerStaging and commitServerStaging; entries
     * here stay out of inject until the commit.
     */
    private static final TetraScriptRegistry.Scope STAGING = TetraScriptRegistry.Scope.SERVER_STAGING;

    /**
     * Gives null for an absent id so a skipped entry can be checked with assertNull;
     * getAsJsonObject fails for array-rooted entries, which is why improvements are read from
     * getRawData directly.
     */
    private static JsonObject raw(DataStore<?> store, String id) {
        JsonElement json = store.getRawData().get(new ResourceLocation("tetra", id));
        return json == null ? null : json.getAsJsonObject();
    }

    /**
     * Try-with-resources closes the stream even when parsing throws.
     */
    private static JsonObject read(IoSupplier<InputStream> file) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(file.get(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Starts the shared game if needed before reading DataManager.instance, so the manager
     * returned is the one the running game filled.
     */
    private static DataManager tetra() {
        TestGame.start();
        return DataManager.instance;
    }

    @Test
    void startupScriptDataIsInTetraStoresCompleted() {
        DataManager data = tetra();
        JsonObject mythril = raw(data.materialData, "metal/mythril");
        // The expected strings are exact JSON, so field order inside tints counts as well as the
        // values.
        assertEquals("{\"glyph\":\"ffffff\",\"texture\":\"ffffff\"}", mythril.get("tints").toString());
        // Joins five fields with | so one failure shows all of them at once.
        assertEquals("mythril|metal|[\"default\"]|7|forge:ingots/mythril", String.join("|", mythril.get("key").getAsString(),
                mythril.get("category").getAsString(), mythril.get("textures").toString(), mythril.get("primary").getAsString(),
                mythril.getAsJsonObject("material").get("tag").getAsString()));
        // Improvements are stored as arrays, one object per level; engraved has two.
        JsonArray engraved = data.improvementData.getRawData().get(new ResourceLocation("tetra", "shared/engraved")).getAsJsonArray();
        assertEquals(2, engraved.size());
        // Checks the second raw level against the parsed data: index 1 must hold level 2 and
        // durability 100, so raw and parsed order match.
        assertEquals("engraved 2 100", engraved.get(1).getAsJsonObject().get("key").getAsString() + " "
                + data.improvementData.getData().get(new ResourceLocation("tetra", "shared/engraved"))[1].level + " "
                + engraved.get(1).getAsJsonObject().get("durability"));
        assertEquals("mythril_blade/mythril", raw(data.moduleData, "sword/mythril_blade").getAsJsonArray("variants").get(0).getAsJsonObject().get("key").getAsString());
        assertEquals("tetra:module", raw(data.schematicData, "sword/mythril_blade").getAsJsonObject("requirement").get("type").getAsString());
        // An empty suffix must survive as "" rather than being dropped.
        assertEquals("[\"_left\",\"\"]", raw(data.moduleData, "double/mythril_head").get("slotSuffixes").toString());
        assertEquals("{\"polished\":1}", mythril.get("improvements").toString());
    }

    @Test
    void serverScriptDataIsInjectedAndTheInvalidEntrySkipped() {
        DataManager data = tetra();
        // The full /reload goes through the virtual datapack, and its captured log must name the
        // bad entry's file, source, JSON path and reason.
        String output = TestGame.run("/reload");
        assertTrue(output.contains("Skipping invalid scripted Tetra entry: data/tetra/materials/metal/broken.json, source: tetra_data_kubejs"
                + " virtual datapack, at: $.material.items[0], reason: invalid resource location: Not An Item!"), output);
        assertTrue(output.contains("inject improvements -> tetra:improvements/shared/hone_edge.json"), output);
        JsonArray hone = data.improvementData.getRawData().get(new ResourceLocation("tetra", "shared/hone_edge")).getAsJsonArray();
        assertEquals(5, hone.size());
        for (int i = 1; i <= 5; i++) {
            JsonObject level = hone.get(i - 1).getAsJsonObject();
            // Level i expects criticalStrike i and integrity -(i/2) with integer division: i = 1
            // gives 0, i = 3 gives -1, i = 5 gives -2.
            assertEquals("hone_edge " + i + " " + i + " " + -(i / 2), level.get("key").getAsString() + " " + level.get("level")
                    + " " + level.getAsJsonObject("effects").get("criticalStrike") + " " + level.get("integrity"));
            // Each level also gets its own schematic, hone_edge_1 to hone_edge_5.
            assertTrue(data.schematicData.getData().containsKey(new ResourceLocation("tetra", "hone_edge_" + i)));
        }
        JsonObject iron = raw(data.materialData, "metal/iron");
        // Durability 320 and primary 5 are the baseline that the other tests restore iron to.
        assertEquals("320 5 iron", iron.get("durability") + " " + iron.get("primary") + " " + iron.get("key").getAsString());
        JsonObject serrated = raw(data.moduleData, "sword/serrated_blade");
        assertEquals("tetra:basic_major_module [\"sword/blade\"] serrated_blade/iron", serrated.get("type").getAsString() + " "
                + serrated.get("slots") + " " + serrated.getAsJsonArray("variants").get(0).getAsJsonObject().get("key").getAsString());
        // The invalid entry must be missing entirely, not stored in part.
        assertNull(raw(data.materialData, "metal/broken"));
    }

    @Test
    void reloadTetraPicksUpAnEditedServerScript() throws Exception {
        DataManager data = tetra();
        MinecraftServer server = TestGame.start().getSingleplayerServer();
        // Held to prove the reload command refreshes Tetra data without replacing the server's
        // resources object.
        Object resources = server.getServerResources();
        Path script = TestGame.gameDir().resolve("kubejs/server_scripts/tetra_example.js");
        String original = Files.readString(script);
        try {
            // The original text is written back in finally even if an assertion fails, so the
            // example script stays unchanged for other tests.
            Files.writeString(script, original.replace("durability(320)", "durability(321)"));
            assertTrue(TestGame.run(RELOAD).contains("[CHAT] Reran server scripts and reloaded Tetra data"));
            assertEquals(321, raw(data.materialData, "metal/iron").get("durability").getAsInt());
            assertSame(resources, server.getServerResources());
        } finally {
            Files.writeString(script, original);
            // Reloads again so the restored 320 is live before the next check.
            TestGame.run(RELOAD);
        }
        assertEquals(320, raw(data.materialData, "metal/iron").get("durability").getAsInt());
        // With no data manager the command must report that instead of failing; the real instance
        // is put back in finally because every other test reads it.
        DataManager.instance = null;
        try {
            assertTrue(TestGame.run(RELOAD).contains("[CHAT] Tetra's data manager is not ready yet"));
        } finally {
            DataManager.instance = data;
        }
    }

    @Test
    void applyPicksUpAnAddedDatapack() throws Exception {
        DataManager data = tetra();
        Path pack = TestGame.gameDir().resolve("world/datapacks/zz_api_pack");
        try {
            Files.createDirectories(pack.resolve("data/tetra/materials/metal"));
            // Without pack.mcmeta the folder is not loaded as a datapack.
            Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"api\"}}");
            Files.writeString(pack.resolve("data/tetra/materials/metal/iron.json"), "{\"key\":\"iron\",\"primary\":9,\"durability\":1}");
            // apply reloads all datapacks, so the new folder is picked up.
            assertTrue(TestGame.run("/hp_tetra_data_kubejs apply").contains("[CHAT] Reloading data packs with scripted Tetra data..."));
            JsonObject iron = raw(data.materialData, "metal/iron");
            // "9 320": the pack's primary 9 survives while its durability 1 gives way to the
            // scripted 320, so the scripted entry merges over the pack's file rather than
            // replacing it.
            assertEquals("9 320", iron.get("primary") + " " + iron.get("durability"));
        } finally {
            try (Stream<Path> files = Files.walk(pack)) {
                // Reverse order deletes files before their parent directories, which must be empty
                // to be deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            // Applies again so the removed pack no longer counts; primary then returns to 5.
            TestGame.run("/hp_tetra_data_kubejs apply");
        }
        assertEquals(5, raw(data.materialData, "metal/iron").get("primary").getAsInt());
    }

    @Test
    void translationsReachTheClient() throws Exception {
        Minecraft minecraft = TestGame.start();
        Language language = Language.m_128107_();
        // Built anew from every plugin's generateAssetJsons, so it holds the scripted lang files.
        PackResources assets = KubeJS.generateClientAssets();
        assertEquals("Honed Edge", read(assets.getResource(PackType.CLIENT_RESOURCES, new ResourceLocation("tetra", "lang/en_us.json"))).get(HONE).getAsString());
        assertEquals("磨砺 5", read(assets.getResource(PackType.CLIENT_RESOURCES, new ResourceLocation("tetra", "lang/zh_cn.json"))).get(HONE).getAsString());
        // tellraw shows the key as the client resolves it, so Honed Edge in chat proves the en_us
        // value is in use.
        assertTrue(TestGame.run("/tellraw @s {\"translate\":\"" + HONE + "\"}").contains("[CHAT] Honed Edge"));
        String mythril = "tetra.material.mythril";
        // A startup-scope event made directly, writing into the startup translations outside any
        // script run.
        TetraDataRegistryEventJS startup = new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.STARTUP);
        try {
            startup.translation("zh_cn", "commands.reload.success", "Z1");
            startup.translation("zh_cn", "api.zh_only", "Z2");
            // The zh_cn override does not show for a key that en_us already has, but a key defined
            // only in zh_cn falls back to Z2.
            assertEquals("Reloading!", language.m_6834_("commands.reload.success"));
            assertEquals("Z2", language.m_6834_("api.zh_only"));
            startup.translation("en_us", mythril, "A");
            // After this login event, B, set later, must not show while connected; the next check
            // still expects A.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(minecraft.getSingleplayerServer().m_6846_().m_11314_().get(0)));
            startup.translation("en_us", mythril, "B");
            assertEquals("A", language.m_6834_(mythril));
            // After disconnect the latest startup value, B, is expected to show.
            minecraft.disconnect();
            assertEquals("B", language.m_6834_(mythril));
            // After onServerReload a further startup change, C, must not show; B stays.
            new TetraDataKubejsPlugin().onServerReload();
            startup.translation("en_us", mythril, "C");
            assertEquals("B", language.m_6834_(mythril));
        } finally {
            // Restores the startup state through the plugin's initStartup and broadcasts all
            // translations, after which Mythril must show again.
            new TetraDataKubejsPlugin().initStartup();
            TetraNetwork.broadcastAllTranslations();
        }
        assertEquals("Mythril", language.m_6834_(mythril));
    }

    @Test
    void stagingIsInvisibleUntilCommit() {
        MinecraftServer server = TestGame.start().getSingleplayerServer();
        ResourceLocation staged = new ResourceLocation("tetra", "materials/metal/staged.json");
        try {
            // Everything written from here goes to staging until commitServerStaging.
            TetraScriptRegistry.beginServerStaging();
            TetraDataRegistryEventJS event = new TetraDataRegistryEventJS(STAGING);
            event.improvement().path("shared/").improvementKey("hone_edge").name("Staged", "en_us");
            event.material("metal/staged").durability(5);
            VirtualKubeJSDataPack before = new VirtualKubeJSDataPack(true);
            // Injects while the staged data is not yet committed: the staged name and material
            // must both be absent.
            TetraScriptRegistry.inject(before, server.getServerResources().f_206584_(), false);
            assertEquals("Honed Edge", TetraScriptRegistry.findTranslation("en_us", HONE));
            assertNull(before.getResource(PackType.SERVER_DATA, staged));
            // After the commit both show: the next inject writes metal/staged, and Honed Edge
            // gives way to Staged.
            TetraScriptRegistry.commitServerStaging();
            VirtualKubeJSDataPack after = new VirtualKubeJSDataPack(true);
            TetraScriptRegistry.inject(after, server.getServerResources().f_206584_(), false);
            assertEquals("Staged", Language.m_128107_().m_6834_(HONE));
            assertTrue(after.getResource(PackType.SERVER_DATA, staged) != null);
        } finally {
            // RELOAD drops the staged name and material again.
            TestGame.run(RELOAD);
        }
    }

    @Test
    void improvementKeysRemapInEitherOrder() {
        TestGame.start();
        try {
            TetraScriptRegistry.beginServerStaging();
            TetraDataRegistryEventJS event = new TetraDataRegistryEventJS(STAGING);
            // Path before key: path p/ with key a gives entry p/a.
            event.improvement().path("p/").improvementKey("a").level(1);
            // Key, name and level first with path last still ends at p/b; no entry is left under
            // the bare key b.
            event.improvement().improvementKey("b").name("NB", "en_us").level(2).path("p/");
            // Renaming c0 to c after name and description moves the entry and both translations to
            // c; with no path the id is just c, and the description given without a language lands
            // in zh_cn, as the checks below expect.
            event.improvement().name("NC", "en_us").integrity(3).improvementKey("c0").description("DC").improvementKey("c");
            // Only key and level land in the data; names and descriptions stay translations, not
            // fields.
            assertEquals("[{\"key\":\"a\",\"level\":1}]", TetraScriptRegistry.entry(STAGING, "improvements", "p/a").getData().toString());
            assertEquals("[{\"key\":\"b\",\"level\":2}]", TetraScriptRegistry.entry(STAGING, "improvements", "p/b").getData().toString());
            assertEquals("[{\"integrity\":3,\"key\":\"c\"}]", TetraScriptRegistry.entry(STAGING, "improvements", "c").getData().toString());
            assertFalse(TetraScriptRegistry.hasEntry(STAGING, "improvements", "b") || TetraScriptRegistry.hasEntry(STAGING, "improvements", "c0"));
            assertTrue(TetraScriptRegistry.hasTranslation(STAGING, "en_us", "tetra.improvement.b.name"));
            assertTrue(TetraScriptRegistry.hasTranslation(STAGING, "en_us", "tetra.improvement.c.name"));
            assertTrue(TetraScriptRegistry.hasTranslation(STAGING, "zh_cn", "tetra.improvement.c.description"));
            assertFalse(TetraScriptRegistry.hasTranslation(STAGING, "en_us", "tetra.improvement.c0.name")
                    || TetraScriptRegistry.hasTranslation(STAGING, "zh_cn", "tetra.improvement.c0.description"));
        } finally {
            TestGame.run(RELOAD);
        }
    }

    @Test
    void serverEntryMergesOverStartupUnlessReplacedAndInvalidOnesAreCounted() throws Exception {
        MinecraftServer server = TestGame.start().getSingleplayerServer();
        try {
            // Runs once merging over the startup mythril and once with replace.
            for (boolean replace : new boolean[] {false, true}) {
                TetraScriptRegistry.beginServerStaging();
                TetraDataRegistryEventJS event = new TetraDataRegistryEventJS(STAGING);
                TetraDataRegistryEventJS.MaterialBuilder material = event.material("metal/mythril").durability(700);
                if (replace) {
                    material.replace();
                }
                // An invalid item id, which must fail validation and stay out of the pack.
                event.material("metal/bad").ingredient("Not An Item!");
                // mergeExisting on an id that no earlier source defines.
                event.data("materials", "metal/none").mergeExisting();
                TetraScriptRegistry.commitServerStaging();
                VirtualKubeJSDataPack pack = new VirtualKubeJSDataPack(true);
                InjectStats stats = TetraScriptRegistry.inject(pack, server.getServerResources().f_206584_(), false);
                // Of the seven entries inject counts, five are written, one is skipped and one
                // fails validation.
                assertEquals(List.of(7, 5, 1, 1), List.of(stats.totalEntries(), stats.injectedEntries(), stats.skippedEntries(), stats.validationFailedEntries()));
                assertNull(pack.getResource(PackType.SERVER_DATA, new ResourceLocation("tetra", "materials/metal/bad.json")));
                JsonObject mythril = read(pack.getResource(PackType.SERVER_DATA, new ResourceLocation("tetra", "materials/metal/mythril.json")));
                // Merging keeps startup's primary 7 and material block next to durability 700,
                // giving "7 700 true"; with replace the expected result is "0 700 false".
                assertEquals((replace ? "0" : "7") + " 700 " + !replace, mythril.get("primary") + " " + mythril.get("durability") + " " + mythril.has("material"));
            }
        } finally {
            TestGame.run(RELOAD);
        }
    }

    @Test
    void translationPacketRoundTripsWithinItsBounds() {
        TestGame.start();
        Map<String, Map<String, String>> languages = new LinkedHashMap<>();
        // 256 languages, l0 to l255, each with no keys, which still count.
        for (int i = 0; i < 256; i++) {
            languages.put("l" + i, Map.of());
        }
        // Added as the 257th; removing l0 brings the total back to 256. The Ü and ✓ check that
        // values survive UTF-8 encoding.
        languages.put("en_us", Map.of("api.packet", "Über ✓"));
        languages.remove("l0");
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        TetraTranslationSyncPacket.encode(new TetraTranslationSyncPacket(languages), buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT);
        try {
            TetraTranslationSyncPacket.handle(TetraTranslationSyncPacket.decode(buffer), () -> context);
            assertEquals("Über ✓", Language.m_128107_().m_6834_("api.packet"));
            // Nothing left unread means decode consumed exactly what encode wrote.
            assertEquals(0, buffer.readableBytes());
        } finally {
            // Broadcasting the registry's own translations replaces the packet's test value.
            TetraNetwork.broadcastAllTranslations();
        }
        // decode must reject a leading 257, one more than the 256 languages above, and -1.
        assertThrows(IllegalArgumentException.class, () -> TetraTranslationSyncPacket.decode(new FriendlyByteBuf().m_130130_(257)));
        assertThrows(IllegalArgumentException.class, () -> TetraTranslationSyncPacket.decode(new FriendlyByteBuf().m_130130_(-1)));
        // One language, en_us, followed by 262145, one past 2^18 = 262144, which decode must also
        // reject.
        assertThrows(IllegalArgumentException.class, () -> TetraTranslationSyncPacket.decode(
                new FriendlyByteBuf().m_130130_(1).m_130072_("en_us", 64).m_130130_(262145)));
    }
}
