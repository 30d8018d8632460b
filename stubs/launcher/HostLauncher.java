// Stand-in for the host programs: does what NeoForge, Mixin and Cobblemon do to start this mod,
// then plays a battle whose simulator commands come from standard input. Not their code.
package launcher;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler;
import com.dalvanix.apricot.MegaPower;
import com.dalvanix.apricot.mixin.GraalShowdownUnbundlerMixin;
import com.dalvanix.apricot.mixin.compat.LoadShowdownMixin;
import com.github.yajatkaul.mega_showdown.utils.LoadShowdown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class HostLauncher {
    /** Reads the simulator folder's sim with a BattleStream, as Cobblemon's JavaScript runner does. */
    private static final String SIMULATOR_RUNNER = String.join("\n",
        "const {BattleStream} = require(process.argv[1] + '/sim');",
        "const stream = new BattleStream();",
        "(async () => { for await (const chunk of stream) console.log(chunk); })();",
        "require('readline').createInterface({input: process.stdin})",
        "    .on('line', line => stream.write(line)).on('close', () => stream.writeEnd());");

    private HostLauncher() {}

    public static void main(String[] args) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        new MegaPower(modBus, container);
        modBus.post(new FMLCommonSetupEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());

        new GraalShowdownUnbundler().attemptUnbundle();
        runInjectedHandler(GraalShowdownUnbundlerMixin.class, "attemptUnbundle");
        new LoadShowdown().load();
        runInjectedHandler(LoadShowdownMixin.class, "load");

        List<String> commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        PokemonBattle battle = new PokemonBattle();
        for (String line : runSimulator(Path.of("showdown"), commands)) {
            ShowdownInterpreter.interpret(battle, line);
        }
    }

    /** Calls the mixin's handlers injected into the target method, as Mixin does when it returns. */
    public static void runInjectedHandler(Class<?> mixin, String target) throws ReflectiveOperationException {
        // Unlike Mixin, which weaves each handler into the target method at its @At point and runs
        // it on the target object, this calls every matching handler reflectively on a new mixin
        // instance, ignoring the injection point, and only when a caller invokes it.
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject != null && Arrays.asList(inject.method()).contains(target)) {
                handler.setAccessible(true);
                handler.invoke(mixin.getDeclaredConstructor().newInstance(), new CallbackInfo(target, false));
            }
        }
    }

    /** Runs the simulator in the folder with node, writes the commands to it and returns every line it writes. */
    public static List<String> runSimulator(Path showdownDir, List<String> commands) throws IOException, InterruptedException {
        // Needs a node executable on the PATH; the simulator runs as a separate process, not
        // inside the JVM as Cobblemon's Graal runner does.
        Process node = new ProcessBuilder("node", "-e", SIMULATOR_RUNNER, showdownDir.toAbsolutePath().toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (Writer input = new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String command : commands) {
                input.write(command + "\n");
            }
        }
        List<String> lines = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)).lines().toList();
        if (node.waitFor() != 0) {
            throw new IOException("The simulator exited with " + node.exitValue());
        }
        return lines;
    }
}
