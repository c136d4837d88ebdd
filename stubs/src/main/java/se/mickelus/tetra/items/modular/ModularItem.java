// Stand-in for Tetra 6's ModularItem: a modular item caching what it derives for a stack from Tetra's data.
package se.mickelus.tetra.items.modular;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class ModularItem extends Item implements IModularItem {
    private final Map<String, Optional<Object>> cache = new ConcurrentHashMap<>();
    protected String[] majorModuleKeys = {};
    protected String[] minorModuleKeys = {};

    public ModularItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public String[] getMajorModuleKeys(ItemStack stack) {
        return majorModuleKeys;
    }

    @Override
    public String[] getMinorModuleKeys(ItemStack stack) {
        return minorModuleKeys;
    }

    @Override
    public void clearCaches() {
        cache.clear();
    }

    /** The supplier's answer for this stack's tag and query, kept by the stack's item until clearCaches. */
    @SuppressWarnings("unchecked")
    public static <T> T cached(ItemStack stack, String query, Supplier<T> supplier) {
        if (!(stack.m_41720_() instanceof ModularItem item)) {
            return supplier.get();
        }
        return (T) item.cache.computeIfAbsent(stack.getTag() + " " + query, ignored -> Optional.<Object>ofNullable(supplier.get())).orElse(null);
    }
}
