package de.bradatix;

import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.util.List;

/** {@link GameTest} with the game's client joined: clicks, keys and ticks go through {@link Minecraft}. */
public abstract class ClientGameTest extends GameTest {
    protected Minecraft mc;

    @BeforeEach
    void startClient() {
        ModLoader.initClient();
        mc = Minecraft.getInstance();
        mc.start(server, player, worldDir.toFile());
    }

    @AfterEach
    void leave() {
        mc.disconnect();
    }

    /** Right-click through the client, as the mouse does it. */
    @Override
    protected void use(boolean sneak) {
        player.setShiftKeyDown(sneak);
        mc.pressUse();
        player.setShiftKeyDown(false);
    }

    @Override
    protected void attack(boolean sneak) {
        player.setShiftKeyDown(sneak);
        mc.pressAttack();
        player.setShiftKeyDown(false);
    }

    protected void tick(int n) {
        mc.runTicks(n);
    }

    /** Presses the key mapping of that name once; the game handles it on the next tick. */
    protected void key(String name) {
        KeyMapping.get(name).click();
        tick(1);
    }

    /** The texts a frame's HUD draws (not the screen's). */
    protected List<String> hud() {
        return mc.renderFrame().gui().drawn().stream()
                .filter(d -> d.kind().equals("text") && d.source() instanceof net.minecraft.resources.Identifier)
                .map(GuiGraphicsExtractor.Drawn::text).toList();
    }
}
