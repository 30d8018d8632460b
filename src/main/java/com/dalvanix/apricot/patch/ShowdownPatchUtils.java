/*
 * Shared text and file helpers for the patch modules: UTF-8 reads and writes, single replacements,
 * block insertion before a source-map comment, one-time backups and removal of marker-delimited
 * blocks.
 */
package com.dalvanix.apricot.patch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ShowdownPatchUtils {
    private ShowdownPatchUtils() {}

    /**
     * Replaces only the first occurrence, and a missing target returns content unchanged; for
     * example, replaceOnce("a-b-b", "b", "c") gives "a-c-b".
     */
    public static String replaceOnce(String content, String target, String replacement) {
        int index = content.indexOf(target);
        if (index < 0) return content;
        return content.substring(0, index) + replacement + content.substring(index + target.length());
    }

    /**
     * The last source-map comment stays at the end of the file. The stripped patch is placed after
     * a blank line, and when no such comment exists it is appended after the trimmed content.
     */
    public static String insertBeforeSourceMap(String content, String patchBlock) {
        String anchor = "\n//# sourceMappingURL=";
        int index = content.lastIndexOf(anchor);
        String normalizedPatch = "\n\n" + patchBlock.strip() + "\n";

        if (index < 0) {
            return content.stripTrailing() + normalizedPatch;
        }

        return content.substring(0, index).stripTrailing() + normalizedPatch + content.substring(index);
    }

    /**
     * The backup sits beside the file with ".bossbak" appended. Once it exists it is never
     * overwritten, so it keeps the content from the first call.
     */
    public static void backupOnce(Path file) throws IOException {
        Path backup = file.resolveSibling(file.getFileName().toString() + ".bossbak");
        if (Files.exists(backup)) return;
        Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
    }

    public static String read(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    public static void write(Path path, String content) throws IOException {
        Files.writeString(path, content, StandardCharsets.UTF_8);
    }

    /**
     * Removes every start-to-end marker block plus adjacent line breaks, keeping one line break
     * after it when text precedes it; an unclosed start marker stops removal there.
     */
    public static String stripBlock(String content, String startMarker, String endMarker) {
        String result = content;

        while (true) {
            int start = result.indexOf(startMarker);
            if (start < 0) return result;

            int end = result.indexOf(endMarker, start);
            if (end < 0) return result;
            end += endMarker.length();

            // ★ 吃掉前面连续的换行符
            int removeStart = start;
            while (removeStart > 0 && (result.charAt(removeStart - 1) == '\n' || result.charAt(removeStart - 1) == '\r')) {
                removeStart--;
            }

            // ★ 吃掉后面连续的换行符
            int removeEnd = end;
            while (removeEnd < result.length() && (result.charAt(removeEnd) == '\n' || result.charAt(removeEnd) == '\r')) {
                removeEnd++;
            }
            // Keeps one trailing line break only when text precedes the block; for example,
            // "a\n\nX\n\nb" with block X gives "a\nb".
            if (removeStart > 0 && removeEnd > end) removeEnd--;

            result = result.substring(0, removeStart) + result.substring(removeEnd);
        }
    }
}
