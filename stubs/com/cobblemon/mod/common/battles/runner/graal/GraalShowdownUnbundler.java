// Stand-in for Cobblemon's simulator unbundler: not Cobblemon's code. The simulator it puts into
// ./showdown is the npm package pokemon-showdown, installed by the README's command.
package com.cobblemon.mod.common.battles.runner.graal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class GraalShowdownUnbundler {
    private static final Path SIMULATOR = Path.of("node_modules", "pokemon-showdown", "dist");
    private static final Path SHOWDOWN = Path.of("showdown");

    /** Unbundles the simulator into ./showdown unless it is there already. */
    public void attemptUnbundle() {
        if (!Files.exists(SHOWDOWN.resolve("sim"))) {
            copySimulator();
        }
    }

    /** Writes the simulator's files into ./showdown, over any that are there. */
    public static void copySimulator() {
        try (Stream<Path> files = Files.walk(SIMULATOR)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = SHOWDOWN.resolve(SIMULATOR.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
