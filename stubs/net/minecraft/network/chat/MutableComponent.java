// Stand-in for Minecraft's chat text component: not Minecraft's code. A literal or translatable
// text with an optional colour; translations come from each loaded mod's assets/<mod id>/lang/en_us.json.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private Integer color;

    private MutableComponent(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, true);
    }

    public static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    /** Sets the colour as 0xRRGGBB. */
    public MutableComponent withColor(int rgb) {
        color = rgb;
        return this;
    }

    public Integer getColor() {
        return color;
    }

    /** The text as a player reads it: translated, with its arguments filled in. */
    public String getString() {
        if (!translatable) return text;
        Object[] filled = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            filled[i] = args[i] instanceof MutableComponent component ? component.getString() : args[i];
        }
        // String.format accepts any Java format specifier here, whereas Minecraft's translatable
        // text fills only %s and %n$s placeholders.
        return String.format(language().getOrDefault(text, text), filled);
    }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        ClassLoader loader = MutableComponent.class.getClassLoader();
        try {
            for (URL mods : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher modId = MOD_ID.matcher(read(mods));
                while (modId.find()) {
                    URL lang = loader.getResource("assets/" + modId.group(1) + "/lang/en_us.json");
                    if (lang != null) {
                        language.putAll(new Gson().<Map<String, String>>fromJson(read(lang),
                            new TypeToken<Map<String, String>>() {}.getType()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return language;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
