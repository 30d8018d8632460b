/*
 * Wires the mod into NeoForge and Cobblemon's battle protocol when the mod class is constructed.
 * The constructor hooks an empty common-setup listener on the mod bus, registers this instance on
 * the game bus so its annotated server-start handler runs, and registers a Showdown parser that
 * turns "-megapowerrecover" update lines into MegaPowerRecoverInstruction objects.
 */
package com.dalvanix.apricot;

import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.mojang.logging.LogUtils;
import com.dalvanix.apricot.battle.instruction.MegaPowerRecoverInstruction;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

@Mod(MegaPower.MODID)
public class MegaPower {
    public static final String MODID = "megapower";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaPower(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        // Registering the instance is what lets the @SubscribeEvent method below receive
        // ServerStartingEvent.
        NeoForge.EVENT_BUS.register(this);
        registerMegaPowerInstructionParsers();
    }

    private void commonSetup(FMLCommonSetupEvent event) {

    }

    private void registerMegaPowerInstructionParsers() {
        ShowdownInterpreter.registerUpdateInstructionParser("-megapowerrecover",
            (battle, instructionSet, message, messages) -> new MegaPowerRecoverInstruction(message));
    }
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Welcome to MegaPower");
    }
}
