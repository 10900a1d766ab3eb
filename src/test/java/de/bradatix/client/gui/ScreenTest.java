package de.bradatix.client.gui;

import de.bradatix.ClientGameTest;
import de.bradatix.track.TrackLook;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenDriver;
import org.junit.jupiter.api.BeforeEach;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game with its client, played through the open screen as the player clicks, types and reads it. */
abstract class ScreenTest extends ClientGameTest {

    /** A fresh game starts with the screens' remembered choices at their defaults. */
    @BeforeEach
    void freshChoices() {
        TrainScreen.selection = new TrainScreen.Choice(de.bradatix.train.CarType.SITDOWN,
                de.bradatix.train.CarStyle.STANDARD, 14, 4, de.bradatix.train.CarOptions.DEFAULT);
        DesignScreen.selection = TrackLook.DEFAULT;
    }

    Screen screen() {
        return mc.gui.screen();
    }

    /** The open screen's title, or null in the game. */
    String title() {
        return screen() == null ? null : screen().getTitle().getString();
    }

    /** What the player reads on the screen (ScreenDriver.describe). */
    List<String> shown() {
        return ScreenDriver.describe(screen());
    }

    boolean shows(String line) {
        return shown().contains(line);
    }

    /** A left click on the widget; the server acts at once, the client sees the answer on the next tick. */
    void click(String label) {
        assertTrue(ScreenDriver.click(screen(), label), label + " took no click");
    }

    AbstractWidget widget(String label) {
        return ScreenDriver.find(screen(), label);
    }

    /** What a frame drew with the screen open. */
    List<GuiGraphicsExtractor.Drawn> drawn() {
        return mc.renderFrame().gui().drawn();
    }

    /** Sneak-use of the held tool: opens its screen. */
    void open(String item) {
        hold(item);
        use(true);
    }
}
