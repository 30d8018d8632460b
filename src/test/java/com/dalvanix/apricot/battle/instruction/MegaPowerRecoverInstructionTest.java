/*
 * Drives MegaPowerRecoverInstruction through the interpreter stub and directly, reading the chat
 * it broadcasts from standard output, where the battle stub prints each chat line wrapped in ANSI
 * colour codes. A switch line first makes p1a: Charizard known to the battle, since an ident that
 * never switched in gives no chat and no record. The tests check the wording chosen from [source],
 * [heal] and [effect], that the message is still stored as Charizard's minor action when no chat
 * line is written, and that an unknown Pokémon yields neither.
 */
package com.dalvanix.apricot.battle.instruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.dalvanix.apricot.MegaPower;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.UUID;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MegaPowerRecoverInstructionTest {
    /**
     * ANSI 24-bit foreground for 0x55FF55, the colour green() sets: the stub splits it into red
     * 85, green 255, blue 85.
     */
    private static final String GREEN = "\u001B[38;2;85;255;85m";
    private static final String RESET = "\u001B[0m";

    /**
     * JUnit makes a new test instance per test, so each test gets its own battle and minor actions
     * do not carry over.
     */
    private final PokemonBattle battle = new PokemonBattle();

    @BeforeEach
    void charizardIsInBattle() {
        ShowdownInterpreter.interpret(battle, "|switch|p1a: Charizard|Charizard, M|297/297");
    }

    @Test
    void battleLineBecomesGreenChatLineAndMinorAction() {
        // Loading registers the parser that the interpreter hands the line to.
        new MegaPower(BusBuilder.builder().build(), new ModContainer());
        String chat = chat(() -> ShowdownInterpreter.interpret(battle,
            "|-megapowerrecover|p1a: Charizard|[source] mega|[effect] boost"));

        // println ends the line with the platform separator after the reset code.
        assertEquals(GREEN + "Mega Evolution surged! Charizard grew stronger!" + RESET + System.lineSeparator(), chat);
        BattleMessage recorded = battle.getMinorBattleActions().get(charizard());
        assertEquals("mega", recorded.optionalArgument("source"));
    }

    @Test
    void chatLineNamesTheSourceAndPrefersHealOverBoost() {
        // The cases show several spellings per source (ultra and UltraBurst, zpower and z),
        // generic wording for an unrecognised source such as dynamax, and a [heal] value winning
        // over [effect] boost when both are given.
        Map<String, String> expected = Map.of(
            "[source] ultra|[effect] boost", "Ultra Burst surged! Charizard grew stronger!",
            "[source] UltraBurst|[heal] small", "Ultra Burst surged! Charizard recovered a little HP!",
            "[source] mega|[heal] medium", "Mega Evolution surged! Charizard recovered some of its HP!",
            "[source] zpower|[heal] partial", "Z-Power surged! Charizard recovered some of its HP!",
            "[source] z|[heal] large|[effect] boost", "Z-Power surged! Charizard recovered a lot of HP!",
            "[source] dynamax|[effect] boost", "A mysterious power surged! Charizard grew stronger!");
        // The arguments string is the failure message, so a mismatch names its case.
        expected.forEach((arguments, text) -> assertEquals(GREEN + text + RESET + System.lineSeparator(),
            chat(() -> recover("|-megapowerrecover|p1a: Charizard|" + arguments)), arguments));
    }

    @Test
    void noChatLineWithoutHealOrBoostButMinorActionStillRecorded() {
        // A heal of none and an effect other than boost give no chat line.
        assertEquals("", chat(() -> recover("|-megapowerrecover|p1a: Charizard|[source] mega|[heal] none|[effect] spin")));
        assertTrue(battle.getMinorBattleActions().containsKey(charizard()));
    }

    @Test
    void unknownPokemonGivesNothing() {
        assertEquals("", chat(() -> recover("|-megapowerrecover|p2a: Snorlax|[source] mega|[effect] boost")));
        assertTrue(battle.getMinorBattleActions().isEmpty());
    }

    /**
     * Builds and invokes the instruction directly, bypassing the parser registry, so these calls
     * do not need MegaPower loaded.
     */
    private void recover(String line) {
        new MegaPowerRecoverInstruction(new BattleMessage(line)).invoke(battle);
    }

    private UUID charizard() {
        return battle.getPokemon("p1a: Charizard").getUuid();
    }

    /**
     * Output is redirected only while the action runs and restored in finally, so a throwing
     * action does not leave System.out pointing at the buffer.
     */
    private static String chat(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return chat.toString();
    }
}
