/*
 * Tracks each ride on the client and draws the ride HUD from that tracking. Each tick, tick feeds
 * the seat frame and speed into a RideStats while the train is moving. When the player dismounts,
 * or the train is back at a station or stopped, finish moves those stats into lastReport and
 * starts a countdown. render reads the same static state to draw the report panel, the speed box,
 * the stats line and the dispatch status. tick must run every client tick for the counts and
 * sampling to match real time.
 */
package de.bradatix.client;

import de.bradatix.math.Frame;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.TrackAccess;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.RideStats;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The ride display while aboard: speed, height and G, and a report at the end
 * of each ride; the numbers come from {@link RideStats}.
 */
public final class RideHud {

    /**
     * The current ride's accumulator; null while not aboard, and replaced with a fresh instance at
     * each departure and after each finished ride.
     */
    private static RideStats stats;
    /**
     * Set once the train has stopped waiting during this ride; it gates finish, so time spent at a
     * station alone never produces a report.
     */
    private static boolean leftStation;

    /** The finished report; stays up for twelve seconds. */
    public static RideStats lastReport;
    /**
     * Countdown in ticks, decremented in tick; 240 ticks at 20 ticks per second gives the twelve
     * seconds the report stays up.
     */
    private static int reportTicks;

    private RideHud() {}

    public static void tick(Minecraft mc) {
        if (reportTicks > 0) reportTicks--;
        LocalPlayer player = mc.player;
        if (player == null || !(player.getVehicle() instanceof CoasterTrainEntity train) || !train.hasTrack()) {
            // Leaving the seat mid-ride only yields a report if the ride has already lasted more
            // than ten seconds; shorter rides are dropped.
            if (stats != null && leftStation && stats.seconds > 10) finish();
            stats = null;
            leftStation = false;
            return;
        }
        // sampled from the client's own view of the seat frame
        Frame car = train.seatFrame(TrackAccess.CLIENT_GRAPH, player, 1f);
        // a train on a turntable is not waiting at a station
        boolean onTurntable = TrackAccess.CLIENT_GRAPH.groupOf(train.frameSegment()) != null;
        // The train counts as waiting during a dispatch countdown (zero or more) or in the WAITING
        // or STOPPED states, but never on a turntable.
        boolean waiting = !onTurntable && (train.dispatchIn() >= 0 || train.dispatchIn() == CoasterTrainEntity.WAITING || train.dispatchIn() == CoasterTrainEntity.STOPPED);
        if (stats == null) stats = new RideStats();
        // a new ride starts as soon as the train is no longer waiting
        if (!waiting) {
            if (!leftStation) {
                // Starts the ride with empty stats on the first tick after departure.
                stats = new RideStats();
                leftStation = true;
            }
            // 0.05 is the length of one tick in seconds, at 20 ticks per second.
            stats.sample(car, train.speed(), 0.05);
        } else if (leftStation && (train.dispatchIn() >= 0 || train.dispatchIn() == CoasterTrainEntity.STOPPED)) {
            // back in a station or stopped: the ride is over
            finish();
            stats = new RideStats();
            leftStation = false;
        }
    }

    private static void finish() {
        lastReport = stats;
        reportTicks = 240;
    }

    /** Whether the ride report is currently shown. */
    public static boolean reportVisible() { return reportTicks > 0 && lastReport != null; }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (reportVisible()) renderReport(g, mc, lastReport);
        LocalPlayer player = mc.player;
        if (player == null || !(player.getVehicle() instanceof CoasterTrainEntity train) || !train.hasTrack()) return;

        Font font = mc.font;
        int cx = g.guiWidth() / 2;
        // Multiplying by 3.6 converts per-second speed to km/h; for example, a speed of 12.5 shows
        // as 45.
        int kmh = (int) Math.round(Math.abs(train.speed()) * 3.6);
        // The -0.5 threshold keeps small negative speeds from showing the backwards arrow.
        boolean backwards = train.speed() < -0.5;
        int height = Math.max(0, (int) Math.round(player.getY() - groundBelow(mc, player)));
        // Takes the higher of this ride's and the last report's top speed, so the value stays up
        // between rides.
        double maxSpeed = Math.max(stats == null ? 0 : stats.maxSpeed, lastReport == null ? 0 : lastReport.maxSpeed);

        int w = 150;
        int h = 34;
        int x = cx - w / 2;
        int y = 4;
        g.fill(x, y, x + w, y + h, 0x90000000);

        // speed at double size
        String speed = (backwards ? "◀ " : "") + kmh + " km/h";
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling puts the text's origin at (cx, y + 3) and doubles only the
        // glyphs; popMatrix restores the transform for the rest of the HUD.
        pose.translate(cx, y + 3);
        pose.scale(2.0f, 2.0f);
        g.centeredText(font, speed, 0, 0, speedColor(kmh));
        pose.popMatrix();

        double gShown = stats == null ? 1 : stats.currentG;
        // Locale.GERMANY formats with a decimal comma, so 1.5 g shows as "1,5".
        Component line = Component.translatable("hud.bradatix.stats",
                height, String.format(Locale.GERMANY, "%.1f", gShown), (int) Math.round(maxSpeed * 3.6));
        g.centeredText(font, line, cx, y + 23, 0xFFE0E0E0);

        // no dispatch state while carried by a moving group or a turntable
        SegmentGroup group = TrackAccess.CLIENT_GRAPH.groupOf(train.frameSegment());
        boolean carried = train.moveGroup() >= 0 || group != null;
        // -1 matches none of the branches below, so a carried train shows only the backwards
        // notice.
        int dispatch = carried ? -1 : train.dispatchIn();
        if (backwards) {
            g.centeredText(font, Component.translatable("hud.bradatix.backwards"), cx, y + h + 6, 0xFF80D0FF);
        } else if (dispatch == CoasterTrainEntity.STOPPED) {
            g.centeredText(font, Component.translatable("hud.bradatix.stopped"), cx, y + h + 6, 0xFFFF6060);
        } else if (dispatch == CoasterTrainEntity.WAITING) {
            g.centeredText(font, Component.translatable("hud.bradatix.waiting"), cx, y + h + 6, 0xFFFFA060);
        } else if (dispatch >= 0) {
            // Converts ticks to whole seconds, rounding up: 21 ticks show 2, 20 show 1, and 0
            // shows the go message.
            int secs = (dispatch + 19) / 20;
            Component msg = secs > 0 ? Component.translatable("hud.bradatix.dispatch", secs)
                    : Component.translatable("hud.bradatix.go");
            g.centeredText(font, msg, cx, y + h + 6, 0xFFFFE070);
        }
    }

    /** Top Y of the first block with a collision shape at or below the player. */
    private static double groundBelow(Minecraft mc, LocalPlayer player) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                player.getBlockX(), player.getBlockY(), player.getBlockZ());
        int floor = mc.level.getMinY();
        // Walks down through blocks without a collision shape. If it reaches the world's minimum
        // Y, that level is used even if it is empty.
        while (p.getY() > floor && mc.level.getBlockState(p).getCollisionShape(mc.level, p).isEmpty()) {
            p.move(0, -1, 0);
        }
        return p.getY() + 1;
    }

    private static void renderReport(GuiGraphicsExtractor g, Minecraft mc, RideStats s) {
        Font font = mc.font;
        int w = 190;
        int h = 104;
        // Anchors the report panel to the right edge with a 6-pixel margin.
        int x = g.guiWidth() - w - 6;
        int y = 50;
        g.fill(x, y, x + w, y + h, 0xB0101830);
        g.fill(x, y, x + w, y + 12, 0xC0305090);
        g.text(font, Component.translatable("hud.bradatix.report.title"), x + 5, y + 2, 0xFFFFFFFF);

        int ly = y + 16;
        row(g, font, x, ly, "hud.bradatix.report.speed", String.format(Locale.GERMANY, "%d km/h", Math.round(s.maxSpeed * 3.6)));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.height", String.format(Locale.GERMANY, "%d m", Math.round(s.drop())));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.gmax", String.format(Locale.GERMANY, "%.1f g", s.maxG));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.gmin", String.format(Locale.GERMANY, "%.1f g", s.minG));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.airtime", String.format(Locale.GERMANY, "%.1f s", s.airtimeSeconds));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.inversions", String.valueOf(s.inversions));
        ly += 10;
        row(g, font, x, ly, "hud.bradatix.report.duration",
                String.format(Locale.GERMANY, "%d s · %d m", Math.round(s.seconds), Math.round(s.distance)));

        ly += 12;
        g.text(font, Component.translatable("hud.bradatix.report.excitement").append(" " + stars(s.excitement())), x + 5, ly, 0xFFFFE070);
        g.text(font, Component.translatable("hud.bradatix.report.intensity").append(" ")
                .append(Component.translatable("hud.bradatix.intensity." + s.intensityKey())), x + 5, ly + 10, 0xFFFF9070);
    }

    private static void row(GuiGraphicsExtractor g, Font font, int x, int y, String key, String value) {
        g.text(font, Component.translatable(key), x + 5, y, 0xFFC8D0E0);
        // Right-aligns the value at x + 185, 5 pixels inside the 190-wide panel, matching the
        // 5-pixel left inset of the label.
        g.text(font, value, x + 185 - font.width(value), y, 0xFFFFFFFF);
    }

    private static String stars(double score) {
        // Halves the score and rounds it to a count out of five stars; for example, a score of 7
        // gives 3.5, which rounds to 4 and shows ★★★★☆.
        int n = (int) Math.round(score / 2);
        return "★".repeat(n) + "☆".repeat(5 - n);
    }

    private static int speedColor(int kmh) {
        // Green below 40 km/h, yellow below 80, red from 80 up.
        if (kmh < 40) return 0xFF80FF80;
        if (kmh < 80) return 0xFFFFE060;
        return 0xFFFF6040;
    }
}
