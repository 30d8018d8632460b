// Stand-in for Cobblemon's InterpreterInstruction: not Cobblemon's code.
package com.cobblemon.mod.common.battles.dispatch;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public interface InterpreterInstruction {
    void invoke(PokemonBattle battle);
}
