/*
 * Reports, while a debug switch is on, which upgrade schematics are hidden for a workbench's
 * target item and why. When a player opens a workbench container, it collects the item's distinct,
 * non-blank module slot keys. Each registered schematic then goes through relevance, slot
 * applicability and requirement checks, and every hidden one is logged with its reasons, followed
 * by a visible/hidden tally. Requirement trees are walked recursively, with private fields of
 * requirement classes read by reflection through a shared cache keyed by owner class and field
 * name. The switch is a static volatile flag changed through setEnabled or toggle, and any error
 * raised during the analysis is logged instead of being thrown out of the event.
 */
package com.hp.tetra_data_kubejs.debug;

import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.tetra.ConfigHandler;
import se.mickelus.tetra.FeatureFlag;
import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.blocks.workbench.WorkbenchContainer;
import se.mickelus.tetra.blocks.workbench.WorkbenchTile;
import se.mickelus.tetra.items.modular.IModularItem;
import se.mickelus.tetra.module.SchematicRegistry;
import se.mickelus.tetra.module.data.VariantData;
import se.mickelus.tetra.module.schematic.ConfigSchematic;
import se.mickelus.tetra.module.schematic.CraftingContext;
import se.mickelus.tetra.module.schematic.PreviewVisibility;
import se.mickelus.tetra.module.schematic.SchematicDefinition;
import se.mickelus.tetra.module.schematic.UpgradeSchematic;
import se.mickelus.tetra.module.schematic.requirement.AcceptsImprovementRequirement;
import se.mickelus.tetra.module.schematic.requirement.AndRequirement;
import se.mickelus.tetra.module.schematic.requirement.AspectRequirement;
import se.mickelus.tetra.module.schematic.requirement.CraftingRequirement;
import se.mickelus.tetra.module.schematic.requirement.FeatureFlagRequirement;
import se.mickelus.tetra.module.schematic.requirement.HasImprovementRequirement;
import se.mickelus.tetra.module.schematic.requirement.IntegerPredicate;
import se.mickelus.tetra.module.schematic.requirement.LockedRequirement;
import se.mickelus.tetra.module.schematic.requirement.ModuleRequirement;
import se.mickelus.tetra.module.schematic.requirement.NeverRequirement;
import se.mickelus.tetra.module.schematic.requirement.NotRequirement;
import se.mickelus.tetra.module.schematic.requirement.OrRequirement;
import se.mickelus.tetra.module.schematic.requirement.PerkRequrement;
import se.mickelus.tetra.module.schematic.requirement.SlotRequirement;

/**
 * While enabled, logs why Tetra schematics are hidden for the item placed in a workbench when it is opened.
 */
@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SchematicVisibilityDebug {
    /**
     * Placed before every message so these debug lines can be picked out of the shared mod log.
     */
    private static final String LOG_PREFIX = "[tetra_data_kubejs schematic_debug]";
    /**
     * Off by default. Volatile, so a value written by setEnabled or toggle on one thread is seen
     * by the event handler on another without stale caching.
     */
    private static volatile boolean enabled;
    /**
     * Maps "ownerClassName#fieldName" to the located Field, or to an empty Optional when the
     * lookup failed, so each field is searched for and made accessible at most once;
     * ConcurrentHashMap lets computeIfAbsent be called from more than one thread.
     */
    private static final Map<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; no instances are created.
     */
    private SchematicVisibilityDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Flips the flag and returns the new state, e.g. false becomes true and true is returned.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    /**
     * Runs for every container open on the Forge bus and returns early, in this order, when
     * debugging is off, the container is not a workbench, the player is null, or the workbench or
     * its m_58904_() value is null; that value is later passed into each CraftingContext.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!enabled) {
            return;
        }

        if (!(event.getContainer() instanceof WorkbenchContainer container)) {
            return;
        }

        Player player = event.getEntity();
        if (player == null) {
            return;
        }

        WorkbenchTile workbench = container.getTileEntity();
        if (workbench == null || workbench.m_58904_() == null) {
            return;
        }

        // Throwable rather than Exception is caught, so even errors raised inside reflection or
        // requirement code end as one log line instead of propagating out of the event handler.
        try {
            logWorkbenchState(player, workbench);
        } catch (Throwable throwable) {
            // never disturb gameplay while debugging
            TetraDataKubejs.LOGGER.error("{} Failed to output schematic visibility debug log", LOG_PREFIX, throwable);
        }
    }

    /**
     * Logs player, workbench position and target stack first, then stops with an explanatory line
     * for an empty stack, a non-modular item or an item without slots; otherwise every registered
     * schematic is diagnosed, only hidden ones are listed individually, and totals close the
     * report.
     */
    private static void logWorkbenchState(Player player, WorkbenchTile workbench) {
        ItemStack targetStack = workbench.getTargetItemStack();
        TetraDataKubejs.LOGGER.info("{} player={} pos={} target={}", LOG_PREFIX, player.m_6302_(), workbench.m_58899_(),
                describeStack(targetStack));

        if (targetStack.m_41619_()) {
            TetraDataKubejs.LOGGER.info("{} Target stack is empty; skipping schematic analysis", LOG_PREFIX);
            return;
        }

        if (!(targetStack.m_41720_() instanceof IModularItem modularItem)) {
            TetraDataKubejs.LOGGER.info("{} Target item is not an IModularItem; skipping schematic analysis", LOG_PREFIX);
            return;
        }

        // Major and minor keys are merged into one array with nulls, blank keys and repeats
        // removed, so a key in both groups is checked once; e.g. major [a, b] and minor [b, "", c]
        // give [a, b, c].
        String[] slots = Stream.concat(Arrays.stream(modularItem.getMajorModuleKeys(targetStack)),
                        Arrays.stream(modularItem.getMinorModuleKeys(targetStack)))
                .filter(Objects::nonNull)
                .filter(slot -> !slot.isBlank())
                .distinct()
                .toArray(String[]::new);

        ResourceLocation[] unlocks = workbench.getUnlockedSchematics();
        TetraDataKubejs.LOGGER.info("{} slots={} unlocked={}", LOG_PREFIX, Arrays.toString(slots), Arrays.toString(unlocks));
        if (slots.length == 0) {
            TetraDataKubejs.LOGGER.info("{} Target item has no module slots to inspect", LOG_PREFIX);
            return;
        }

        // Every registered schematic is checked; the unlocked list is not used as a filter here
        // but is passed through into each CraftingContext.
        Collection<UpgradeSchematic> schematics = SchematicRegistry.getAllSchematics();
        int visibleCount = 0;
        int hiddenCount = 0;
        for (UpgradeSchematic schematic : schematics) {
            VisibilityResult result = diagnoseSchematic(player, workbench, targetStack, slots, unlocks, schematic);
            if (result.visible) {
                visibleCount++;
                continue;
            }

            hiddenCount++;
            TetraDataKubejs.LOGGER.info("{} hidden schematic={} sources={} reasons={}", LOG_PREFIX,
                    schematic.getKey(), Arrays.toString(schematic.getSources()), String.join(" | ", result.reasons));
        }

        TetraDataKubejs.LOGGER.info("{} Analysis finished: visible={} hidden={}", LOG_PREFIX, visibleCount, hiddenCount);
    }

    /**
     * Applies three stages in order and returns at the first one that rules the schematic out:
     * relevance to the target item, applicability to at least one slot, then requirement matching
     * for each applicable slot.
     */
    private static VisibilityResult diagnoseSchematic(Player player, WorkbenchTile workbench, ItemStack targetStack,
                                                      String[] slots, ResourceLocation[] unlocks, UpgradeSchematic schematic) {
        if (!schematic.isRelevant(targetStack)) {
            return VisibilityResult.hidden("not relevant for target item");
        }

        // Keeps, in slot order, only the slots for which the schematic reports itself applicable
        // to this stack.
        List<String> applicableSlots = Arrays.stream(slots)
                .filter(slot -> schematic.isApplicableForSlot(slot, targetStack))
                .toList();
        if (applicableSlots.isEmpty()) {
            return VisibilityResult.hidden("not applicable for any slot on target item");
        }

        // The schematic counts as visible as soon as one applicable slot satisfies its
        // requirements; only when every slot fails are the per-slot reasons returned, each
        // prefixed with its slot key.
        List<String> reasons = new ArrayList<>();
        for (String slot : applicableSlots) {
            // A fresh context is built for each slot because the slot key is one of its inputs, so
            // requirement results can differ between slots.
            CraftingContext context = new CraftingContext(workbench.m_58904_(), workbench.m_58899_(), workbench.m_58900_(),
                    player, targetStack, slot, unlocks);

            if (schematic.matchesRequirements(context)) {
                return VisibilityResult.visible();
            }

            reasons.add("slot " + slot + ": " + String.join(", ", diagnoseRequirementFailure(schematic, context)));
        }

        return VisibilityResult.hidden(reasons);
    }

    /**
     * Rebuilds causes after matchesRequirements returned false by testing each known condition on
     * its own, so several reasons can be reported together; if none is found, a placeholder is
     * added so the list is never empty.
     */
    private static List<String> diagnoseRequirementFailure(UpgradeSchematic schematic, CraftingContext context) {
        List<String> reasons = new ArrayList<>();

        // A honing schematic fails here when the moduleProgression config is off or the target
        // item is not honeable; either alone is enough.
        if (schematic.isHoning() && (!ConfigHandler.moduleProgression.get() || !IModularItem.isHoneable(context.targetStack))) {
            reasons.add("hone schematic requires moduleProgression enabled and honeable target item");
        }

        // Only a ConfigSchematic exposes a definition to inspect; for other schematic types,
        // unless the honing check fired, only the placeholder reason remains.
        if (schematic instanceof ConfigSchematic configSchematic) {
            // The definition is a private field read by reflection; if it cannot be found or read,
            // or it has the wrong type, null comes back and all definition checks are skipped.
            SchematicDefinition definition = getFieldValue(ConfigSchematic.class, configSchematic, "definition", SchematicDefinition.class);
            if (definition != null) {
                // A materialRevealSlot of -1 or less turns this check off; otherwise some stack
                // the player holds must be accepted as material for that slot index.
                if (definition.materialRevealSlot > -1 && !hasRevealMaterial(configSchematic, context, definition.materialRevealSlot)) {
                    reasons.add("materialRevealSlot=" + definition.materialRevealSlot + " has no matching reveal material in player inventory");
                }

                // Only a requirement that fails its own test is broken down, so a passing
                // requirement adds no reasons.
                if (definition.requirement != null && !definition.requirement.test(context)) {
                    reasons.addAll(diagnoseRequirement(definition.requirement, context));
                }

                // Recorded as a reason whenever the definition's preview is never, independent of
                // the checks above.
                if (definition.preview == PreviewVisibility.never) {
                    reasons.add("preview=never");
                }
            }
        }

        if (reasons.isEmpty()) {
            reasons.add("matchesRequirements=false (unspecified reason)");
        }

        return reasons;
    }

    /**
     * Walks indexes 0 up to m_6643_() of context.player.m_150109_() and returns true at the first
     * stack that acceptsMaterial accepts for the given reveal slot; a null player counts as having
     * no material.
     */
    private static boolean hasRevealMaterial(ConfigSchematic schematic, CraftingContext context, int revealSlot) {
        if (context.player == null) {
            return false;
        }

        for (int i = 0; i < context.player.m_150109_().m_6643_(); i++) {
            ItemStack stack = context.player.m_150109_().m_8020_(i);
            if (schematic.acceptsMaterial(context.targetStack, context.slot, revealSlot, stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns one failing requirement into readable reasons by matching its concrete type and
     * reading the private fields it needs by reflection. And and Or recurse into their children,
     * and any type not listed falls through to a message naming its class.
     */
    private static List<String> diagnoseRequirement(CraftingRequirement requirement, CraftingContext context) {
        if (requirement instanceof AndRequirement andRequirement) {
            CraftingRequirement[] requirements = getFieldValue(AndRequirement.class, andRequirement, "requirements", CraftingRequirement[].class);
            if (requirements == null || requirements.length == 0) {
                return List.of("and requirement is empty");
            }

            // For an and-requirement only the children that fail are descended into, and messages
            // repeated across children are removed while first-seen order is kept.
            return Arrays.stream(requirements)
                    .filter(child -> !child.test(context))
                    .flatMap(child -> diagnoseRequirement(child, context).stream())
                    .distinct()
                    .toList();
        }

        if (requirement instanceof OrRequirement orRequirement) {
            CraftingRequirement[] requirements = getFieldValue(OrRequirement.class, orRequirement, "requirements", CraftingRequirement[].class);
            if (requirements == null || requirements.length == 0) {
                return List.of("or requirement is empty");
            }

            // An or-requirement reaches here only after failing, so every branch failed; each
            // child is diagnosed without a fresh test, and all child reasons are folded into a
            // single entry joined by semicolons.
            List<String> childReasons = Arrays.stream(requirements)
                    .flatMap(child -> diagnoseRequirement(child, context).stream())
                    .distinct()
                    .toList();
            return List.of("all or-branches failed: " + String.join("; ", childReasons));
        }

        if (requirement instanceof NotRequirement notRequirement) {
            CraftingRequirement inner = getFieldValue(NotRequirement.class, notRequirement, "requirement", CraftingRequirement.class);
            // A not requirement fails when its inner condition holds, so the inner condition is
            // named by its type to show what matched; the other diagnoses describe failures. If the
            // inner field cannot be read, only the generic message is given.
            if (inner != null && inner.test(context)) {
                return List.of("not requirement failed because inner condition matched: " + inner.getClass().getSimpleName());
            }

            return List.of("not requirement failed");
        }

        // The key is read by reflection and prints as null if the field could not be read.
        if (requirement instanceof LockedRequirement lockedRequirement) {
            ResourceLocation key = getFieldValue(LockedRequirement.class, lockedRequirement, "key", ResourceLocation.class);
            return List.of("missing locked schematic key " + key);
        }

        // Shows the required slot next to the context slot, e.g. "requires slot=head,
        // actual=handle".
        if (requirement instanceof SlotRequirement slotRequirement) {
            String slot = getFieldValue(SlotRequirement.class, slotRequirement, "slot", String.class);
            return List.of("requires slot=" + slot + ", actual=" + context.slot);
        }

        if (requirement instanceof NeverRequirement) {
            return List.of("requirement.type=tetra:never");
        }

        if (requirement instanceof FeatureFlagRequirement featureFlagRequirement) {
            FeatureFlag feature = getFieldValue(FeatureFlagRequirement.class, featureFlagRequirement, "feature", FeatureFlag.class);
            return List.of("feature flag disabled: " + feature);
        }

        // A missing major module gets its own message first; after that, acceptsImprovementLevel
        // is consulted only when a level was read, and otherwise the generic refusal is returned.
        if (requirement instanceof AcceptsImprovementRequirement acceptsImprovementRequirement) {
            String improvement = getFieldValue(AcceptsImprovementRequirement.class, acceptsImprovementRequirement, "improvement", String.class);
            Integer level = getFieldValue(AcceptsImprovementRequirement.class, acceptsImprovementRequirement, "level", Integer.class);
            if (context.targetMajorModule == null) {
                return List.of("target slot has no major module to accept improvement " + improvement);
            }
            if (level != null && !context.targetMajorModule.acceptsImprovementLevel(improvement, level)) {
                return List.of("target module does not accept improvement " + improvement + " at level " + level);
            }
            return List.of("target module does not accept improvement " + improvement);
        }

        // Checks run from coarse to fine: no major module, improvement absent, then level outside
        // the predicate; if none of these explains the failure, a generic message is returned.
        if (requirement instanceof HasImprovementRequirement hasImprovementRequirement) {
            String improvement = getFieldValue(HasImprovementRequirement.class, hasImprovementRequirement, "improvement", String.class);
            IntegerPredicate level = getFieldValue(HasImprovementRequirement.class, hasImprovementRequirement, "level", IntegerPredicate.class);
            if (context.targetMajorModule == null) {
                return List.of("target slot has no major module to check improvement " + improvement);
            }

            // getImprovement returning null is treated as the improvement being absent from the
            // module.
            if (context.targetMajorModule.getImprovement(context.targetStack, improvement) == null) {
                return List.of("target module does not have improvement " + improvement);
            }

            if (level != null && !level.test(context.targetMajorModule.getImprovementLevel(context.targetStack, improvement))) {
                return List.of("improvement " + improvement + " level does not match " + describePredicate(level));
            }

            return List.of("has_improvement requirement not met");
        }

        // Membership is tested before level, and the level is compared only when the requirement
        // carries a predicate; a module lacking the aspect never reaches the level check.
        if (requirement instanceof AspectRequirement aspectRequirement) {
            ItemAspect aspect = getFieldValue(AspectRequirement.class, aspectRequirement, "aspect", ItemAspect.class);
            IntegerPredicate level = getFieldValue(AspectRequirement.class, aspectRequirement, "level", IntegerPredicate.class);
            if (context.targetModule == null) {
                return List.of("target slot has no module to check aspect");
            }

            boolean hasAspect = context.targetModule.getAspects(context.targetStack).contains(aspect);
            if (!hasAspect) {
                return List.of("target module missing aspect " + aspect);
            }

            if (level != null) {
                int currentLevel = context.targetModule.getAspects(context.targetStack).getLevel(aspect);
                if (!level.test(currentLevel)) {
                    return List.of("aspect " + aspect + " level=" + currentLevel + " does not match " + describePredicate(level));
                }
            }

            return List.of("aspect requirement not met");
        }

        // Key, variant and material pattern are each checked independently when set, so one
        // requirement can yield up to three reasons; if none mismatches, a generic message is
        // used.
        if (requirement instanceof ModuleRequirement moduleRequirement) {
            String moduleKey = getFieldValue(ModuleRequirement.class, moduleRequirement, "moduleKey", String.class);
            String moduleVariant = getFieldValue(ModuleRequirement.class, moduleRequirement, "moduleVariant", String.class);
            String materialPattern = getFieldValue(ModuleRequirement.class, moduleRequirement, "materialPattern", String.class);
            if (context.targetModule == null) {
                return List.of("target slot has no module");
            }

            List<String> reasons = new ArrayList<>();
            if (moduleKey != null && !moduleKey.equals(context.targetModule.getKey())) {
                reasons.add("requires module=" + moduleKey + ", actual=" + context.targetModule.getKey());
            }

            VariantData variantData = context.targetModule.getVariantData(context.targetStack);
            // A module without variant data gives a null current variant, which fails any variant
            // check and any material pattern check.
            String currentVariant = variantData == null ? null : variantData.key;

            if (moduleVariant != null && !moduleVariant.equals(currentVariant)) {
                reasons.add("requires variant=" + moduleVariant + ", actual=" + currentVariant);
            }

            if (materialPattern != null) {
                if (currentVariant == null) {
                    reasons.add("current variant is null; cannot match material pattern " + materialPattern);
                } else {
                    // String.matches requires the pattern to match the whole variant key, e.g.
                    // "ir" does not match "iron" but "ir.*" does; a malformed pattern becomes a
                    // reason instead of an exception.
                    try {
                        if (!currentVariant.matches(materialPattern)) {
                            reasons.add("current variant=" + currentVariant + " does not match pattern " + materialPattern);
                        }
                    } catch (PatternSyntaxException e) {
                        reasons.add("invalid material regex pattern " + materialPattern);
                    }
                }
            }

            return reasons.isEmpty() ? List.of("module requirement not met") : reasons;
        }

        // The perk is not evaluated here; the message only repeats the perk name and, when
        // present, its level range.
        if (requirement instanceof PerkRequrement perkRequrement) {
            String perk = getFieldValue(PerkRequrement.class, perkRequrement, "perk", String.class);
            IntegerPredicate level = getFieldValue(PerkRequrement.class, perkRequrement, "level", IntegerPredicate.class);
            return List.of("perk requirement not met: " + perk + (level != null ? " " + describePredicate(level) : ""));
        }

        return List.of("unrecognized requirement type: " + requirement.getClass().getSimpleName());
    }

    /**
     * Renders the min and max fields, read by reflection, as a range: both set gives "[2, 5]",
     * only min 2 gives ">= 2", only max 5 gives "<= 5", neither gives "unbounded". A null means
     * the field was missing, unreadable, or not an Integer.
     */
    private static String describePredicate(IntegerPredicate predicate) {
        Integer min = getFieldValue(IntegerPredicate.class, predicate, "min", Integer.class);
        Integer max = getFieldValue(IntegerPredicate.class, predicate, "max", Integer.class);

        if (min != null && max != null) {
            return "[" + min + ", " + max + "]";
        }

        if (min != null) {
            return ">= " + min;
        }

        if (max != null) {
            return "<= " + max;
        }

        return "unbounded";
    }

    /**
     * Formats a non-empty stack as its item's toString, then " x" and m_41613_(), e.g. an item
     * printing as sword with m_41613_() of 1 gives "sword x1".
     */
    private static String describeStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return "<empty>";
        }

        return stack.m_41720_().toString() + " x" + stack.m_41613_();
    }

    /**
     * Reads a field declared directly on owner, since getDeclaredField does not see inherited
     * fields, so owner must be the declaring class. Any lookup or read failure returns null, as
     * does a value that is null or of another type. A primitive int field is returned boxed by
     * Field.get, so Integer.class matches it.
     */
    private static <T> T getFieldValue(Class<?> owner, Object instance, String name, Class<T> type) {
        String cacheKey = owner.getName() + "#" + name;
        // A failed lookup is cached as an empty Optional, so its warning is logged once per owner
        // and field name, not on every call.
        Optional<Field> cachedField = FIELD_CACHE.computeIfAbsent(cacheKey, ignored -> {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (ReflectiveOperationException exception) {
                TetraDataKubejs.LOGGER.warn("{} Failed to locate field {}.{}", LOG_PREFIX, owner.getSimpleName(), name, exception);
                return Optional.empty();
            }
        });

        if (cachedField.isEmpty()) {
            return null;
        }

        try {
            Object value = cachedField.get().get(instance);
            // isInstance is false for null, so a null field value and a value of the wrong type
            // both give null.
            if (!type.isInstance(value)) {
                return null;
            }
            return type.cast(value);
        } catch (IllegalAccessException exception) {
            TetraDataKubejs.LOGGER.warn("{} Failed to read field {}.{}", LOG_PREFIX, owner.getSimpleName(), name, exception);
            return null;
        }
    }

    /**
     * Outcome of one schematic check: visible with no reasons, or hidden with at least one reason,
     * since every caller of hidden passes a non-empty reason.
     */
    private static final class VisibilityResult {
        private final boolean visible;
        private final List<String> reasons;

        private VisibilityResult(boolean visible, List<String> reasons) {
            this.visible = visible;
            this.reasons = reasons;
        }

        private static VisibilityResult visible() {
            return new VisibilityResult(true, List.of());
        }

        private static VisibilityResult hidden(String reason) {
            return new VisibilityResult(false, List.of(reason));
        }

        /**
         * Removes repeated reasons while keeping first-seen order, returning them in a new list.
         */
        private static VisibilityResult hidden(List<String> reasons) {
            LinkedHashSet<String> deduped = new LinkedHashSet<>(reasons);
            return new VisibilityResult(false, new ArrayList<>(deduped));
        }
    }
}
