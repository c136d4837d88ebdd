/*
 * Keeps one VirtualKubeJSDataPack for the whole run and a weak reference to the
 * MultiPackResourceManager it was last attached to. refresh resolves a manager and empties the
 * pack's internal maps through reflection. It then refills the pack via TetraScriptRegistry.inject
 * and hooks the pack into each namespace's FallbackResourceManager through the mixin accessor,
 * timing every step. Public methods synchronize on the class, so a refresh and an isRuntimePack
 * check never overlap.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.mixin.MultiPackResourceManagerAccessor;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraRuntimeDataPackManager {

	/**
	 * Each duration is a System.nanoTime difference taken inside refresh; totalNanos is the sum of
	 * the four measured steps.
	 */
	public record RefreshStats(TetraScriptRegistry.InjectStats injectStats, long attachNanos,
							   long clearRuntimeDataNanos, long injectNanos, long registerNamespacesNanos) {

		public long totalNanos() {
			return attachNanos + clearRuntimeDataNanos + injectNanos + registerNamespacesNanos;
		}
	}

	/**
	 * Resolved during class initialization; a missing field throws IllegalStateException there, so
	 * the class fails to load instead of failing on first use.
	 */
	private static final Field LOCATION_TO_DATA_FIELD = findVirtualPackField("locationToData");
	private static final Field PATH_TO_DATA_FIELD = findVirtualPackField("pathToData");
	private static final Field NAMESPACES_FIELD = findVirtualPackField("namespaces");
	/**
	 * Remembers which fallback managers have already received the pack, so it is added once per
	 * manager across refreshes; weak keys let discarded managers be garbage collected.
	 */
	private static final Set<FallbackResourceManager> REGISTERED_FALLBACKS = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Created lazily and never replaced, so isRuntimePack's identity check stays valid across
	 * refreshes.
	 */
	private static VirtualKubeJSDataPack runtimeDataPack;
	private static WeakReference<MultiPackResourceManager> attachedManagerRef = new WeakReference<>(null);

	private TetraRuntimeDataPackManager() {
	}

	/**
	 * A null manager leaves the previous weak reference in place.
	 */
	public static synchronized VirtualKubeJSDataPack ensurePack(MultiPackResourceManager resourceManager) {
		if (runtimeDataPack == null) {
			runtimeDataPack = new VirtualKubeJSDataPack(true);
		}

		if (resourceManager != null) {
			attachedManagerRef = new WeakReference<>(resourceManager);
		}

		return runtimeDataPack;
	}

	/**
	 * Returns null when no manager can be resolved. Clearing must come before inject, or entries
	 * from the previous run would stay in the pack. Namespace registration runs last so it sees
	 * the pack's contents after injection.
	 */
	public static synchronized RefreshStats refresh(ResourceManager resourceManager) {
		MultiPackResourceManager manager = resolveManager(resourceManager);

		if (manager == null) {
			return null;
		}

		long attachStart = System.nanoTime();
		VirtualKubeJSDataPack pack = ensurePack(manager);
		long attachNanos = System.nanoTime() - attachStart;

		long clearRuntimeDataStart = System.nanoTime();
		clearRuntimeData(pack);
		long clearRuntimeDataNanos = System.nanoTime() - clearRuntimeDataStart;

		long injectStart = System.nanoTime();
		TetraScriptRegistry.InjectStats injectStats = TetraScriptRegistry.inject(pack, manager, false);
		long injectNanos = System.nanoTime() - injectStart;

		long registerNamespacesStart = System.nanoTime();
		registerNamespaces(manager, pack);
		long registerNamespacesNanos = System.nanoTime() - registerNamespacesStart;

		return new RefreshStats(
			injectStats,
			attachNanos,
			clearRuntimeDataNanos,
			injectNanos,
			registerNamespacesNanos
		);
	}

	public static synchronized MultiPackResourceManager currentManager() {
		return attachedManagerRef.get();
	}

	public static synchronized boolean isRuntimePack(PackResources pack) {
		return pack != null && pack == runtimeDataPack;
	}

	/**
	 * Falls back to the last attached manager, which is null if none was attached or it has been
	 * collected.
	 */
	private static MultiPackResourceManager resolveManager(ResourceManager resourceManager) {
		if (resourceManager instanceof MultiPackResourceManager multiPackResourceManager) {
			return multiPackResourceManager;
		}

		return attachedManagerRef.get();
	}

	private static void registerNamespaces(MultiPackResourceManager resourceManager, VirtualKubeJSDataPack pack) {
		Map<String, FallbackResourceManager> namespacedManagers =
			((MultiPackResourceManagerAccessor) resourceManager).tetraDataKubejs$getNamespacedManagers();

		// computeIfAbsent writes new fallback managers straight into the accessor's map; the pack
		// is passed to m_215377_ only the first time a given manager is seen.
		for (String namespace : pack.m_5698_(PackType.SERVER_DATA)) {
			FallbackResourceManager fallbackManager = namespacedManagers.computeIfAbsent(
				namespace,
				unused -> new FallbackResourceManager(PackType.SERVER_DATA, namespace)
			);

			if (REGISTERED_FALLBACKS.add(fallbackManager)) {
				fallbackManager.m_215377_(pack);
			}
		}
	}

	/**
	 * Empties the three maps in place, so the same pack object stays registered with its fallback
	 * managers but loses all earlier data.
	 */
	private static void clearRuntimeData(VirtualKubeJSDataPack pack) {
		locationToData(pack).clear();
		pathToData(pack).clear();
		namespaces(pack).clear();
	}

	@SuppressWarnings("unchecked")
	private static Map<ResourceLocation, String> locationToData(VirtualKubeJSDataPack pack) {
		try {
			return (Map<ResourceLocation, String>) LOCATION_TO_DATA_FIELD.get(pack);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Failed to access VirtualKubeJSDataPack.locationToData", exception);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> pathToData(VirtualKubeJSDataPack pack) {
		try {
			return (Map<String, String>) PATH_TO_DATA_FIELD.get(pack);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Failed to access VirtualKubeJSDataPack.pathToData", exception);
		}
	}

	@SuppressWarnings("unchecked")
	private static Set<String> namespaces(VirtualKubeJSDataPack pack) {
		try {
			return (Set<String>) NAMESPACES_FIELD.get(pack);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Failed to access VirtualKubeJSDataPack.namespaces", exception);
		}
	}

	/**
	 * Wraps a missing field in IllegalStateException, so a mismatched VirtualKubeJSDataPack layout
	 * fails with the field name in the message.
	 */
	private static Field findVirtualPackField(String name) {
		try {
			Field field = VirtualKubeJSDataPack.class.getDeclaredField(name);

			field.setAccessible(true);

			return field;
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Failed to locate VirtualKubeJSDataPack field: " + name, exception);
		}
	}
}
