/*
 * Gives scripts a chained API that writes Tetra data straight into scoped registry entries. Each
 * top-level call (material, module, schematic, data) gets the registry entry for its folder and
 * key and returns a builder that edits that entry's stored json in place. Text calls add
 * translations to the same scope. Nested builders for variants, requirements and outcomes hold
 * child objects that are already attached to the tree. Improvements differ: their file key is
 * built from path() and improvementKey(), so ImprovementBuilder keeps its elements locally and
 * files or moves them as those change, deferring entry-level calls until then.
 */
package com.hp.tetra_data_kubejs.kube.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hp.tetra_data_kubejs.data.JsonMergeUtil;
import com.hp.tetra_data_kubejs.data.ScriptedTetraEntry;
import com.hp.tetra_data_kubejs.data.TetraDataUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry.Scope;

import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * The object handed to TetraDataEvents.register / queue handlers. Every builder call writes straight
 * into the registry entry of its scope.
 */
public class TetraDataRegistryEventJS extends EventJS {
    /**
     * Every one-argument text overload uses this language.
     */
    private static final String LANG = TetraDataUtil.DEFAULT_LANGUAGE;
    /**
     * Every builder created by this event gets this scope, so all entries and translations from
     * one handler go to the same registry scope.
     */
    private final Scope scope;

    public TetraDataRegistryEventJS(Scope scope) {
        this.scope = scope;
    }

    public MaterialBuilder material(String key) {
        return new MaterialBuilder(scope, TetraScriptRegistry.entry(scope, "materials", key));
    }

    public ModuleBuilder module(String key) {
        return new ModuleBuilder(scope, TetraScriptRegistry.entry(scope, "modules", key));
    }

    public ImprovementBuilder improvement() {
        return new ImprovementBuilder(scope);
    }

    public SchematicBuilder schematic(String key) {
        return new SchematicBuilder(scope, TetraScriptRegistry.entry(scope, "schematics", key));
    }

    public DataBuilder data(String directory, String key) {
        // Only the check uses the normalized folder; the registry receives the directory string
        // exactly as the script passed it.
        if (!TetraDataUtil.ALL_DIRECTORIES.contains(TetraDataUtil.normalizeDirectory(directory))) {
            throw new IllegalArgumentException("Unknown Tetra data directory: " + directory);
        }
        return new DataBuilder(scope, TetraScriptRegistry.entry(scope, directory, key));
    }

    public void translation(String language, String key, String value) {
        TetraScriptRegistry.addTranslation(scope, language, key, value);
    }

    public void debugOutput(boolean enabled) {
        TetraScriptRegistry.setDebugOutput(scope, enabled);
    }

    /** Whole-valued numbers are written without a fraction, so 200 stays 200 and not 200.0. */
    static JsonPrimitive num(double value) {
        // For example, 200.0 gives 200 and 2.5 stays 2.5. Infinities are kept as doubles, because
        // they are whole by rint, and NaN fails the equality test, so it also stays a double.
        return value == Math.rint(value) && !Double.isInfinite(value) ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
    }

    static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    static JsonArray array(JsonObject object, String member) {
        // When jsonArray gives null, a new empty array is added under member. Either way the
        // returned array is part of the object, so adding to it edits the stored tree.
        JsonArray array = TetraDataUtil.jsonArray(object, member);
        if (array == null) {
            object.add(member, array = new JsonArray());
        }
        return array;
    }

    static JsonObject object(JsonObject object, String member) {
        // This works like array(object, member), but for a child object, which ingredient and
        // improvement fill key by key.
        JsonObject child = TetraDataUtil.jsonObject(object.get(member));
        if (child == null) {
            object.add(member, child = new JsonObject());
        }
        return child;
    }

    /** Merges script JSON into an object that lives in a stored tree, keeping that object in place. */
    static void mergeInto(JsonObject target, Object json) {
        // merge returns a new tree, so its members are copied back onto target instead of
        // replacing target. Any parent that holds target therefore sees the change. Because merge
        // starts from a copy of target, members that the script json lacks stay as they were.
        JsonObject merged = TetraDataUtil.jsonObject(JsonMergeUtil.merge(target, JsonIO.of(json)));
        if (merged != null) {
            merged.entrySet().forEach(member -> target.add(member.getKey(), member.getValue()));
        }
    }

    /**
     * T is the concrete builder type, so chained calls keep returning it.
     */
    public abstract static class EntryBuilder<T extends EntryBuilder<T>> {
        protected final Scope scope;
        protected final ScriptedTetraEntry entry;

        EntryBuilder(Scope scope, ScriptedTetraEntry entry) {
            this.scope = scope;
            this.entry = entry;
        }

        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        /** The stored root object itself; anything else stored there is replaced by an empty object. */
        protected JsonObject root() {
            if (TetraDataUtil.jsonObject(entry.getData()) == null) {
                entry.setData(new JsonObject());
            }
            return entry.getData().getAsJsonObject();
        }

        /**
         * The member is overwritten, so calling the same setter twice keeps only the last value.
         */
        protected T put(String member, JsonElement value) {
            root().add(member, value);
            return self();
        }

        protected T text(UnaryOperator<String> languageKey, String text, String language) {
            // The language key comes from the entry's key through the given function. The text
            // goes into the scope's translations, not into the entry's json.
            TetraScriptRegistry.addTranslation(scope, language, languageKey.apply(entry.getKey()), text);
            return self();
        }

        public T json(Object json) {
            // The whole value goes through the entry's own merge, unlike the nested builders'
            // json(...), which merge into one child object through mergeInto.
            entry.merge(JsonIO.of(json));
            return self();
        }

        public T replace() {
            // replace is stored as a "replace": true member of the json, while mergeExisting and
            // copyFrom set flags on the entry.
            return put("replace", new JsonPrimitive(true));
        }

        public T mergeExisting() {
            entry.setMergeExisting(true);
            return self();
        }

        public T copyFrom(String key) {
            entry.setCopyFromKey(key);
            return self();
        }
    }

    public static final class DataBuilder extends EntryBuilder<DataBuilder> {
        DataBuilder(Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }
    }

    public static final class MaterialBuilder extends EntryBuilder<MaterialBuilder> {
        MaterialBuilder(Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        /**
         * A leading # marks a tag, so "#x:y" stores tag "x:y". A later tag overwrites an earlier
         * one, while plain items accumulate in the items array.
         */
        public MaterialBuilder ingredient(String item) {
            JsonObject material = object(root(), "material");
            if (item.startsWith("#")) {
                material.addProperty("tag", item.substring(1));
            } else {
                array(material, "items").add(item);
            }
            return this;
        }

        public MaterialBuilder durability(double durability) {
            return put("durability", num(durability));
        }

        public MaterialBuilder integrity(double gain, double cost) {
            put("integrityGain", num(gain));
            return put("integrityCost", num(cost));
        }

        public MaterialBuilder stats(double primary, double secondary, double tertiary) {
            put("primary", num(primary));
            put("secondary", num(secondary));
            return put("tertiary", num(tertiary));
        }

        public MaterialBuilder magicCapacity(double magicCapacity) {
            return put("magicCapacity", num(magicCapacity));
        }

        public MaterialBuilder tool(String level, double efficiency) {
            put("toolLevel", new JsonPrimitive(level));
            return put("toolEfficiency", num(efficiency));
        }

        public MaterialBuilder improvement(String key, int level) {
            // Levels are keyed by improvement name under "improvements", so repeating a key
            // overwrites its level.
            object(root(), "improvements").addProperty(key, level);
            return this;
        }

        public MaterialBuilder name(String text) {
            return name(text, LANG);
        }

        public MaterialBuilder name(String text, String language) {
            return text(TetraDataUtil::materialNameKey, text, language);
        }

        public MaterialBuilder prefix(String text) {
            return prefix(text, LANG);
        }

        public MaterialBuilder prefix(String text, String language) {
            return text(TetraDataUtil::materialPrefixKey, text, language);
        }
    }

    public static final class ModuleBuilder extends EntryBuilder<ModuleBuilder> {
        ModuleBuilder(Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public ModuleBuilder slots(String... slots) {
            // Each call replaces the whole list, and slots() with no arguments stores an empty
            // array.
            return put("slots", array(slots));
        }

        public ModuleBuilder type(String type) {
            return put("type", new JsonPrimitive(type));
        }

        public ModuleBuilder improvements(String... ids) {
            return put("improvements", array(ids));
        }

        public ModuleBuilder renderLayer(String layer) {
            return put("renderLayer", new JsonPrimitive(layer));
        }

        public ModuleBuilder addVariant(Consumer<VariantBuilder> action) {
            JsonObject variant = new JsonObject();
            // The variant is attached before the action runs, so every field the action sets is
            // already in the stored tree.
            array(root(), "variants").add(variant);
            action.accept(new VariantBuilder(scope, variant));
            return this;
        }

        public ModuleBuilder name(String text) {
            return name(text, LANG);
        }

        public ModuleBuilder name(String text, String language) {
            return text(TetraDataUtil::moduleNameKey, text, language);
        }

        public ModuleBuilder description(String text) {
            return description(text, LANG);
        }

        public ModuleBuilder description(String text, String language) {
            return text(TetraDataUtil::moduleDescriptionKey, text, language);
        }

        public ModuleBuilder prefix(String text) {
            return prefix(text, LANG);
        }

        public ModuleBuilder prefix(String text, String language) {
            return text(TetraDataUtil::modulePrefixKey, text, language);
        }

        public ModuleBuilder itemName(String text) {
            return itemName(text, LANG);
        }

        public ModuleBuilder itemName(String text, String language) {
            return text(TetraDataUtil::moduleItemNameKey, text, language);
        }

        public ModuleBuilder materialName(String text) {
            return materialName(text, LANG);
        }

        public ModuleBuilder materialName(String text, String language) {
            return text(TetraDataUtil::moduleMaterialNameKey, text, language);
        }
    }

    /** One element of a module's "variants"; its texts use the variant key, so key() comes first. */
    public static final class VariantBuilder {
        private final Scope scope;
        private final JsonObject variant;
        /**
         * The key stays null until key() is called, and text calls need it.
         */
        private String key;

        VariantBuilder(Scope scope, JsonObject variant) {
            this.scope = scope;
            this.variant = variant;
        }

        public VariantBuilder key(String key) {
            // The normalized key is what is stored and what the text calls use for their language
            // keys.
            this.key = TetraDataUtil.normalizeVariantKey(key);
            variant.addProperty("key", this.key);
            return this;
        }

        public VariantBuilder materials(String... ids) {
            variant.add("materials", array(ids));
            return this;
        }

        public VariantBuilder attributes(Map<String, Object> attributes) {
            // JsonIO converts the script map; the attributes member is replaced as a whole.
            variant.add("attributes", JsonIO.of(attributes));
            return this;
        }

        public VariantBuilder json(Object json) {
            mergeInto(variant, json);
            return this;
        }

        private VariantBuilder text(UnaryOperator<String> languageKey, String text, String language) {
            if (key == null) {
                throw new IllegalStateException("Set the variant key() before its texts");
            }
            TetraScriptRegistry.addTranslation(scope, language, languageKey.apply(key), text);
            return this;
        }

        public VariantBuilder name(String text) {
            return name(text, LANG);
        }

        public VariantBuilder name(String text, String language) {
            return text(TetraDataUtil::variantNameKey, text, language);
        }

        public VariantBuilder prefix(String text) {
            return prefix(text, LANG);
        }

        public VariantBuilder prefix(String text, String language) {
            return text(TetraDataUtil::variantPrefixKey, text, language);
        }

        public VariantBuilder itemName(String text) {
            return itemName(text, LANG);
        }

        public VariantBuilder itemName(String text, String language) {
            return text(TetraDataUtil::variantItemNameKey, text, language);
        }

        public VariantBuilder description(String text) {
            return description(text, LANG);
        }

        public VariantBuilder description(String text, String language) {
            return text(TetraDataUtil::variantDescriptionKey, text, language);
        }
    }

    /**
     * Setters of one improvement element. The element is looked up in the owner's list at each
     * call, since a file move may replace the stored objects with copies.
     */
    public static class Level<T extends Level<T>> {
        /**
         * The list is shared with the owning ImprovementBuilder. index stays fixed while the
         * object in that slot may be swapped for the stored copy.
         */
        final List<JsonObject> elements;
        final int index;

        Level(List<JsonObject> elements, int index) {
            this.elements = elements;
            this.index = index;
        }

        @SuppressWarnings("unchecked")
        private T put(String member, JsonElement value) {
            // The list is read on each call, so after a move this write reaches the object that is
            // actually stored.
            elements.get(index).add(member, value);
            return (T) this;
        }

        public T level(int level) {
            return put("level", num(level));
        }

        public T integrity(double integrity) {
            return put("integrity", num(integrity));
        }

        public T durability(double durability) {
            return put("durability", num(durability));
        }

        public T magicCapacity(double magicCapacity) {
            return put("magicCapacity", num(magicCapacity));
        }

        public T effects(Map<String, Object> effects) {
            return put("effects", JsonIO.of(effects));
        }

        public T attributes(Map<String, Object> attributes) {
            return put("attributes", JsonIO.of(attributes));
        }

        public T group(String group) {
            return put("group", new JsonPrimitive(group));
        }

        @SuppressWarnings("unchecked")
        public T json(Object json) {
            // The merge also looks up the current object, so it lands on the stored element.
            mergeInto(elements.get(index), json);
            return (T) this;
        }
    }

    public static final class ImprovementLevel extends Level<ImprovementLevel> {
        ImprovementLevel(List<JsonObject> elements, int index) {
            super(elements, index);
        }
    }

    /**
     * One element (plus one per atLevel) of the array in improvements/<path><improvementKey>.json.
     * Until the improvement key is known there is no file: the element stays here and entry-level
     * calls wait in {@code pending}.
     */
    public static final class ImprovementBuilder extends Level<ImprovementBuilder> {
        private static final String DIRECTORY = "improvements";
        private final Scope scope;
        /**
         * Entry-level actions are queued here before a file exists. They run in call order when
         * relocate first files the elements, and the list is then cleared.
         */
        private final List<Runnable> pending = new ArrayList<>();
        /**
         * The folder is empty by default, so the file key is just the improvement key.
         */
        private String folder = "";
        private String key;
        private ScriptedTetraEntry entry;
        /**
         * named and described record whether texts were set, so a later key change can remap them
         * to the new language keys.
         */
        private boolean named;
        private boolean described;

        ImprovementBuilder(Scope scope) {
            // The builder starts with one element at index 0 and is itself the Level for that
            // element.
            super(new ArrayList<>(List.of(new JsonObject())), 0);
            this.scope = scope;
        }

        public ImprovementBuilder path(String folder) {
            this.folder = TetraDataUtil.normalizeFolderKey(folder);
            return relocate();
        }

        public ImprovementBuilder improvementKey(String improvementKey) {
            String old = key;
            key = TetraDataUtil.normalizeImprovementKey(improvementKey);
            // Every element, the atLevel ones included, gets the new key.
            elements.forEach(element -> element.addProperty("key", key));
            // old is null only on the first key, when the pending texts have not run yet and will
            // pick up the new key. After that, the texts were already filed under the old key, so
            // they are moved.
            if (old != null && named) {
                TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementNameKey(old), TetraDataUtil.improvementNameKey(key));
            }
            if (old != null && described) {
                TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementDescriptionKey(old), TetraDataUtil.improvementDescriptionKey(key));
            }
            return relocate();
        }

        public ImprovementBuilder atLevel(int level, Consumer<ImprovementLevel> action) {
            JsonObject element = new JsonObject();
            // Before any key is set, this element gets one later through improvementKey, which
            // stamps every element.
            if (key != null) {
                element.addProperty("key", key);
            }
            // The level is set first, so the action may still overwrite it or anything else.
            element.add("level", num(level));
            elements.add(element);
            // Once the elements are filed, the new element also goes into the stored array. Before
            // that, relocate adds it together with the others.
            if (entry != null) {
                array(entry).add(element);
            }
            // The new element sits at the end of the list, so its index is size - 1.
            action.accept(new ImprovementLevel(elements, elements.size() - 1));
            return this;
        }

        public ImprovementBuilder name(String text) {
            return name(text, LANG);
        }

        public ImprovementBuilder name(String text, String language) {
            named = true;
            return whenFiled(() -> TetraScriptRegistry.addTranslation(scope, language, TetraDataUtil.improvementNameKey(key), text));
        }

        public ImprovementBuilder description(String text) {
            return description(text, LANG);
        }

        public ImprovementBuilder description(String text, String language) {
            described = true;
            return whenFiled(() -> TetraScriptRegistry.addTranslation(scope, language, TetraDataUtil.improvementDescriptionKey(key), text));
        }

        public ImprovementBuilder replace() {
            // replace marks the first element instead of setting an entry flag, so it needs no
            // filed entry. That object is the one relocate files.
            elements.get(0).addProperty("replace", true);
            return this;
        }

        public ImprovementBuilder mergeExisting() {
            // mergeExisting and copyFrom need the entry, so they wait in pending until the builder
            // is filed.
            return whenFiled(() -> entry.setMergeExisting(true));
        }

        public ImprovementBuilder copyFrom(String key) {
            return whenFiled(() -> entry.setCopyFromKey(key));
        }

        private ImprovementBuilder whenFiled(Runnable action) {
            if (entry == null) {
                pending.add(action);
            } else {
                action.run();
            }
            return this;
        }

        /**
         * A stored value that is neither null nor an array becomes the single element of a new
         * array, so an object {...} becomes [{...}]. Null or JSON null becomes an empty array.
         */
        private static JsonArray array(ScriptedTetraEntry entry) {
            JsonElement data = entry.getData();
            if (data == null || !data.isJsonArray()) {
                JsonArray array = new JsonArray();
                if (data != null && !data.isJsonNull()) {
                    array.add(data);
                }
                entry.setData(array);
            }
            return entry.getData().getAsJsonArray();
        }

        /** Files the elements under the current path and key, moving them when the file key changed. */
        private ImprovementBuilder relocate() {
            if (key == null) {
                return this;
            }
            // The folder is joined directly to the key before normalization.
            String fileKey = TetraDataUtil.normalizeKey(folder + key);
            if (entry == null) {
                entry = TetraScriptRegistry.entry(scope, DIRECTORY, fileKey);
                JsonArray array = array(entry);
                // The elements go in as the same objects, so later Level setters write into the
                // stored array.
                elements.forEach(array::add);
                pending.forEach(Runnable::run);
                pending.clear();
                return this;
            }
            // Calling path() or improvementKey() again with the same result changes nothing.
            if (fileKey.equals(entry.getKey())) {
                return this;
            }
            JsonArray old = array(entry);
            // The old array has more elements than this builder owns, so another builder shares
            // the file. Only this builder's elements move, and the old entry keeps its flags.
            if (old.size() > elements.size()) {
                // The old file also holds other builders' elements: move only this builder's.
                elements.forEach(old::remove);
                entry = TetraScriptRegistry.entry(scope, DIRECTORY, fileKey);
                JsonArray array = array(entry);
                elements.forEach(array::add);
                return this;
            }
            // The whole entry is this builder's, so it moves with its flags. remapEntryKey lets the
            // mover's array win over one already at the new key, so that one is put first here.
            if (TetraScriptRegistry.hasEntry(scope, DIRECTORY, fileKey)) {
                // For example, [A] at the new key and this entry's [B, C] give [A, B, C].
                JsonArray joined = array(TetraScriptRegistry.entry(scope, DIRECTORY, fileKey)).deepCopy();
                joined.addAll(old);
                entry.setData(joined);
            }
            TetraScriptRegistry.remapEntryKey(scope, entry, entry.getKey(), fileKey);
            JsonArray moved = array(entry);
            // This builder's elements are the last ones in the moved array. With [A, B, C] and two
            // elements, offset is 1, so the elements become B and C. They are reread from the
            // stored array so that later setters reach what is stored.
            int offset = moved.size() - elements.size();
            for (int i = 0; i < elements.size(); i++) {
                elements.set(i, moved.get(offset + i).getAsJsonObject());
            }
            return this;
        }
    }

    public static final class SchematicBuilder extends EntryBuilder<SchematicBuilder> {
        SchematicBuilder(Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public SchematicBuilder name(String text) {
            return name(text, LANG);
        }

        public SchematicBuilder name(String text, String language) {
            return text(TetraDataUtil::schematicNameKey, text, language);
        }

        public SchematicBuilder description(String text) {
            return description(text, LANG);
        }

        public SchematicBuilder description(String text, String language) {
            return text(TetraDataUtil::schematicDescriptionKey, text, language);
        }

        public SchematicBuilder slot(int slot, String text) {
            return slot(slot, text, LANG);
        }

        public SchematicBuilder slot(int slot, String text, String language) {
            // The slot number is captured in the language key function, so each slot has its own
            // text.
            return text(key -> TetraDataUtil.schematicSlotKey(key, slot), text, language);
        }

        public SchematicBuilder materialSlotCount(int count) {
            // num stores the count as a whole number, such as 3 instead of 3.0.
            return put("materialSlotCount", num(count));
        }

        public SchematicBuilder slots(String... slots) {
            return put("slots", array(slots));
        }

        public SchematicBuilder displayType(String type) {
            return put("displayType", new JsonPrimitive(type));
        }

        public SchematicBuilder rarity(String rarity) {
            return put("rarity", new JsonPrimitive(rarity));
        }

        public SchematicBuilder hone(boolean hone) {
            return put("hone", new JsonPrimitive(hone));
        }

        public SchematicBuilder glyph(String texture, double x, double y) {
            // A new glyph object replaces any earlier glyph as a whole.
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureLocation", texture);
            glyph.add("textureX", num(x));
            glyph.add("textureY", num(y));
            return put("glyph", glyph);
        }

        public SchematicBuilder requirement(Consumer<RequirementBuilder> action) {
            JsonObject requirement = new JsonObject();
            // The new object is attached before the action runs, and a second call replaces the
            // first requirement entirely.
            put("requirement", requirement);
            action.accept(new RequirementBuilder(requirement));
            return this;
        }

        public SchematicBuilder addOutcome(Consumer<OutcomeBuilder> action) {
            JsonObject outcome = new JsonObject();
            // Outcomes accumulate, one array element per call.
            array(root(), "outcomes").add(outcome);
            action.accept(new OutcomeBuilder(outcome));
            return this;
        }
    }

    /**
     * Fills one requirement object. Each type setter overwrites "type", so the last one called
     * wins, and members written by earlier setters stay.
     */
    public static final class RequirementBuilder {
        private final JsonObject requirement;

        RequirementBuilder(JsonObject requirement) {
            this.requirement = requirement;
        }

        private RequirementBuilder type(String type) {
            requirement.addProperty("type", type);
            return this;
        }

        public RequirementBuilder and() {
            // and() and or() make sure a requirements array exists even when no child is added.
            array(requirement, "requirements");
            return type("tetra:and");
        }

        public RequirementBuilder or() {
            array(requirement, "requirements");
            return type("tetra:or");
        }

        public RequirementBuilder addRequirement(Consumer<RequirementBuilder> action) {
            JsonObject child = new JsonObject();
            array(requirement, "requirements").add(child);
            action.accept(new RequirementBuilder(child));
            return this;
        }

        public RequirementBuilder not() {
            return type("tetra:not");
        }

        public RequirementBuilder requirement(Consumer<RequirementBuilder> action) {
            JsonObject inner = new JsonObject();
            requirement.add("requirement", inner);
            action.accept(new RequirementBuilder(inner));
            return this;
        }

        public RequirementBuilder hasImprovement(String key) {
            requirement.addProperty("improvement", key);
            return type("tetra:improvement");
        }

        public RequirementBuilder hasImprovement(String key, int level) {
            // level is written before the improvement and the type. Calling hasImprovement(key)
            // alone leaves any level written earlier in place.
            requirement.addProperty("level", level);
            return hasImprovement(key);
        }

        public RequirementBuilder module(String key) {
            requirement.addProperty("module", key);
            return type("tetra:module");
        }

        public RequirementBuilder module(String key, String variant) {
            // variant is written first, and module(key) then sets the module and the type.
            requirement.addProperty("variant", variant);
            return module(key);
        }
    }

    public static final class OutcomeBuilder {
        private final JsonObject outcome;

        OutcomeBuilder(JsonObject outcome) {
            this.outcome = outcome;
        }

        public OutcomeBuilder module(String key, String variant) {
            // Both members are overwritten on each call.
            outcome.addProperty("moduleKey", key);
            outcome.addProperty("moduleVariant", variant);
            return this;
        }

        public OutcomeBuilder materials(String... ids) {
            outcome.add("materials", array(ids));
            return this;
        }

        public OutcomeBuilder experienceCost(int cost) {
            outcome.addProperty("experienceCost", cost);
            return this;
        }

        public OutcomeBuilder improvement(String key, int level) {
            // Improvement levels are keyed by name, so repeating a key overwrites its level.
            object(outcome, "improvements").addProperty(key, level);
            return this;
        }

        public OutcomeBuilder json(Object json) {
            // The script json is merged into this outcome object, which stays in place in the
            // outcomes array.
            mergeInto(outcome, json);
            return this;
        }
    }
}
