package de.bradatix.editor;

import de.bradatix.BradaTix;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * HUD-Meldungen – über die Aktionsleiste, nie in den Nachrichtenverlauf.
 *
 * <p>Meldungen sind Übersetzungsschlüssel, keine festen Texte ("queue_done" wird zu "msg.bradatix.queue_done").
 */
public final class Msg {
    private Msg() {}

    /** Übersetzte Komponente nach Schlüssel plus Argumente. */
    public static Component t(String key, Object... args) {
        // The arguments fill the placeholders of the translated text in order.
        return Component.translatable("msg.bradatix." + key, args);
    }

    /** Ein Element-Name nach Schlüssel ("element.bradatix.track"), übersetzt. */
    public static Component element(String elementKey) {
        return Component.translatable("element.bradatix." + elementKey);
    }

    /** Erfolg: grün. */
    public static void ok(ServerPlayer p, String key, Object... args) {
        // Only the key is logged, not the arguments or the translated text.
        BradaTix.LOGGER.info("[OK an {}] {}", p.getName().getString(), key);
        // copy() turns the result into a mutable component so withStyle can colour it.
        p.sendOverlayMessage(t(key, args).copy().withStyle(ChatFormatting.GREEN));
    }

    /** Neutrale Meldung: gelb. */
    public static void info(ServerPlayer p, String key, Object... args) {
        BradaTix.LOGGER.info("[Meldung an {}] {}", p.getName().getString(), key);
        p.sendOverlayMessage(t(key, args).copy().withStyle(ChatFormatting.YELLOW));
    }

    /** Warnung: rot. */
    public static void warn(ServerPlayer p, String key, Object... args) {
        BradaTix.LOGGER.info("[Warnung an {}] {}", p.getName().getString(), key);
        p.sendOverlayMessage(t(key, args).copy().withStyle(ChatFormatting.RED));
    }
}
