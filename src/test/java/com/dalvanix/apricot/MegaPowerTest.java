/*
 * Checks that building MegaPower on a fresh mod bus and posting common setup registers a parser
 * for the -megapowerrecover simulator line, and that posting ServerStartingEvent on NeoForge's
 * game bus writes a greeting to standard error; the order construct, setup, then server start is
 * the one HostLauncher uses.
 */
package com.dalvanix.apricot;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.InstructionSet;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.dalvanix.apricot.battle.instruction.MegaPowerRecoverInstruction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.Test;

class MegaPowerTest {
    @Test
    void loadingRegistersTheParserAndServerStartGreets() {
        IEventBus modBus = BusBuilder.builder().build();
        new MegaPower(modBus, new ModContainer());
        modBus.post(new FMLCommonSetupEvent());

        // The parser is found under the message id without its leading pipe, and parsing this line
        // must yield a MegaPowerRecoverInstruction.
        BattleMessage message = new BattleMessage("|-megapowerrecover|p1a: Charizard|[source] mega");
        assertInstanceOf(MegaPowerRecoverInstruction.class, ShowdownInterpreter.updateInstructionParsers
            .get("-megapowerrecover").parse(new PokemonBattle(), new InstructionSet(), message, Collections.emptyIterator()));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer so the greeting can be read back, and the finally
        // block restores it even if posting throws, so later output is not lost.
        System.setErr(new PrintStream(log, true));
        try {
            NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        } finally {
            System.setErr(err);
        }
        // The captured text is the failure message, so a miss shows what was written instead.
        assertTrue(log.toString().contains("Welcome to MegaPower"), log.toString());
    }
}
