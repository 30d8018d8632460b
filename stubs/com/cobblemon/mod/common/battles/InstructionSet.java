// Stand-in for Cobblemon's InstructionSet: not Cobblemon's code. The mod's parser only receives it.
package com.cobblemon.mod.common.battles;

public class InstructionSet {
}
