/*
 * Turns a battle message about Mega, Ultra or Z-Power recovery into a green chat line. The invoke
 * method queues its work through dispatchWaiting. It reads the source, heal and effect arguments,
 * maps each one to localized text, and sends at most one combined message. It then stores the
 * message as the Pokémon's minor battle action.
 */
package com.dalvanix.apricot.battle.instruction

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.text.green
import com.cobblemon.mod.common.battles.dispatch.InterpreterInstruction
import com.cobblemon.mod.common.util.battleLang

/**
 * Represents recovery or flavour text tied to Z-Power, Mega or Ultra recovery boosts.
 */
class MegaPowerRecoverInstruction(
    private val message: BattleMessage
) : InterpreterInstruction {

    override fun invoke(battle: PokemonBattle) {
        battle.dispatchWaiting {
            // If the first argument resolves to no battle Pokémon, the block exits early, so no
            // chat line is sent and no minor action is recorded.
            val pokemon = message.battlePokemon(0, battle) ?: return@dispatchWaiting
            val name = pokemon.name

            // Always normalize to lowercase strings before mapping
            val source = message.optionalArgument("source")?.lowercase() ?: ""
            // A missing argument becomes an empty string and falls to each when's else branch. The
            // source then reads as unknown, and the heal or effect text is null.
            val heal = message.optionalArgument("heal")?.lowercase() ?: ""
            val effect = message.optionalArgument("effect")?.lowercase() ?: ""

            // --- Determine source name for readability ---
            val sourceName = when (source) {
                "ultra", "ultraburst" -> battleLang("megapower.source.ultra")
                "mega" -> battleLang("megapower.source.mega")
                "zpower", "z" -> battleLang("megapower.source.zpower")
                else -> battleLang("megapower.source.unknown")
            }

            // --- Determine healing intensity text ---
            val healingText = when (heal) {
                "small" -> battleLang("megapower.heal.small", name)
                "medium", "partial" -> battleLang("megapower.heal.partial", name)
                "large" -> battleLang("megapower.heal.large", name)
                else -> null
            }

            // --- Determine effect flavour ---
            val effectText = when (effect) {
                "boost" -> battleLang("megapower.boost.generic", name)
                else -> null
            }

            // --- Final message generation ---
            val msg = when {
                // Heal takes precedence, so heal=medium with effect=boost sends only the
                // partial-heal line. Effect text is used only when heal matches none of small,
                // medium, partial or large.
                healingText != null -> battleLang("megapower.heal_only", sourceName, healingText)
                effectText != null -> battleLang("megapower.effect_only", sourceName, effectText)
                else -> null
            }

            // --- Only broadcast if we have a message ---
            msg?.let { battle.broadcastChatMessage(it.green()) }

            // --- Add minor battle actions ---
            battle.minorBattleActions[pokemon.uuid] = message
        }
    }
}
