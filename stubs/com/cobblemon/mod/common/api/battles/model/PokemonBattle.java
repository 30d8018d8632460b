// Stand-in for Cobblemon's PokemonBattle: not Cobblemon's code. Chat lines go to standard output,
// coloured with ANSI codes where the text has a colour.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.MutableComponent;

public class PokemonBattle {
    private final Map<UUID, BattleMessage> minorBattleActions = new HashMap<>();
    private final Map<String, BattlePokemon> pokemon = new HashMap<>();

    public Map<UUID, BattleMessage> getMinorBattleActions() {
        return minorBattleActions;
    }

    /** Runs the dispatch; dispatches run one after another, in the order they are given. */
    public void dispatchWaiting(Runnable dispatcher) {
        // This runs at once in this stub. Cobblemon queues the dispatch behind earlier ones and
        // then waits a delay.
        dispatcher.run();
    }

    public void broadcastChatMessage(MutableComponent message) {
        String text = message.getString();
        Integer rgb = message.getColor();
        System.out.println(rgb == null ? text : String.format("\u001B[38;2;%d;%d;%dm%s\u001B[0m",
            rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, text));
    }

    /** Makes the Pokémon with this ident ("p1a: Charizard") known to the battle, once. */
    public void knowPokemon(String ident) {
        pokemon.computeIfAbsent(ident, key -> new BattlePokemon(MutableComponent.literal(key.substring(key.indexOf(": ") + 2))));
    }

    public BattlePokemon getPokemon(String ident) {
        return pokemon.get(ident);
    }
}
