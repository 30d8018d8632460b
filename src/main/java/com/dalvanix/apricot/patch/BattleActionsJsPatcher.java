/*
 * Rewrites the simulator script sim/battle-actions.js under a given directory so that it carries a
 * marked JavaScript block adding a heal-and-rebalance effect to mega evolution, ultra burst and
 * Z-moves. The block is held as one string constant whose first and last lines are the start and
 * end marker comments. patch reads the file, asks ShowdownPatchUtils to strip any block between
 * those markers, inserts the current block into the stripped text, and writes only when the result
 * differs from what was read. All battle-side work is done by the injected script itself, which
 * wraps BattleActions.prototype methods when the simulator loads the file.
 */
package com.dalvanix.apricot.patch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 将 Mega Power 恢复与 Z 招式触发逻辑注入 sim/battle-actions.js。
 */
public final class BattleActionsJsPatcher implements ShowdownPatchModule {

    /**
     * Opening marker text. The same literal is the first line of BATTLE_ACTIONS_JS_PATCH, and
     * stripMarkedPatchBlocks passes this constant to ShowdownPatchUtils.stripBlock. A change here
     * must therefore be made in the patch string as well. Otherwise the block written by an
     * earlier run carries a marker that no longer matches what is searched for on the next run.
     */
    private static final String PATCH_START = "/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_START */";
    /**
     * Closing marker text. It must equal the last line of BATTLE_ACTIONS_JS_PATCH, minus its
     * trailing newline, for the same reason as PATCH_START. It is passed to stripBlock as the
     * second marker, after the start marker.
     */
    private static final String PATCH_END = "/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_END */";

    /**
     * Script evaluated when battle-actions.js loads. It exits if BattleActions is undefined, and
     * prototype flags stop a second evaluation from wrapping again. After a truthy runMegaEvo, and
     * inside a full rewrite of useMoveInner before a Z-move's move line, a living Pokémon below
     * full HP heals 5 points (10% of max HP each) when unboosted. Otherwise the larger of its
     * deepest drop and highest raise is cancelled by up to 5 stages, with ties decided by
     * battle.sample. Example: atk -2 goes to 0 and heals 3 points, while spe +6 goes to +1 and
     * heals 10. At full HP, one stat rises by 1 instead.
     */
    private static final String BATTLE_ACTIONS_JS_PATCH = "" +
            "/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_START */\n" +
            "(function () {\n" +
            "  if (typeof BattleActions === \"undefined\" || !BattleActions.prototype) {\n" +
            "    return;\n" +
            "  }\n" +
            "\n" +
            "  const MEGA_POWER_BUDGET = 5;\n" +
            "  const MEGA_POWER_BASE_HEAL_POINTS = 5;\n" +
            "  const MEGA_POWER_HEAL_PER_POINT = 0.10;\n" +
            "\n" +
            "  const MEGA_POWER_STATS = [\"atk\", \"def\", \"spa\", \"spd\", \"spe\", \"accuracy\", \"evasion\"];\n" +
            "  const MEGA_POWER_CORE_STATS = [\"atk\", \"def\", \"spa\", \"spd\", \"spe\"];\n" +
            "  const MEGA_POWER_PRIORITY_STATS = [\"accuracy\", \"evasion\"];\n" +
            "\n" +
            "  const MEGA_POWER_SIDE_NONE = \"none\";\n" +
            "  const MEGA_POWER_SIDE_NEGATIVE = \"negative\";\n" +
            "  const MEGA_POWER_SIDE_POSITIVE = \"positive\";\n" +
            "\n" +
            "  function megaPowerGetBoostValue(pokemon, stat) {\n" +
            "    if (!pokemon || !pokemon.boosts) return 0;\n" +
            "    return Number(pokemon.boosts[stat] || 0);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerGetCurrentNegativeMax(pokemon) {\n" +
            "    let maxAbs = 0;\n" +
            "\n" +
            "    for (const stat of MEGA_POWER_STATS) {\n" +
            "      const value = megaPowerGetBoostValue(pokemon, stat);\n" +
            "      if (value < 0) {\n" +
            "        const abs = Math.abs(value);\n" +
            "        if (abs > maxAbs) {\n" +
            "          maxAbs = abs;\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "\n" +
            "    return maxAbs;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerGetCurrentPositiveMax(pokemon) {\n" +
            "    let maxValue = 0;\n" +
            "\n" +
            "    for (const stat of MEGA_POWER_STATS) {\n" +
            "      const value = megaPowerGetBoostValue(pokemon, stat);\n" +
            "      if (value > maxValue) {\n" +
            "        maxValue = value;\n" +
            "      }\n" +
            "    }\n" +
            "\n" +
            "    return maxValue;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerHasNoBoostChanges(pokemon) {\n" +
            "    return megaPowerGetCurrentNegativeMax(pokemon) <= 0\n" +
            "      && megaPowerGetCurrentPositiveMax(pokemon) <= 0;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerPickStatByValue(ctx, pokemon, targetValue, wantNegative) {\n" +
            "    if (targetValue <= 0) return null;\n" +
            "\n" +
            "    const candidates = [];\n" +
            "\n" +
            "    for (const stat of MEGA_POWER_STATS) {\n" +
            "      const value = megaPowerGetBoostValue(pokemon, stat);\n" +
            "\n" +
            "      if (wantNegative) {\n" +
            "        if (value < 0 && Math.abs(value) === targetValue) {\n" +
            "          candidates.push(stat);\n" +
            "        }\n" +
            "      } else {\n" +
            "        if (value === targetValue) {\n" +
            "          candidates.push(stat);\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "\n" +
            "    if (!candidates.length) return null;\n" +
            "    if (candidates.length === 1) return candidates[0];\n" +
            "    return ctx.battle.sample(candidates);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerPickNegativeStat(ctx, pokemon) {\n" +
            "    return megaPowerPickStatByValue(\n" +
            "      ctx,\n" +
            "      pokemon,\n" +
            "      megaPowerGetCurrentNegativeMax(pokemon),\n" +
            "      true\n" +
            "    );\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerPickPositiveStat(ctx, pokemon) {\n" +
            "    return megaPowerPickStatByValue(\n" +
            "      ctx,\n" +
            "      pokemon,\n" +
            "      megaPowerGetCurrentPositiveMax(pokemon),\n" +
            "      false\n" +
            "    );\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerChooseSide(ctx, pokemon) {\n" +
            "    const negativeMax = megaPowerGetCurrentNegativeMax(pokemon);\n" +
            "    const positiveMax = megaPowerGetCurrentPositiveMax(pokemon);\n" +
            "\n" +
            "    if (negativeMax <= 0 && positiveMax <= 0) {\n" +
            "      return MEGA_POWER_SIDE_NONE;\n" +
            "    }\n" +
            "\n" +
            "    if (negativeMax > positiveMax) {\n" +
            "      return MEGA_POWER_SIDE_NEGATIVE;\n" +
            "    }\n" +
            "\n" +
            "    if (positiveMax > negativeMax) {\n" +
            "      return MEGA_POWER_SIDE_POSITIVE;\n" +
            "    }\n" +
            "\n" +
            "    const candidates = [];\n" +
            "    if (negativeMax > 0) candidates.push(MEGA_POWER_SIDE_NEGATIVE);\n" +
            "    if (positiveMax > 0) candidates.push(MEGA_POWER_SIDE_POSITIVE);\n" +
            "\n" +
            "    if (!candidates.length) {\n" +
            "      return MEGA_POWER_SIDE_NONE;\n" +
            "    }\n" +
            "\n" +
            "    if (candidates.length === 1) {\n" +
            "      return candidates[0];\n" +
            "    }\n" +
            "\n" +
            "    return ctx.battle.sample(candidates);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerGetNegativeHealPoints(spendPoints) {\n" +
            "    const safeSpend = Math.max(0, Math.min(MEGA_POWER_BUDGET, Number(spendPoints) || 0));\n" +
            "    return Math.max(0, MEGA_POWER_BASE_HEAL_POINTS - safeSpend);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerGetPositiveHealPoints(spendPoints) {\n" +
            "    const safeSpend = Math.max(0, Math.min(MEGA_POWER_BUDGET, Number(spendPoints) || 0));\n" +
            "    return Math.min(10, MEGA_POWER_BASE_HEAL_POINTS + safeSpend);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerGetNeutralHealPoints() {\n" +
            "    return MEGA_POWER_BASE_HEAL_POINTS;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerHealByPoints(ctx, pokemon, healPoints) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return 0;\n" +
            "    if (pokemon.hp <= 0) return 0;\n" +
            "    if (healPoints <= 0) return 0;\n" +
            "\n" +
            "    const healAmount = Math.max(\n" +
            "      1,\n" +
            "      Math.floor(pokemon.maxhp * MEGA_POWER_HEAL_PER_POINT * healPoints)\n" +
            "    );\n" +
            "\n" +
            "    let actualHealed = 0;\n" +
            "\n" +
            "    if (typeof pokemon.heal === \"function\") {\n" +
            "      actualHealed = Number(pokemon.heal(healAmount) || 0);\n" +
            "    } else {\n" +
            "      const oldHp = Number(pokemon.hp || 0);\n" +
            "      const newHp = Math.min(Number(pokemon.maxhp || 0), oldHp + healAmount);\n" +
            "      actualHealed = Math.max(0, newHp - oldHp);\n" +
            "      pokemon.hp = newHp;\n" +
            "    }\n" +
            "\n" +
            "    if (actualHealed > 0) {\n" +
            "      ctx.battle.add(\"-heal\", pokemon, pokemon.getHealth, \"[silent]\");\n" +
            "    }\n" +
            "\n" +
            "    return actualHealed;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerHealPercent(healPoints) {\n" +
            "    if (healPoints <= 0) return 0;\n" +
            "    return Math.round(healPoints * MEGA_POWER_HEAL_PER_POINT * 100);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerHealTier(healPercent) {\n" +
            "    if (healPercent >= 10 && healPercent <= 40) return \"small\";\n" +
            "    if (healPercent === 50) return \"partial\";\n" +
            "    if (healPercent > 50) return \"large\";\n" +
            "    return \"\";\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerAddRecoverMessage(ctx, pokemon, source, healPoints) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return;\n" +
            "\n" +
            "    const args = [\"-megapowerrecover\", pokemon];\n" +
            "\n" +
            "    if (source) {\n" +
            "      args.push(\"[source] \" + source);\n" +
            "    }\n" +
            "\n" +
            "    const healPercent = megaPowerHealPercent(healPoints);\n" +
            "    const healTier = megaPowerHealTier(healPercent);\n" +
            "    if (healTier) {\n" +
            "      args.push(\"[heal] \" + healTier);\n" +
            "    }\n" +
            "\n" +
            "    ctx.battle.add.apply(ctx.battle, args);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerAddBoostMessage(ctx, pokemon, source) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return;\n" +
            "\n" +
            "    const args = [\"-megapowerrecover\", pokemon];\n" +
            "\n" +
            "    if (source) {\n" +
            "      args.push(\"[source] \" + source);\n" +
            "    }\n" +
            "\n" +
            "    args.push(\"[effect] boost\");\n" +
            "    ctx.battle.add.apply(ctx.battle, args);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerPickStatFromList(ctx, pokemon, stats) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return null;\n" +
            "\n" +
            "    let bestValue = 0;\n" +
            "    const candidates = [];\n" +
            "\n" +
            "    for (const stat of stats) {\n" +
            "      const value = megaPowerGetBoostValue(pokemon, stat);\n" +
            "\n" +
            "      // 满血分支只看正向提升，并跳过已经 +6 的项\n" +
            "      if (value > 0 && value < 6) {\n" +
            "        if (value > bestValue) {\n" +
            "          bestValue = value;\n" +
            "          candidates.length = 0;\n" +
            "          candidates.push(stat);\n" +
            "        } else if (value === bestValue) {\n" +
            "          candidates.push(stat);\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "\n" +
            "    if (!candidates.length) return null;\n" +
            "    if (candidates.length === 1) return candidates[0];\n" +
            "    return ctx.battle.sample(candidates);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerPickHighestStoredCoreStat(ctx, pokemon) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon || !pokemon.storedStats) return null;\n" +
            "\n" +
            "    let bestValue = -Infinity;\n" +
            "    const candidates = [];\n" +
            "\n" +
            "    for (const stat of MEGA_POWER_CORE_STATS) {\n" +
            "      if (megaPowerGetBoostValue(pokemon, stat) >= 6) {\n" +
            "        continue;\n" +
            "      }\n" +
            "\n" +
            "      const value = Number(pokemon.storedStats[stat] || 0);\n" +
            "\n" +
            "      if (value > bestValue) {\n" +
            "        bestValue = value;\n" +
            "        candidates.length = 0;\n" +
            "        candidates.push(stat);\n" +
            "      } else if (value === bestValue) {\n" +
            "        candidates.push(stat);\n" +
            "      }\n" +
            "    }\n" +
            "\n" +
            "    if (!candidates.length) return null;\n" +
            "    if (candidates.length === 1) return candidates[0];\n" +
            "    return ctx.battle.sample(candidates);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplySingleBoost(ctx, pokemon, stat, source) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon || !stat) return false;\n" +
            "\n" +
            "    const boostTable = {};\n" +
            "    boostTable[stat] = 1;\n" +
            "\n" +
            "    const result = ctx.battle.boost(boostTable, pokemon, pokemon, null);\n" +
            "    if (result) {\n" +
            "      megaPowerAddBoostMessage(ctx, pokemon, source);\n" +
            "    }\n" +
            "\n" +
            "    return !!result;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplyFullHpBonus(ctx, pokemon, source) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return false;\n" +
            "    if (pokemon.hp <= 0) return false;\n" +
            "    if (pokemon.hp < pokemon.maxhp) return false;\n" +
            "\n" +
            "    let stat = null;\n" +
            "\n" +
            "    // 满血时只看命中 / 闪避的正向提升\n" +
            "    stat = megaPowerPickStatFromList(ctx, pokemon, MEGA_POWER_PRIORITY_STATS);\n" +
            "    if (stat) {\n" +
            "      return megaPowerApplySingleBoost(ctx, pokemon, stat, source);\n" +
            "    }\n" +
            "\n" +
            "    // 如果命中 / 闪避都没有正向提升，就提升本体五维最高项\n" +
            "    stat = megaPowerPickHighestStoredCoreStat(ctx, pokemon);\n" +
            "    if (stat) {\n" +
            "      return megaPowerApplySingleBoost(ctx, pokemon, stat, source);\n" +
            "    }\n" +
            "\n" +
            "    return false;\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplyNegativeRecovery(ctx, pokemon, source) {\n" +
            "    const maxNegative = megaPowerGetCurrentNegativeMax(pokemon);\n" +
            "    const stat = megaPowerPickNegativeStat(ctx, pokemon);\n" +
            "\n" +
            "    if (!stat || maxNegative <= 0) return;\n" +
            "\n" +
            "    const spend = Math.min(MEGA_POWER_BUDGET, maxNegative);\n" +
            "    const healPoints = megaPowerGetNegativeHealPoints(spend);\n" +
            "\n" +
            "    const boostTable = {};\n" +
            "    boostTable[stat] = spend;\n" +
            "\n" +
            "    ctx.battle.boost(boostTable, pokemon, pokemon, null);\n" +
            "    megaPowerHealByPoints(ctx, pokemon, healPoints);\n" +
            "    megaPowerAddRecoverMessage(ctx, pokemon, source, healPoints);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplyPositiveRecovery(ctx, pokemon, source) {\n" +
            "    const maxPositive = megaPowerGetCurrentPositiveMax(pokemon);\n" +
            "    const stat = megaPowerPickPositiveStat(ctx, pokemon);\n" +
            "\n" +
            "    if (!stat || maxPositive <= 0) return;\n" +
            "\n" +
            "    const spend = Math.min(MEGA_POWER_BUDGET, maxPositive);\n" +
            "    const healPoints = megaPowerGetPositiveHealPoints(spend);\n" +
            "\n" +
            "    const boostTable = {};\n" +
            "    boostTable[stat] = -spend;\n" +
            "\n" +
            "    ctx.battle.boost(boostTable, pokemon, pokemon, null);\n" +
            "    megaPowerHealByPoints(ctx, pokemon, healPoints);\n" +
            "    megaPowerAddRecoverMessage(ctx, pokemon, source, healPoints);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplyNoChangeRecovery(ctx, pokemon, source) {\n" +
            "    const healPoints = megaPowerGetNeutralHealPoints();\n" +
            "\n" +
            "    megaPowerHealByPoints(ctx, pokemon, healPoints);\n" +
            "    megaPowerAddRecoverMessage(ctx, pokemon, source, healPoints);\n" +
            "  }\n" +
            "\n" +
            "  function megaPowerApplyTransformRecovery(ctx, pokemon, source) {\n" +
            "    if (!ctx || !ctx.battle || !pokemon) return;\n" +
            "    if (pokemon.hp <= 0) return;\n" +
            "\n" +
            "    // 满血时：不回血，改成能力提升\n" +
            "    if (pokemon.hp >= pokemon.maxhp) {\n" +
            "      megaPowerApplyFullHpBonus(ctx, pokemon, source);\n" +
            "      return;\n" +
            "    }\n" +
            "\n" +
            "    if (megaPowerHasNoBoostChanges(pokemon)) {\n" +
            "      megaPowerApplyNoChangeRecovery(ctx, pokemon, source);\n" +
            "      return;\n" +
            "    }\n" +
            "\n" +
            "    switch (megaPowerChooseSide(ctx, pokemon)) {\n" +
            "      case MEGA_POWER_SIDE_NEGATIVE:\n" +
            "        megaPowerApplyNegativeRecovery(ctx, pokemon, source);\n" +
            "        break;\n" +
            "      case MEGA_POWER_SIDE_POSITIVE:\n" +
            "        megaPowerApplyPositiveRecovery(ctx, pokemon, source);\n" +
            "        break;\n" +
            "      default:\n" +
            "        megaPowerApplyNoChangeRecovery(ctx, pokemon, source);\n" +
            "        break;\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  if (!BattleActions.prototype.__megaPowerTransformRecoveryWrapped) {\n" +
            "    const __megaPowerOriginalRunMegaEvo = BattleActions.prototype.runMegaEvo;\n" +
            "\n" +
            "    if (typeof __megaPowerOriginalRunMegaEvo === \"function\") {\n" +
            "      BattleActions.prototype.runMegaEvo = function (pokemon) {\n" +
            "        const source = pokemon && pokemon.canUltraBurst ? \"ultra\" : \"mega\";\n" +
            "        const result = __megaPowerOriginalRunMegaEvo.call(this, pokemon);\n" +
            "\n" +
            "        if (result) {\n" +
            "          megaPowerApplyTransformRecovery(this, pokemon, source);\n" +
            "        }\n" +
            "\n" +
            "        return result;\n" +
            "      };\n" +
            "    }\n" +
            "\n" +
            "    BattleActions.prototype.__megaPowerTransformRecoveryWrapped = true;\n" +
            "  }\n" +
            "\n" +
            "  // 不再包 runZPower，避免日志顺序落后且避免重复触发\n" +
            "  if (!BattleActions.prototype.__megaPowerZMovePreMoveWrapped) {\n" +
            "    const __megaPowerOriginalUseMoveInner = BattleActions.prototype.useMoveInner;\n" +
            "\n" +
            "    if (typeof __megaPowerOriginalUseMoveInner === \"function\") {\n" +
            "      BattleActions.prototype.useMoveInner = function (moveOrMoveName, pokemon, target, sourceEffect, zMove, maxMove) {\n" +
            "        if (!sourceEffect && this.battle.effect.id) {\n" +
            "          sourceEffect = this.battle.effect;\n" +
            "        }\n" +
            "        if (sourceEffect && [\"instruct\", \"custapberry\"].includes(sourceEffect.id)) {\n" +
            "          sourceEffect = null;\n" +
            "        }\n" +
            "\n" +
            "        let move = this.dex.getActiveMove(moveOrMoveName);\n" +
            "        pokemon.lastMoveUsed = move;\n" +
            "\n" +
            "        if (move.id === \"weatherball\" && zMove) {\n" +
            "          this.battle.singleEvent(\n" +
            "            \"ModifyType\",\n" +
            "            move,\n" +
            "            null,\n" +
            "            pokemon,\n" +
            "            target,\n" +
            "            move,\n" +
            "            move\n" +
            "          );\n" +
            "          if (move.type !== \"Normal\") sourceEffect = move;\n" +
            "        }\n" +
            "\n" +
            "        if (\n" +
            "          zMove ||\n" +
            "          (move.category !== \"Status\" && sourceEffect && sourceEffect.isZ)\n" +
            "        ) {\n" +
            "          move = this.getActiveZMove(move, pokemon);\n" +
            "        }\n" +
            "\n" +
            "        if (maxMove && move.category !== \"Status\") {\n" +
            "          this.battle.singleEvent(\n" +
            "            \"ModifyType\",\n" +
            "            move,\n" +
            "            null,\n" +
            "            pokemon,\n" +
            "            target,\n" +
            "            move,\n" +
            "            move\n" +
            "          );\n" +
            "          this.battle.runEvent(\"ModifyType\", pokemon, target, move, move);\n" +
            "        }\n" +
            "\n" +
            "        if (\n" +
            "          maxMove ||\n" +
            "          (move.category !== \"Status\" && sourceEffect && sourceEffect.isMax)\n" +
            "        ) {\n" +
            "          move = this.getActiveMaxMove(move, pokemon);\n" +
            "        }\n" +
            "\n" +
            "        if (this.battle.activeMove) {\n" +
            "          move.priority = this.battle.activeMove.priority;\n" +
            "          if (!move.hasBounced) {\n" +
            "            move.pranksterBoosted = this.battle.activeMove.pranksterBoosted;\n" +
            "          }\n" +
            "        }\n" +
            "\n" +
            "        const baseTarget = move.target;\n" +
            "        let targetRelayVar = { target };\n" +
            "        targetRelayVar = this.battle.runEvent(\n" +
            "          \"ModifyTarget\",\n" +
            "          pokemon,\n" +
            "          target,\n" +
            "          move,\n" +
            "          targetRelayVar,\n" +
            "          true\n" +
            "        );\n" +
            "        if (targetRelayVar.target !== void 0) target = targetRelayVar.target;\n" +
            "        if (target === void 0) target = this.battle.getRandomTarget(pokemon, move);\n" +
            "        if (move.target === \"self\" || move.target === \"allies\") {\n" +
            "          target = pokemon;\n" +
            "        }\n" +
            "\n" +
            "        if (sourceEffect) {\n" +
            "          move.sourceEffect = sourceEffect.id;\n" +
            "          move.ignoreAbility = sourceEffect.ignoreAbility;\n" +
            "        }\n" +
            "\n" +
            "        let moveResult = false;\n" +
            "        this.battle.setActiveMove(move, pokemon, target);\n" +
            "\n" +
            "        this.battle.singleEvent(\n" +
            "          \"ModifyType\",\n" +
            "          move,\n" +
            "          null,\n" +
            "          pokemon,\n" +
            "          target,\n" +
            "          move,\n" +
            "          move\n" +
            "        );\n" +
            "        this.battle.singleEvent(\n" +
            "          \"ModifyMove\",\n" +
            "          move,\n" +
            "          null,\n" +
            "          pokemon,\n" +
            "          target,\n" +
            "          move,\n" +
            "          move\n" +
            "        );\n" +
            "\n" +
            "        if (baseTarget !== move.target) {\n" +
            "          target = this.battle.getRandomTarget(pokemon, move);\n" +
            "        }\n" +
            "\n" +
            "        move = this.battle.runEvent(\"ModifyType\", pokemon, target, move, move);\n" +
            "        move = this.battle.runEvent(\"ModifyMove\", pokemon, target, move, move);\n" +
            "\n" +
            "        if (baseTarget !== move.target) {\n" +
            "          target = this.battle.getRandomTarget(pokemon, move);\n" +
            "        }\n" +
            "\n" +
            "        if (!move || pokemon.fainted) {\n" +
            "          return false;\n" +
            "        }\n" +
            "\n" +
            "        let attrs = \"\";\n" +
            "        let movename = move.name;\n" +
            "        if (move.id === \"hiddenpower\") movename = \"Hidden Power\";\n" +
            "        if (sourceEffect) attrs += `|[from]${sourceEffect.fullname}`;\n" +
            "        if (zMove && move.isZ === true) {\n" +
            "          attrs = \"|[anim]\" + movename + attrs;\n" +
            "          movename = \"Z-\" + movename;\n" +
            "        }\n" +
            "\n" +
            "        // 关键改动：Z 的 Mega Power 先触发，再显示使用招式\n" +
            "        if (zMove) {\n" +
            "          megaPowerApplyTransformRecovery(this, pokemon, \"zpower\");\n" +
            "        }\n" +
            "\n" +
            "        this.battle.addMove(\"move\", pokemon, movename, target + attrs);\n" +
            "\n" +
            "        if (zMove) {\n" +
            "          this.runZPower(move, pokemon);\n" +
            "        }\n" +
            "\n" +
            "        if (!target) {\n" +
            "          this.battle.attrLastMove(\"[notarget]\");\n" +
            "          this.battle.add(this.battle.gen >= 5 ? \"-fail\" : \"-notarget\", pokemon);\n" +
            "          return false;\n" +
            "        }\n" +
            "\n" +
            "        const { targets, pressureTargets } = pokemon.getMoveTargets(move, target);\n" +
            "        if (targets.length) {\n" +
            "          target = targets[targets.length - 1];\n" +
            "        }\n" +
            "\n" +
            "        const callerMoveForPressure =\n" +
            "          sourceEffect && sourceEffect.pp ? sourceEffect : null;\n" +
            "\n" +
            "        if (\n" +
            "          !sourceEffect ||\n" +
            "          callerMoveForPressure ||\n" +
            "          sourceEffect.id === \"pursuit\"\n" +
            "        ) {\n" +
            "          let extraPP = 0;\n" +
            "          for (const source of pressureTargets) {\n" +
            "            const ppDrop = this.battle.runEvent(\"DeductPP\", source, pokemon, move);\n" +
            "            if (ppDrop !== true) {\n" +
            "              extraPP += ppDrop || 0;\n" +
            "            }\n" +
            "          }\n" +
            "          if (extraPP > 0) {\n" +
            "            pokemon.deductPP(callerMoveForPressure || moveOrMoveName, extraPP);\n" +
            "          }\n" +
            "        }\n" +
            "\n" +
            "        if (\n" +
            "          !this.battle.singleEvent(\"TryMove\", move, null, pokemon, target, move) ||\n" +
            "          !this.battle.runEvent(\"TryMove\", pokemon, target, move)\n" +
            "        ) {\n" +
            "          move.mindBlownRecoil = false;\n" +
            "          return false;\n" +
            "        }\n" +
            "\n" +
            "        this.battle.singleEvent(\n" +
            "          \"UseMoveMessage\",\n" +
            "          move,\n" +
            "          null,\n" +
            "          pokemon,\n" +
            "          target,\n" +
            "          move\n" +
            "        );\n" +
            "\n" +
            "        if (move.ignoreImmunity === void 0) {\n" +
            "          move.ignoreImmunity = move.category === \"Status\";\n" +
            "        }\n" +
            "\n" +
            "        if (this.battle.gen !== 4 && move.selfdestruct === \"always\") {\n" +
            "          this.battle.faint(pokemon, pokemon, move);\n" +
            "        }\n" +
            "\n" +
            "        let damage = false;\n" +
            "        if (\n" +
            "          move.target === \"all\" ||\n" +
            "          move.target === \"foeSide\" ||\n" +
            "          move.target === \"allySide\" ||\n" +
            "          move.target === \"allyTeam\"\n" +
            "        ) {\n" +
            "          damage = this.tryMoveHit(targets, pokemon, move);\n" +
            "          if (damage === this.battle.NOT_FAIL) pokemon.moveThisTurnResult = null;\n" +
            "          if (damage || damage === 0 || damage === void 0) moveResult = true;\n" +
            "        } else {\n" +
            "          if (!targets.length) {\n" +
            "            this.battle.attrLastMove(\"[notarget]\");\n" +
            "            this.battle.add(this.battle.gen >= 5 ? \"-fail\" : \"-notarget\", pokemon);\n" +
            "            return false;\n" +
            "          }\n" +
            "          if (this.battle.gen === 4 && move.selfdestruct === \"always\") {\n" +
            "            this.battle.faint(pokemon, pokemon, move);\n" +
            "          }\n" +
            "          moveResult = this.trySpreadMoveHit(targets, pokemon, move);\n" +
            "        }\n" +
            "\n" +
            "        if (move.selfBoost && moveResult) {\n" +
            "          this.moveHit(pokemon, pokemon, move, move.selfBoost, false, true);\n" +
            "        }\n" +
            "\n" +
            "        if (!pokemon.hp) {\n" +
            "          this.battle.faint(pokemon, pokemon, move);\n" +
            "        }\n" +
            "\n" +
            "        if (!moveResult) {\n" +
            "          this.battle.singleEvent(\"MoveFail\", move, null, target, pokemon, move);\n" +
            "          return false;\n" +
            "        }\n" +
            "\n" +
            "        if (\n" +
            "          !move.negateSecondary &&\n" +
            "          !(move.hasSheerForce && pokemon.hasAbility(\"sheerforce\")) &&\n" +
            "          !move.flags[\"futuremove\"]\n" +
            "        ) {\n" +
            "          const originalHp = pokemon.hp;\n" +
            "          this.battle.singleEvent(\n" +
            "            \"AfterMoveSecondarySelf\",\n" +
            "            move,\n" +
            "            null,\n" +
            "            pokemon,\n" +
            "            target,\n" +
            "            move\n" +
            "          );\n" +
            "          this.battle.runEvent(\"AfterMoveSecondarySelf\", pokemon, target, move);\n" +
            "\n" +
            "          if (pokemon && pokemon !== target && move.category !== \"Status\") {\n" +
            "            if (pokemon.hp <= pokemon.maxhp / 2 && originalHp > pokemon.maxhp / 2) {\n" +
            "              this.battle.runEvent(\"EmergencyExit\", pokemon, pokemon);\n" +
            "            }\n" +
            "          }\n" +
            "        }\n" +
            "\n" +
            "        return true;\n" +
            "      };\n" +
            "    }\n" +
            "\n" +
            "    BattleActions.prototype.__megaPowerZMovePreMoveWrapped = true;\n" +
            "  }\n" +
            "})();\n" +
            "/* MEGA_POWER_TRANSFORM_RECOVERY_PATCH_END */\n";

    /**
     * Entry point required by ShowdownPatchModule. showdownDir is the directory under which the
     * script is expected at sim/battle-actions.js. A missing script is treated as nothing to do
     * rather than as an error. IOException reaches the caller from the ShowdownPatchUtils read,
     * backup and write calls, and a failure in any of them stops the method before later steps
     * run.
     */
    @Override
    public void patch(Path showdownDir) throws IOException {
        // The two resolve calls build showdownDir/sim/battle-actions.js with the platform's
        // separator. If showdownDir is relative, the result stays relative and is looked up
        // against the process working directory.
        Path battleActionsJs = showdownDir.resolve("sim").resolve("battle-actions.js");
        // Files.exists returns false both when the file is absent and when its existence cannot be
        // determined, for example when a parent directory cannot be read. Either case takes the
        // early return.
        if (!Files.exists(battleActionsJs)) {
            // Leaves the directory untouched: no read, no backup and no write happen for a tree
            // without this script.
            return;
        }

        // The unmodified text is kept in its own variable because the comparison further down must
        // be made against exactly what was on disk, not against the stripped copy.
        String original = ShowdownPatchUtils.read(battleActionsJs);
        // Removes the region bracketed by PATCH_START and PATCH_END before inserting. The injected
        // block carries those same marker lines, so a file patched by an earlier run has that
        // earlier block targeted here. The new block is then added to text that does not already
        // hold it.
        String cleaned = stripMarkedPatchBlocks(original);
        // The result is built from cleaned, never from original, so whatever the stripping step
        // removed stays out of the text that may be written. Example: a file holding an older
        // version of the block loses that version in cleaned and gains the current
        // BATTLE_ACTIONS_JS_PATCH through insertBeforeSourceMap.
        String patched = ShowdownPatchUtils.insertBeforeSourceMap(cleaned, BATTLE_ACTIONS_JS_PATCH);
        // String equality, not identity, decides whether anything is written. When the file
        // already holds this exact block at the spot insertion picks, strip-then-insert rebuilds
        // the original text. The method then returns without a backup or a write, leaving the
        // file's timestamp alone. Any edit to BATTLE_ACTIONS_JS_PATCH makes the strings differ and
        // forces a rewrite.
        if (patched.equals(original)) {
            // Nothing changed, so there is nothing to back up or write.
            return;
        }

        // The backup call must come before the write, because once write runs the pre-patch text
        // is no longer on disk. The file backed up here may itself already contain an earlier
        // injected block, since original is what is read, not a pristine copy.
        ShowdownPatchUtils.backupOnce(battleActionsJs);
        // Replaces the file with the patched text. A later run on this file reads this content,
        // strips and reinserts, and returns at the equality check if that reproduces the same
        // string.
        ShowdownPatchUtils.write(battleActionsJs, patched);
    }

    /**
     * Helper used only by patch. It fixes which marker pair is searched for, so the strip step and
     * the string constant stay tied to the same two constants.
     */
    private static String stripMarkedPatchBlocks(String content) {
        // Markers are passed start first, then end, matching their order inside
        // BATTLE_ACTIONS_JS_PATCH. What happens when only one marker is present, or when several
        // marked blocks exist, is decided by ShowdownPatchUtils.stripBlock, not here.
        return ShowdownPatchUtils.stripBlock(content, PATCH_START, PATCH_END);
    }
}
