// Stand-in for Cobblemon's battleLang: not Cobblemon's code.
package com.cobblemon.mod.common.util

import net.minecraft.network.chat.MutableComponent

/** A translatable text under cobblemon.battle. */
fun battleLang(key: String, vararg objects: Any): MutableComponent =
    MutableComponent.translatable("cobblemon.battle.$key", *objects)
