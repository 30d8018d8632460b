// Stand-in for NeoForge's ModContainer: not NeoForge's code. The mod only receives it.
package net.neoforged.fml;

/**
 * This is concrete here, while NeoForge's ModContainer is abstract.
 */
public class ModContainer {
}
