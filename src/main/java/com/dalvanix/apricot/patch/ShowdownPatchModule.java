/*
 * One patch step applied to a Showdown directory, which may throw IOException.
 */
package com.dalvanix.apricot.patch;

import java.io.IOException;
import java.nio.file.Path;

public interface ShowdownPatchModule {
    void patch(Path showdownDir) throws IOException;
}
