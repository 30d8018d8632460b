// Stand-in for Cobblemon's BattlePokemon: not Cobblemon's code; a name and an id.
package com.cobblemon.mod.common.battles.pokemon;

import java.util.UUID;

import net.minecraft.network.chat.MutableComponent;

public class BattlePokemon {
    private final MutableComponent name;
    private final UUID uuid = UUID.randomUUID();

    public BattlePokemon(MutableComponent name) {
        this.name = name;
    }

    public MutableComponent getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }
}
