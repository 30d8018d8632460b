/*
 * Works on a real ./showdown folder that the unbundler stub fills from node_modules, checking that
 * the transform-recovery patch lands in sim/battle-actions.js exactly once, ahead of the source
 * map comment, with the unpatched file kept as a .bossbak backup. One test shows mega_showdown's
 * LoadShowdown.load() wiping the patch and the LoadShowdownMixin handler putting it back; another
 * runs the patched simulator under node on example/battle.txt and checks the protocol lines
 * MegaPower adds. Each test starts from a freshly unbundled folder, so results do not depend on
 * test order.
 */
package com.dalvanix.apricot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler;
import com.dalvanix.apricot.mixin.GraalShowdownUnbundlerMixin;
import com.dalvanix.apricot.mixin.compat.LoadShowdownMixin;
import com.dalvanix.apricot.patch.ShowdownJsPatcher;
import com.github.yajatkaul.mega_showdown.utils.LoadShowdown;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import launcher.HostLauncher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Works on ./showdown, where the host unbundles the simulator (npm pokemon-showdown). */
class ShowdownPatchTest {
    /**
     * Relative, so it resolves against the working directory, the same folder the unbundler stub
     * writes to.
     */
    private static final Path SHOWDOWN = Path.of("showdown");
    private static final Path BATTLE_ACTIONS = SHOWDOWN.resolve("sim/battle-actions.js");
    private static final String START = "/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_START */";

    @BeforeEach
    void unbundleAfresh() throws IOException {
        // Reverse sorted order deletes each file before its parent folder, since a child's path
        // sorts after its parent's; without this wipe, attemptUnbundle would skip copying because
        // sim already exists, and a patched file from an earlier test would remain.
        if (Files.exists(SHOWDOWN)) {
            try (Stream<Path> files = Files.walk(SHOWDOWN)) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
        new GraalShowdownUnbundler().attemptUnbundle();
    }

    @Test
    void unbundleMixinPatchesBattleActionsOnceBeforeSourceMap() throws Exception {
        String original = Files.readString(BATTLE_ACTIONS);
        HostLauncher.runInjectedHandler(GraalShowdownUnbundlerMixin.class, "attemptUnbundle");

        String patched = Files.readString(BATTLE_ACTIONS);
        assertEquals(1, occurrences(patched));
        assertTrue(patched.indexOf("/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_END */")
            < patched.indexOf("\n//# sourceMappingURL="));
        // The backup must hold the file exactly as unbundled, before any patch.
        assertEquals(original, Files.readString(SHOWDOWN.resolve("sim/battle-actions.js.bossbak")));
    }

    @Test
    void megaShowdownMixinPatchesAgainAfterLoadOverwrites() throws Exception {
        HostLauncher.runInjectedHandler(GraalShowdownUnbundlerMixin.class, "attemptUnbundle");
        new LoadShowdown().load();
        assertEquals(0, occurrences(Files.readString(BATTLE_ACTIONS)), "load() overwrites the patch");

        HostLauncher.runInjectedHandler(LoadShowdownMixin.class, "load");
        assertEquals(1, occurrences(Files.readString(BATTLE_ACTIONS)));
    }

    @Test
    void patchedSimulatorRunsMegaPowerForMegaEvolutionAndZMove() throws Exception {
        ShowdownJsPatcher.patchAll(SHOWDOWN);
        List<String> lines = HostLauncher.runSimulator(SHOWDOWN, Files.readAllLines(Path.of("example/battle.txt")));

        // Charizard mega evolves at full HP: one stat rises instead of a heal.
        int mega = lines.indexOf("|-mega|p1a: Charizard|Charizard|Charizardite X");
        // The boost and megapowerrecover lines are expected directly after the -mega line, at mega
        // + 1 and mega + 2.
        assertTrue(lines.get(mega + 1).startsWith("|-boost|p1a: Charizard|"), lines.toString());
        assertEquals("|-megapowerrecover|p1a: Charizard|[source] mega|[effect] boost", lines.get(mega + 2));

        // The damaged Snorlax heals before its Z-move is shown.
        int zPower = lines.indexOf("|-megapowerrecover|p2a: Snorlax|[source] zpower|[heal] partial");
        // This also fails when the Snorlax line is missing, because indexOf then gives -1, which
        // cannot exceed mega.
        assertTrue(zPower > mega, lines.toString());
        assertTrue(lines.get(zPower - 1).startsWith("|-heal|p2a: Snorlax|"));
        assertTrue(lines.get(zPower + 1).startsWith("|move|p2a: Snorlax|Breakneck Blitz|"));
    }

    private static int occurrences(String text) {
        // Pattern.quote makes the comment markers literal, and limit -1 keeps trailing empty
        // pieces, so a marker at the very end still counts: "a START b START" splits into three
        // pieces, giving 2.
        return text.split(Pattern.quote(START), -1).length - 1;
    }
}
