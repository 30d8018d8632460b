/*
 * Exercises ShowdownJsPatcher.patchAll on temporary folders: patching a one-line battle-actions.js
 * twice must leave the file as it was after the first pass, with one marked block appended and a
 * .bossbak copy of the unpatched text, while a folder lacking that file, or a null folder, must be
 * left as it was.
 */
package com.dalvanix.apricot.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowdownJsPatcherTest {
    @Test
    void patchingTwiceLeavesOneBlockAndTheFirstBackup(@TempDir Path showdown) throws IOException {
        Path file = Files.createDirectories(showdown.resolve("sim")).resolve("battle-actions.js");
        Files.writeString(file, "class BattleActions {}\n");
        ShowdownJsPatcher.patchAll(showdown);
        String once = Files.readString(file);
        ShowdownJsPatcher.patchAll(showdown);

        assertEquals(once, Files.readString(file));
        assertEquals(1, once.split("MEGA_POWER_TRANSFORM_RECOVERY_PATCH_START", -1).length - 1);
        // Without a source map comment the block goes at the end.
        assertTrue(once.startsWith("class BattleActions {}\n\n/* MEGA_POWER")
            && once.endsWith("PATCH_END */\n"));
        // The backup still holds the unpatched text, so the second pass did not overwrite it with
        // the already patched file.
        assertEquals("class BattleActions {}\n", Files.readString(file.resolveSibling("battle-actions.js.bossbak")));
    }

    @Test
    void missingFileOrFolderIsLeftAlone(@TempDir Path showdown) throws IOException {
        Path other = Files.createDirectories(showdown.resolve("sim")).resolve("battle.js");
        Files.writeString(other, "class Battle {}\n");
        ShowdownJsPatcher.patchAll(showdown);
        ShowdownJsPatcher.patchAll(null);

        try (Stream<Path> files = Files.walk(showdown)) {
            // The sorted walk finds only the folder, sim and battle.js, so no backup or other file
            // was created.
            assertEquals(List.of(showdown, showdown.resolve("sim"), other), files.sorted().toList());
        }
        assertEquals("class Battle {}\n", Files.readString(other));
    }
}
