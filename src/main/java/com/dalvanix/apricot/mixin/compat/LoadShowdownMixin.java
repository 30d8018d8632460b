/*
 * Re-applies the Showdown patches to "./showdown" each time another mod's LoadShowdown.load
 * returns. Because the mixin is @Pseudo with a string target and remapping off, it applies only
 * when that class is present and is skipped otherwise.
 */
package com.dalvanix.apricot.mixin.compat;

import com.cobblemon.mod.common.Cobblemon;
import com.dalvanix.apricot.patch.ShowdownJsPatcher;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.yajatkaul.mega_showdown.utils.LoadShowdown", remap = false)
public class LoadShowdownMixin {
    @Inject(method = "load", at = @At("RETURN"), remap = false)
    private void boss$patchAfterMegaShowdownLoad(CallbackInfo ci) {
        // Failures are logged and not rethrown, so the other mod's load still completes normally.
        try {
            ShowdownJsPatcher.patchAll(Path.of("./showdown"));
            Cobblemon.LOGGER.info("[MegaPatch] Re-patched showdown files after mega_showdown LoadShowdown.load()");
        } catch (Exception e) {
            Cobblemon.LOGGER.error("[MegaPatch] Failed to re-patch showdown after mega_showdown load.", e);
        }
    }
}
