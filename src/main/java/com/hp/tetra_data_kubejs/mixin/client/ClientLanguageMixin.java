/*
 * Hooks the client language object's key-existence check and its two-argument lookup at their
 * start, so that script translations from TetraClientTranslationHelper can answer around the
 * loaded key map. Both hooks apply the same three-step order and read the shadowed map only to
 * test membership. A null result from a helper means it has no text for the key.
 */
package com.hp.tetra_data_kubejs.mixin.client;

import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lookup order: script translation for the current language, then the loaded language storage, then the script fallback language.
@Mixin(ClientLanguage.class)
public class ClientLanguageMixin {

    /**
     * Shadowed key-to-text map of the target language object, used here only for containsKey.
     */
    @Shadow
    @Final
    private Map<String, String> f_118910_;

    @Inject(method = "has", at = @At("HEAD"), cancellable = true)
    private void tetraDataKubejs$checkScriptTranslation(String key, CallbackInfoReturnable<Boolean> cir) {
        String embedded = TetraClientTranslationHelper.resolveCurrentLanguage(key);
        if (embedded != null) {
            cir.setReturnValue(true);
            return;
        }

        // A key already in the loaded map answers true before the fallback language is consulted.
        if (f_118910_.containsKey(key)) {
            cir.setReturnValue(true);
            return;
        }

        // Reached only when neither the current script language nor the loaded map has the key. If
        // this also yields null, the callback stays uncancelled and the original method decides.
        embedded = TetraClientTranslationHelper.resolveFallbackLanguage(key);
        if (embedded != null) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getOrDefault(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private void tetraDataKubejs$resolveScriptTranslation(String key, String defaultValue, CallbackInfoReturnable<String> cir) {
        String embedded = TetraClientTranslationHelper.resolveCurrentLanguage(key);
        if (embedded != null) {
            cir.setReturnValue(embedded);
            return;
        }

        // Returning without a value lets the original method read the loaded map itself, so its
        // entries win over the fallback language.
        if (f_118910_.containsKey(key)) {
            return;
        }

        embedded = TetraClientTranslationHelper.resolveFallbackLanguage(key);
        if (embedded != null) {
            cir.setReturnValue(embedded);
        }
    }
}
