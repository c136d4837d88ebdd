/*
 * Static helpers for Tetra data under the "tetra" namespace. They build sorted completion sets
 * from fixed lists merged with live registry and reflection data, normalize directory and key
 * strings, and turn a directory plus key into a resource id and back. They also read JSON through
 * a ResourceManager, and readBaseJson and hasBaseResource skip the pack that
 * TetraRuntimeDataPackManager.isRuntimePack reports. The rest build translation key strings from
 * normalized keys. All fields are immutable constants, so methods share no mutable state and can
 * be called in any order.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;

import se.mickelus.tetra.effect.ItemEffect;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ModuleRegistry;

public final class TetraDataUtil {
	public static final String TETRA_NAMESPACE = "tetra";
	public static final String DEFAULT_LANGUAGE = "zh_cn";

	/**
	 * Each entry is already lowercase with no leading or trailing slash, so it passes
	 * normalizeDirectory unchanged.
	 */
	public static final List<String> ALL_DIRECTORIES = List.of(
		"tiers",
		"tweaks",
		"materials",
		"improvements",
		"modules",
		"repairs",
		"enchantments",
		"synergies",
		"replacements",
		"schematics",
		"crafting_effects",
		"actions",
		"destabilization",
		"unlocks",
		"archetypes",
		"item_effects"
	);

	/**
	 * Every entry here also appears in ALL_DIRECTORIES.
	 */
	public static final List<String> COMPLETION_DIRECTORIES = List.of(
		"materials",
		"modules",
		"improvements",
		"schematics"
	);

	/**
	 * Fixed seed for baseKnownEffectKeys, which merges it with the keys found at runtime.
	 */
	public static final List<String> MATERIAL_EFFECT_KEYS = List.of(
		"workable",
		"unstable",
		"howling",
		"bleeding",
		"backstab",
		"armorPenetration",
		"crushing",
		"skewering",
		"sweeping",
		"truesweep",
		"strikingAxe",
		"strikingPickaxe",
		"strikingCut",
		"strikingShovel",
		"strikingHoe",
		"sweepingStrike",
		"sweepingFocus",
		"planarSweep",
		"extraction",
		"unboundExtraction",
		"extractionMedialLimit",
		"extractionLateralLimit",
		"extractionAxialLimit",
		"extractionAxialAmplify",
		"extractionPlanarAmplify",
		"unbreaking",
		"blocking",
		"blockingReflect",
		"bashing",
		"ricochet",
		"piercing",
		"piercingHarvest",
		"jab",
		"counterweight",
		"quickStrike",
		"softStrike",
		"severing",
		"stun",
		"abilityDefensive",
		"abilityOvercharge",
		"abilityMomentum",
		"abilityCombo",
		"abilityRevenge",
		"abilityOverextend",
		"abilityExhilaration",
		"abilitySpeed",
		"abilityEcho",
		"execute",
		"lunge",
		"slam",
		"puncture",
		"pry",
		"overpower",
		"reap",
		"denailing",
		"fierySelf",
		"enderReverb",
		"sculkTaint",
		"haunted",
		"stabilizing",
		"criticalStrike",
		"intuit",
		"earthbind",
		"reaching",
		"janking",
		"throwable",
		"shieldbreaker",
		"booster",
		"quickSlot",
		"storageSlot",
		"potionSlot",
		"quiverSlot",
		"quickAccess",
		"cellSocket",
		"suspendSelf",
		"releaseLatch",
		"flow",
		"overbowed",
		"multishot",
		"ammoCapacity",
		"zoom",
		"spread",
		"focus",
		"focusEcho",
		"velocity",
		"suspend",
		"rangeCritical",
		"sweeperRange",
		"sweeperHorizontalSpread",
		"sweeperVerticalSpread",
		"percussionScanner"
	);

	/**
	 * Mixes unqualified vanilla names with "tetra:"-qualified names; baseKnownAttributeKeys adds
	 * registry entries in both forms.
	 */
	public static final List<String> ATTRIBUTE_KEYS = List.of(
		"generic.max_health",
		"generic.follow_range",
		"generic.knockback_resistance",
		"generic.movement_speed",
		"generic.flying_speed",
		"generic.attack_damage",
		"generic.attack_speed",
		"generic.armor",
		"generic.armor_toughness",
		"generic.attack_knockback",
		"generic.luck",
		"tetra:draw_strength",
		"tetra:draw_speed",
		"tetra:ability_cooldown",
		"tetra:ability_damage"
	);

	/**
	 * isMaterialKey tests materialCategory against this set; "" is not a member, so a key with no
	 * slash is never a material key.
	 */
	public static final Set<String> MATERIAL_CATEGORIES = Set.of(
		"wood",
		"metal",
		"bone",
		"rod",
		"stone",
		"gem",
		"fibre",
		"fabric",
		"wool",
		"skin",
		"scale",
		"misc",
		"socket"
	);

	private TetraDataUtil() {
	}

	/**
	 * The TreeSet sorts and removes duplicates between the fixed list and the runtime keys; if
	 * reflection fails, runtimeEffectKeys is empty and only the fixed list comes back.
	 */
	public static SortedSet<String> baseKnownEffectKeys() {
		SortedSet<String> effectKeys = new TreeSet<>(MATERIAL_EFFECT_KEYS);
		effectKeys.addAll(runtimeEffectKeys());
		return effectKeys;
	}

	/**
	 * Registry errors are caught and logged at debug level, so callers still get at least
	 * ATTRIBUTE_KEYS.
	 */
	public static SortedSet<String> baseKnownAttributeKeys() {
		SortedSet<String> attributeKeys = new TreeSet<>(ATTRIBUTE_KEYS);

		try {
			for (ResourceLocation key : ForgeRegistries.ATTRIBUTES.getKeys()) {
				String fullKey = key.toString();
				attributeKeys.add(fullKey);

				// For the "minecraft" namespace, the m_135815_() form is added next to the full
				// string, matching the unqualified entries such as "generic.armor" in
				// ATTRIBUTE_KEYS.
				if ("minecraft".equals(key.m_135827_())) {
					attributeKeys.add(key.m_135815_());
				}
			}
		} catch (Exception exception) {
			TetraDataKubejs.LOGGER.debug("Failed to read attribute registry for completions", exception);
		}

		return attributeKeys;
	}

	/**
	 * Returns an empty set when ModuleRegistry.instance is null or reading throws; null modules,
	 * null slots and blank slots are skipped, and trimming makes " main " and "main" one entry.
	 */
	public static SortedSet<String> baseKnownSlotKeys() {
		SortedSet<String> slotKeys = new TreeSet<>();

		try {
			ModuleRegistry registry = ModuleRegistry.instance;

			if (registry != null) {
				for (ItemModule module : registry.getAllModules()) {
					if (module == null) {
						continue;
					}

					String slotKey = module.getSlot();

					if (slotKey == null) {
						continue;
					}

					slotKey = slotKey.trim();

					if (!slotKey.isEmpty()) {
						slotKeys.add(slotKey);
					}
				}
			}
		} catch (Exception exception) {
			TetraDataKubejs.LOGGER.debug("Failed to read Tetra ModuleRegistry slots for completions", exception);
		}

		return slotKeys;
	}

	/**
	 * Example: " \\Modules/ " trims to "\\Modules/", becomes "/Modules/", strips to "Modules" and
	 * lowercases to "modules"; input made only of slashes or blanks throws.
	 */
	public static String normalizeDirectory(String directory) {
		String trimmed = stripSlashes(directory).toLowerCase(Locale.ROOT);

		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("Tetra directory can't be empty");
		}

		return trimmed;
	}

	/**
	 * Unlike normalizeDirectory, the case is kept. Example: "tetra:/metal/iron/" loses its
	 * namespace, strips to "metal/iron", and is returned after validation.
	 */
	public static String normalizeKey(String key) {
		String trimmed = key.trim().replace('\\', '/');

		if (trimmed.startsWith(TETRA_NAMESPACE + ":")) {
			trimmed = trimmed.substring((TETRA_NAMESPACE + ":").length());
		}

		trimmed = stripSlashes(trimmed);

		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("Tetra key can't be empty");
		}

		// The ResourceLocation is built only so its constructor rejects characters not allowed in
		// a resource path, such as uppercase letters; the object itself is discarded.
		new ResourceLocation(TETRA_NAMESPACE, trimmed);

		return trimmed;
	}

	/**
	 * Unlike normalizeKey, this keeps a trailing slash and does no ResourceLocation validation;
	 * only leading slashes are removed and doubled slashes collapsed.
	 */
	public static String normalizeVariantKey(String key) {
		String trimmed = key.trim().replace('\\', '/');

		if (trimmed.startsWith(TETRA_NAMESPACE + ":")) {
			trimmed = trimmed.substring((TETRA_NAMESPACE + ":").length());
		}

		while (trimmed.startsWith("/")) {
			trimmed = trimmed.substring(1);
		}

		// One replace pass turns "///" into "//", so the loop repeats until no double slash is
		// left; "a///b" ends as "a/b".
		while (trimmed.contains("//")) {
			trimmed = trimmed.replace("//", "/");
		}

		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("Tetra variant key can't be empty");
		}

		return trimmed;
	}

	/**
	 * Guarantees exactly one trailing slash, because normalizeVariantKey already collapsed
	 * doubles: "sword/blade" becomes "sword/blade/", and "sword/blade//" becomes "sword/blade/".
	 */
	public static String normalizeFolderKey(String key) {
		String normalized = normalizeVariantKey(key);

		if (normalized.endsWith("/")) {
			return normalized;
		}

		return normalized + "/";
	}

	/**
	 * Same steps as normalizeVariantKey, including keeping a trailing slash; only the exception
	 * message differs.
	 */
	public static String normalizeImprovementKey(String key) {
		String trimmed = key.trim().replace('\\', '/');

		if (trimmed.startsWith(TETRA_NAMESPACE + ":")) {
			trimmed = trimmed.substring((TETRA_NAMESPACE + ":").length());
		}

		while (trimmed.startsWith("/")) {
			trimmed = trimmed.substring(1);
		}

		while (trimmed.contains("//")) {
			trimmed = trimmed.replace("//", "/");
		}

		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("Tetra improvement key can't be empty");
		}

		return trimmed;
	}

	/**
	 * Example: ("Materials", "tetra:metal/iron") yields tetra:materials/metal/iron.json.
	 */
	public static ResourceLocation dataId(String directory, String key) {
		return new ResourceLocation(TETRA_NAMESPACE, normalizeDirectory(directory) + "/" + normalizeKey(key) + ".json");
	}

	/**
	 * Reverses the path part of dataId; only the directory is normalized, so
	 * "materials/metal/iron.json" yields "metal/iron", and a path with any other prefix or
	 * extension throws.
	 */
	public static String extractKeyFromPath(String directory, String path) {
		String normalizedDirectory = normalizeDirectory(directory);
		String prefix = normalizedDirectory + "/";

		if (!path.startsWith(prefix) || !path.endsWith(".json")) {
			throw new IllegalArgumentException("Path " + path + " is not a tetra " + normalizedDirectory + " json");
		}

		return path.substring(prefix.length(), path.length() - ".json".length());
	}

	/**
	 * Returns null for a null manager, an empty result from m_213713_, or any read or parse error
	 * (logged as a warning); unlike readBaseJson it does not skip the runtime pack.
	 */
	public static JsonElement readJson(ResourceManager resourceManager, ResourceLocation resourceId) {
		if (resourceManager == null) {
			return null;
		}

		Optional<Resource> overlayResource = resourceManager.m_213713_(resourceId);

		if (overlayResource.isEmpty()) {
			return null;
		}

		try (Reader reader = overlayResource.get().m_215508_()) {
			return JsonParser.parseReader(reader);
		} catch (Exception exception) {
			TetraDataKubejs.LOGGER.warn("Failed to read tetra json {} for scripted merge", resourceId, exception);
		}

		return null;
	}

	/**
	 * True as soon as one resource from m_213829_ comes from a pack other than the runtime pack; a
	 * list holding only runtime-pack entries gives false.
	 */
	public static boolean hasBaseResource(ResourceManager resourceManager, ResourceLocation resourceId) {
		if (resourceManager == null || resourceId == null) {
			return false;
		}

		for (Resource resource : resourceManager.m_213829_(resourceId)) {
			if (TetraRuntimeDataPackManager.isRuntimePack(resource.m_247173_())) {
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Walks the m_213829_ list from its last entry to its first and parses the first one not from
	 * the runtime pack. A read or parse failure returns null at once, without trying earlier
	 * entries.
	 */
	public static JsonElement readBaseJson(ResourceManager resourceManager, ResourceLocation resourceId) {
		if (resourceManager == null || resourceId == null) {
			return null;
		}

		List<Resource> resources = resourceManager.m_213829_(resourceId);

		for (int i = resources.size() - 1; i >= 0; i--) {
			Resource resource = resources.get(i);

			if (TetraRuntimeDataPackManager.isRuntimePack(resource.m_247173_())) {
				continue;
			}

			try (Reader reader = resource.m_215508_()) {
				return JsonParser.parseReader(reader);
			} catch (Exception exception) {
				TetraDataKubejs.LOGGER.warn("Failed to read base tetra json {} for scripted merge", resourceId, exception);
				return null;
			}
		}

		return null;
	}

	public static String materialNameKey(String key) {
		return "tetra.material." + materialKeySuffix(key);
	}

	public static String materialPrefixKey(String key) {
		return "tetra.material." + materialKeySuffix(key) + ".prefix";
	}

	/**
	 * Keeps only the last path segment: "metal/iron" gives "iron", and "iron" stays "iron".
	 */
	public static String materialKeySuffix(String key) {
		String normalized = normalizeKey(key);
		int separatorIndex = normalized.lastIndexOf('/');

		return separatorIndex >= 0 ? normalized.substring(separatorIndex + 1) : normalized;
	}

	/**
	 * Returns everything before the last slash: "metal/iron" gives "metal", and "a/b/c" gives
	 * "a/b", which matches no entry in MATERIAL_CATEGORIES.
	 */
	public static String materialCategory(String key) {
		String normalized = normalizeKey(key);
		int separatorIndex = normalized.lastIndexOf('/');

		return separatorIndex >= 0 ? normalized.substring(0, separatorIndex) : "";
	}

	public static boolean isMaterialKey(String key) {
		return MATERIAL_CATEGORIES.contains(materialCategory(key));
	}

	/**
	 * normalizeVariantKey keeps a trailing slash, so "sword/" produces "tetra.variant.sword/".
	 */
	public static String variantNameKey(String key) {
		return "tetra.variant." + normalizeVariantKey(key);
	}

	public static String variantPrefixKey(String key) {
		return "tetra.variant." + normalizeVariantKey(key) + ".prefix";
	}

	public static String variantItemNameKey(String key) {
		return "tetra.variant." + normalizeVariantKey(key) + ".item_name";
	}

	public static String variantDescriptionKey(String key) {
		return "tetra.variant." + normalizeVariantKey(key) + ".description";
	}

	/**
	 * Null-safe narrowing: a null or non-object element gives null instead of throwing.
	 */
	public static JsonObject jsonObject(JsonElement json) {
		return json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
	}

	/**
	 * Returns null when json is null, the member is absent, or the member is not an array.
	 */
	public static JsonArray jsonArray(JsonObject json, String memberName) {
		JsonElement member = json == null ? null : json.get(memberName);

		return member != null && member.isJsonArray() ? member.getAsJsonArray() : null;
	}

	/**
	 * The normalized key keeps its slashes, so "sword/blade" produces
	 * "tetra.module.sword/blade.name".
	 */
	public static String moduleNameKey(String key) {
		return "tetra.module." + normalizeKey(key) + ".name";
	}

	public static String moduleMaterialNameKey(String key) {
		return "tetra.module." + normalizeKey(key) + ".material_name";
	}

	public static String moduleItemNameKey(String key) {
		return "tetra.module." + normalizeKey(key) + ".item_name";
	}

	public static String moduleDescriptionKey(String key) {
		return "tetra.module." + normalizeKey(key) + ".description";
	}

	public static String modulePrefixKey(String key) {
		return "tetra.module." + normalizeKey(key) + ".prefix";
	}

	public static String improvementNameKey(String key) {
		return "tetra.improvement." + normalizeKey(key) + ".name";
	}

	public static String improvementDescriptionKey(String key) {
		return "tetra.improvement." + normalizeKey(key) + ".description";
	}

	/**
	 * Schematic keys start with the slash-separated "tetra/schematic/" instead of the dotted
	 * prefix used for modules and improvements.
	 */
	public static String schematicNameKey(String key) {
		return "tetra/schematic/" + normalizeKey(key) + ".name";
	}

	public static String schematicDescriptionKey(String key) {
		return "tetra/schematic/" + normalizeKey(key) + ".description";
	}

	/**
	 * Slots are counted from 1: ("x", 2) gives "tetra/schematic/x.slot2", and 0 or a negative
	 * number throws.
	 */
	public static String schematicSlotKey(String key, int slotNumber) {
		if (slotNumber < 1) {
			throw new IllegalArgumentException("Schematic slot number must be 1 or greater");
		}

		return "tetra/schematic/" + normalizeKey(key) + ".slot" + slotNumber;
	}

	/**
	 * 去掉首尾空白，把 '\' 换成 '/'，再去掉字符串开头和结尾的所有 '/' 字符。
	 *
	 * @param value 原始字符串，不能为 null
	 * @return 去掉首尾斜杠后的字符串；如果输入全是斜杠或为空，则返回空字符串
	 */
	private static String stripSlashes(String value) {
		String trimmed = value.trim().replace('\\', '/');

		while (trimmed.startsWith("/")) {
			trimmed = trimmed.substring(1);
		}

		while (trimmed.endsWith("/")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}

		return trimmed;
	}

	/**
	 * Reads the static "effectMap" field of ItemEffect by reflection; get(null) works only because
	 * the field is static. Only non-blank String keys are kept, and a non-Map value or any
	 * exception yields an empty set.
	 */
	private static Set<String> runtimeEffectKeys() {
		try {
			Field field = ItemEffect.class.getDeclaredField("effectMap");

			// getDeclaredField can return a non-public field, and without setAccessible the get
			// call would throw IllegalAccessException.
			field.setAccessible(true);

			Object value = field.get(null);

			if (value instanceof Map<?, ?> effectMap) {
				SortedSet<String> keys = new TreeSet<>();

				for (Object key : effectMap.keySet()) {
					if (key instanceof String stringKey && !stringKey.isBlank()) {
						keys.add(stringKey);
					}
				}

				return keys;
			}
		} catch (Exception exception) {
			TetraDataKubejs.LOGGER.debug("Failed to read Tetra ItemEffect effectMap for completions", exception);
		}

		return Set.of();
	}

}
