// Stand-in for Forge 47's mod launcher: applies the mod's mixins through the Mixin runtime as classes load.
package net.minecraftforge.fml.loading.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] PACKAGES = {"net/minecraft/", "net/minecraftforge/", "dev/latvian/", "se/mickelus/", "com/mojang/"};
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation inst) throws ReflectiveOperationException {
        MixinBootstrap.init();
        Mixins.addConfiguration("tetra_data_kubejs.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new MixinAgent(StandInMixinService.factory.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null || name.startsWith("net/minecraftforge/fml/loading/standin/")) {
            return null;
        }
        // Only classes under these package prefixes go through the Mixin transformer, while the
        // game's launcher hands every class it loads to Mixin.
        for (String prefix : PACKAGES) {
            if (name.startsWith(prefix)) {
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("Mixin failed to transform " + dotted);
                    t.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }
}
