// Stand-in for Cobblemon's ShowdownInterpreter: not Cobblemon's code. Hands each simulator line to
// the parser registered for its id and runs the instruction that the parser builds.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.dispatch.InterpreterInstruction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ShowdownInterpreter {
    public static final Map<String, UpdateInstructionParser> updateInstructionParsers = new HashMap<>();

    public interface UpdateInstructionParser {
        InterpreterInstruction parse(PokemonBattle battle, InstructionSet instructionSet, BattleMessage message,
                                     Iterator<BattleMessage> messages);
    }

    private ShowdownInterpreter() {}

    public static void registerUpdateInstructionParser(String id, UpdateInstructionParser parser) {
        updateInstructionParsers.put(id, parser);
    }

    /** Interprets one line that the simulator wrote; lines that are not messages are passed over. */
    public static void interpret(PokemonBattle battle, String line) {
        if (!line.startsWith("|")) return;
        BattleMessage message = new BattleMessage(line);
        if (message.getId().equals("switch")) {
            battle.knowPokemon(message.argumentAt(0));
        }
        UpdateInstructionParser parser = updateInstructionParsers.get(message.getId());
        if (parser != null) {
            parser.parse(battle, new InstructionSet(), message, Collections.emptyIterator()).invoke(battle);
        }
    }
}
