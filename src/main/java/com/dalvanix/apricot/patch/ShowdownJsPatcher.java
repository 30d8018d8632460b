/*
 * Runs each patch module in MODULES order against a Showdown directory. A null directory is
 * ignored, and a module's exception is printed without stopping the later modules.
 */
package com.dalvanix.apricot.patch;

import java.nio.file.Path;
import java.util.List;

public final class ShowdownJsPatcher {
    private static final List<ShowdownPatchModule> MODULES = List.of(
        new BattleActionsJsPatcher()
    );

    private ShowdownJsPatcher() {}

    public static void patchAll(Path showdownDir) {
        if (showdownDir == null) return;

        for (ShowdownPatchModule module : MODULES) {
            try {
                module.patch(showdownDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
