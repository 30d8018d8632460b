// Stand-in for Cobblemon's BattleMessage: not Cobblemon's code. Parses a simulator line
// |id|arg|arg|[key] value|...
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BattleMessage {
    private static final Pattern OPTIONAL = Pattern.compile("\\[(\\w+)] ?(.*)");

    private final String id;
    private final List<String> arguments = new ArrayList<>();
    private final Map<String, String> optionalArguments = new HashMap<>();

    public BattleMessage(String line) {
        String[] parts = line.split("\\|", -1);
        id = parts.length > 1 ? parts[1] : "";
        for (int i = 2; i < parts.length; i++) {
            Matcher optional = OPTIONAL.matcher(parts[i]);
            if (optional.matches()) {
                optionalArguments.put(optional.group(1), optional.group(2));
            } else {
                arguments.add(parts[i]);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String argumentAt(int index) {
        return index < arguments.size() ? arguments.get(index) : null;
    }

    /** The battle's Pokémon named by the argument at index, such as "p1a: Charizard", or null. */
    public BattlePokemon battlePokemon(int index, PokemonBattle battle) {
        return battle.getPokemon(argumentAt(index));
    }

    /** The value after "[key] ", or null. */
    public String optionalArgument(String key) {
        return optionalArguments.get(key);
    }
}
