// Stand-in for Cobblemon's text colour helpers: not Cobblemon's code.
package com.cobblemon.mod.common.api.text

import net.minecraft.network.chat.MutableComponent

fun MutableComponent.green(): MutableComponent = withColor(0x55FF55)
