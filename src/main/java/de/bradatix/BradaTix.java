/*
 * Mod entry point that runs once at startup. It first triggers class loading of the sound, entity,
 * item, block and network holders, whose static fields do the registering. It then adds two
 * operator commands that build a park at the caller's block position. Finally it hooks a callback
 * that hands every server level to the park manager at the end of that level's tick.
 */
package de.bradatix;

import de.bradatix.block.CoasterBlocks;
import de.bradatix.item.CoasterItems;
import de.bradatix.net.CoasterNetwork;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradaTix implements ModInitializer {

    public static final String MOD_ID = "bradatix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // CoasterSounds.init and CoasterBlocks.init have empty bodies; calling them only forces
        // their classes to load, which runs the static field initializers that perform the
        // registrations.
        CoasterSounds.init();
        CoasterEntities.init();
        CoasterItems.init();
        CoasterBlocks.init();
        CoasterNetwork.init();

        // /achterbahnland baut einen Coaster-Park (auch /coasterpark).
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                register(dispatcher, buildContext, "achterbahnland"));
        // Two separate registrations create two independent literal commands with identical
        // behaviour, not a redirect of one name to the other.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                register(dispatcher, buildContext, "coasterpark"));

        // Runs after each level finishes its tick, so ParkManager.tick is called once per loaded
        // server level per game tick.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_LEVEL_TICK.register(
                level -> de.bradatix.park.ParkManager.tick(level));

        LOGGER.info("BradaTix geladen");
    }

    /**
     * Builds a literal command with no arguments that only sources with game-master permission can
     * see or run.
     */
    private static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher,
            net.minecraft.commands.CommandBuildContext buildContext, String name) {
        dispatcher.register(net.minecraft.commands.Commands.literal(name)
                .requires(net.minecraft.commands.Commands.hasPermission(
                        net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> {
                    net.minecraft.commands.CommandSourceStack src = ctx.getSource();
                    // BlockPos.containing floors each coordinate, e.g. a source at (10.7, 64.0,
                    // -3.2) builds at (10, 64, -4).
                    de.bradatix.park.ParkBuilder.build(src.getLevel(),
                            net.minecraft.core.BlockPos.containing(src.getPosition()));
                    // The true flag lets the success message also be relayed to other operators
                    // and the server log.
                    src.sendSuccess(() -> net.minecraft.network.chat.Component
                            .translatable("park.bradatix.built"), true);
                    // Returning 1 reports one successful execution to Brigadier.
                    return 1;
                }));
    }

    /**
     * For example, id("train") gives bradatix:train.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
