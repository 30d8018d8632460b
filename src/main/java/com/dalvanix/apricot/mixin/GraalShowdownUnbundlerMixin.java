/*
 * Re-applies the Showdown JavaScript patches whenever Cobblemon's Graal unbundler returns from
 * attemptUnbundle, so the freshly unpacked simulator files get patched. The directory is
 * "showdown", resolved against the working directory.
 */
package com.dalvanix.apricot.mixin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler;
import com.dalvanix.apricot.patch.ShowdownJsPatcher;

import java.nio.file.Paths;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GraalShowdownUnbundler.class)
public class GraalShowdownUnbundlerMixin {
    @Inject(method = "attemptUnbundle", at = @At("RETURN"))
    private void boss$patchShowdownAfterUnbundle(CallbackInfo ci) {
        // Any exception is logged and swallowed, so a failed patch never breaks the unbundle.
        try {
            ShowdownJsPatcher.patchAll(Paths.get("showdown"));
        } catch (Exception e) {
            Cobblemon.LOGGER.error("[MegaPatch] Failed to patch showdown simulator files after unbundle.", e);
        }
    }
}
