// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Predicate;

/**
 * The server's command set. Creating it fires {@link CommandRegistrationCallback} once, so mods
 * add their commands to its dispatcher; {@link #performCommand} runs a typed line.
 */
public class Commands {

    /** Permission level of operators allowed to use cheat commands. */
    public static final int LEVEL_GAMEMASTERS = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext buildContext) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, buildContext, selection);
    }

    /** The command set of the single-player (integrated) server. */
    public static Commands createIntegrated() {
        return new Commands(CommandSelection.INTEGRATED, new CommandBuildContext());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command line as typed in chat (a leading '/' is optional). Parse errors and a
     * {@link CommandSyntaxException} from the command go to the source as failures; any other
     * exception is logged and reported as a failure too.
     *
     * @return the command's result, 0 when it failed
     */
    public int performCommand(CommandSourceStack source, String line) {
        String command = line.strip();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) {
                source.sendFailure(Component.literal(e.getContext()));
            }
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command '/{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
