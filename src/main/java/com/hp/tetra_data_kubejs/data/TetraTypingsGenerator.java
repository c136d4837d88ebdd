/*
 * Builds a TypeScript declaration file from the key sets it is given. Type aliases list the known
 * keys of each kind. TetraKeysByDirectory maps each folder to its file keys, and
 * TetraVariantsByModule maps each module to its variant keys. The fixed API text then declares the
 * script event and builder interfaces in terms of those aliases. write adds the keys of the
 * scripted entries to the known keys of their folders, renders everything into one string and
 * writes the file only when that string differs from what is already there. Sorted collections
 * keep the text identical when the keys have not changed.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes TypeScript declarations of the script API for ProbeJS, with the known keys as string
 * literal unions that stay open to other strings.
 */
public final class TetraTypingsGenerator {
    /** Keeps the literals in completion lists, where a plain "| string" would absorb them. */
    private static final String OPEN = "string & {}";
    private static final Path OUTPUT = KubeJSPaths.DIRECTORY.resolve("probe/user/tetra_data_kubejs.d.ts");
    /**
     * TetraModuleVariant and TetraDataKey narrow a key by a type parameter. A module listed in
     * TetraVariantsByModule gets only its own variants, and any other module gets every
     * TetraVariantKey. data(directory, key) gets TetraKeysByDirectory[D], or any string for a
     * folder that has no entry there. TetraEffects and TetraAttributes offer the listed keys for
     * completion and also accept other string keys through the intersection with an index
     * signature.
     */
    private static final String API = """
            type TetraEffectMap = { [K in TetraEffectKey]?: number | number[] };
            type TetraEffects = TetraEffectMap | TetraEffectMap & { [key: string]: number | number[] };
            type TetraAttributeMap = { [K in TetraAttributeKey]?: number };
            type TetraAttributes = TetraAttributeMap | TetraAttributeMap & { [key: string]: number };
            type TetraModuleVariant<K> = K extends keyof TetraVariantsByModule ? TetraVariantsByModule[K] : TetraVariantKey;
            type TetraDataKey<D> = D extends keyof TetraKeysByDirectory ? TetraKeysByDirectory[D] : string;

            interface TetraDataRegistryEvent {
                material(key: TetraMaterialKey): TetraMaterialBuilder;
                module(key: TetraModuleKey): TetraModuleBuilder;
                improvement(): TetraImprovementBuilder;
                schematic(key: TetraSchematicKey): TetraSchematicBuilder;
                data<D extends TetraDirectory>(directory: D, key: TetraDataKey<D>): TetraEntryBuilder<TetraDataKey<D>>;
                translation(language: string, key: string, value: string): void;
                debugOutput(enabled: boolean): void;
            }

            interface TetraEntryBuilder<K> {
                json(object: any): this;
                replace(): this;
                mergeExisting(): this;
                copyFrom(key: K): this;
            }

            interface TetraMaterialBuilder extends TetraEntryBuilder<TetraMaterialKey> {
                ingredient(item: string): this;
                durability(n: number): this;
                integrity(gain: number, cost: number): this;
                stats(primary: number, secondary: number, tertiary: number): this;
                magicCapacity(n: number): this;
                tool(level: string, efficiency: number): this;
                improvement(key: TetraImprovementKey, level: number): this;
                name(text: string, language?: string): this;
                prefix(text: string, language?: string): this;
            }

            interface TetraModuleBuilder extends TetraEntryBuilder<TetraModuleKey> {
                slots(...slots: TetraSlotKey[]): this;
                type(type: string): this;
                improvements(...ids: string[]): this;
                renderLayer(layer: string): this;
                name(text: string, language?: string): this;
                description(text: string, language?: string): this;
                prefix(text: string, language?: string): this;
                itemName(text: string, language?: string): this;
                materialName(text: string, language?: string): this;
                addVariant(variant: (variant: TetraVariantBuilder) => void): this;
            }

            interface TetraVariantBuilder {
                key(key: TetraVariantKey): this;
                materials(...ids: string[]): this;
                attributes(map: TetraAttributes): this;
                json(object: any): this;
                name(text: string, language?: string): this;
                prefix(text: string, language?: string): this;
                itemName(text: string, language?: string): this;
                description(text: string, language?: string): this;
            }

            interface TetraImprovementFields {
                level(n: number): this;
                integrity(n: number): this;
                durability(n: number): this;
                magicCapacity(n: number): this;
                effects(map: TetraEffects): this;
                attributes(map: TetraAttributes): this;
                group(name: TetraImprovementGroup): this;
                json(object: any): this;
            }

            interface TetraImprovementBuilder extends TetraEntryBuilder<TetraImprovementFileKey>, TetraImprovementFields {
                path(folder: string): this;
                improvementKey(key: TetraImprovementKey): this;
                atLevel(n: number, level: (level: TetraImprovementFields) => void): this;
                name(text: string, language?: string): this;
                description(text: string, language?: string): this;
            }

            interface TetraSchematicBuilder extends TetraEntryBuilder<TetraSchematicKey> {
                name(text: string, language?: string): this;
                description(text: string, language?: string): this;
                slot(n: number, text: string, language?: string): this;
                materialSlotCount(n: number): this;
                slots(...slots: TetraSlotKey[]): this;
                displayType(type: string): this;
                rarity(rarity: string): this;
                hone(flag: boolean): this;
                glyph(texture: string, x: number, y: number): this;
                requirement(req: (req: TetraRequirementBuilder) => void): this;
                addOutcome(outcome: (outcome: TetraOutcomeBuilder) => void): this;
            }

            interface TetraRequirementBuilder {
                and(): this;
                or(): this;
                not(): this;
                addRequirement(child: (child: TetraRequirementBuilder) => void): this;
                requirement(inner: (inner: TetraRequirementBuilder) => void): this;
                hasImprovement(key: TetraImprovementKey, level?: number): this;
                module<K extends TetraModuleKey>(key: K, variant?: TetraModuleVariant<K>): this;
            }

            interface TetraOutcomeBuilder {
                module<K extends TetraModuleKey>(key: K, variant: TetraModuleVariant<K>): this;
                materials(...ids: string[]): this;
                experienceCost(n: number): this;
                improvement(key: TetraImprovementKey, level: number): this;
                json(object: any): this;
            }

            declare const TetraDataEvents: {
                /** Startup scripts: entries every server load starts from. */
                register(handler: (event: TetraDataRegistryEvent) => void): void;
                /** Server scripts: rerun on every reload. */
                queue(handler: (event: TetraDataRegistryEvent) => void): void;
            };
            """;

    private TetraTypingsGenerator() {
    }

    /**
     * The SortedSets are iterated as given. The two maps may be any Map, so both are put into
     * TreeMaps to fix the order of their members in the output.
     */
    public static void write(Collection<ScriptedTetraEntry> entries, Map<String, SortedSet<String>> knownKeysByDirectory,
            SortedSet<String> effectKeys, SortedSet<String> attributeKeys, SortedSet<String> moduleVariantKeys,
            Map<String, SortedSet<String>> moduleVariantsByModule, SortedSet<String> improvementGroups, SortedSet<String> slotKeys,
            SortedSet<String> materialImprovementKeys) {
        Map<String, SortedSet<String>> keys = new TreeMap<>();
        // Fresh TreeSets are created, so adding the entries' keys below never changes the sets the
        // caller passed in.
        knownKeysByDirectory.forEach((directory, values) -> keys.computeIfAbsent(directory, ignored -> new TreeSet<>()).addAll(values));
        // A key that only a script defines is added to its folder's keys and therefore appears in
        // completions too.
        entries.forEach(entry -> keys.computeIfAbsent(entry.getDirectory(), ignored -> new TreeSet<>()).add(entry.getKey()));
        StringBuilder out = new StringBuilder("// Generated by tetra_data_kubejs; /hp_tetra_data_kubejs reload_completions rewrites it.\n");
        alias(out, "TetraMaterialKey", keys.get("materials"), OPEN);
        alias(out, "TetraModuleKey", keys.get("modules"), OPEN);
        alias(out, "TetraImprovementFileKey", keys.get("improvements"), OPEN);
        alias(out, "TetraSchematicKey", keys.get("schematics"), OPEN);
        alias(out, "TetraDirectory", TetraDataUtil.ALL_DIRECTORIES, OPEN);
        // Map keys: TetraEffects and TetraAttributes take other keys through an index signature
        alias(out, "TetraEffectKey", effectKeys, "never");
        // With "never" as the last member, the union holds exactly the listed keys, because "a" |
        // "b" | never is "a" | "b". An empty set gives the type never, so the mapped types in API
        // contribute no keys.
        alias(out, "TetraAttributeKey", attributeKeys, "never");
        alias(out, "TetraVariantKey", moduleVariantKeys, OPEN);
        alias(out, "TetraImprovementGroup", improvementGroups, OPEN);
        alias(out, "TetraSlotKey", slotKeys, OPEN);
        alias(out, "TetraImprovementKey", materialImprovementKeys, OPEN);
        // keys can include folders that came only from entries. Member names are quoted with js,
        // so keys such as "a/b" are valid property names.
        members(out, "TetraKeysByDirectory", keys);
        members(out, "TetraVariantsByModule", new TreeMap<>(moduleVariantsByModule));
        // The aliases and maps come first, then a blank line, then the fixed API text.
        String content = out.append('\n').append(API).toString();
        try {
            Files.createDirectories(OUTPUT.getParent());
            // The whole text is compared, so an unchanged key set leaves the file untouched. A
            // failed read ends up in the same warning as a failed write.
            if (!Files.exists(OUTPUT) || !Files.readString(OUTPUT, StandardCharsets.UTF_8).equals(content)) {
                Files.writeString(OUTPUT, content, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.warn("[tetra_data_kubejs] Failed to write typings {}", OUTPUT, exception);
        }
    }

    /**
     * Renders type Name = followed by one line per member and a semicolon. For values {"iron"} and
     * last OPEN, the output is type Name =, then | "iron", then | string & {};. A null or empty
     * collection gives only the last member.
     */
    private static void alias(StringBuilder out, String name, Collection<String> values, String last) {
        out.append("type ").append(name).append(" =");
        union(out, values, "\n    | ", last);
        out.append(";\n");
    }

    /**
     * Writes one line per map key. For example, "modules" with {"a"} becomes "modules": | "a" |
     * string & {};.
     */
    private static void members(StringBuilder out, String name, Map<String, SortedSet<String>> values) {
        out.append("interface ").append(name).append(" {\n");
        values.forEach((key, union) -> {
            out.append("    ").append(TetraGeneratedKjsExporter.js(key)).append(':');
            union(out, union, " | ", OPEN);
            out.append(";\n");
        });
        out.append("}\n");
    }

    /**
     * The separator goes before every member, the last one included, so each union starts with a
     * leading bar.
     */
    private static void union(StringBuilder out, Collection<String> values, String separator, String last) {
        if (values != null) {
            values.forEach(value -> out.append(separator).append(TetraGeneratedKjsExporter.js(value)));
        }
        out.append(separator).append(last);
    }
}
