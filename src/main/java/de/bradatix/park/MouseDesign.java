package de.bradatix.park;

import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trasse der Wilden Maus "Wirbelmaus" mit Aufzug, frei drehendem Abschnitt,
 * Haarnadelkurven, Kippstück und Wippe. Aufzug und Kippstück liefern je eine
 * Segmentgruppe, die von außen gesteuert wird.
 */
public final class MouseDesign {
    private MouseDesign() {}
    /**
     * Six straights of 14 join the seven hairpins; the last hairpin has none after it.
     */
    public static final int HAIRPINS = 7;

    public record Built(int startNode, int stationSegment, int elevatorGroup, int tiltGroup) {}

    /**
     * Baut die Trasse in {@code g} ab {@code start} in Richtung +z; alle neuen
     * Segmente bekommen den übergebenen Look.
     */
    public static Built build(TrackGraph g, Vec start, TrackLook look) {
        // Snapshots of existing segment and group ids, used to find the new segments and groups.
        Set<Integer> before = new HashSet<>();
        Set<Integer> groupsBefore = new HashSet<>();
        for (TrackSegment s : g.segments()) {
            before.add(s.id());
        }
        for (SegmentGroup gr : g.groups()) {
            groupsBefore.add(gr.id());
        }
        TrackNode first = g.addNode(Pose.level(start, new Vec(0, 0, 1), 0), true);
        DesignCursor c = new DesignCursor(g, first.id());
        c.el(ElementKind.STATION, 8);
        c.el(ElementKind.ELEVATOR, 22, 40, 5, 7);
        // Must follow right after the element that creates the group. known is updated, so the
        // tilt lookup later sees only its own group.
        int elevator = newGroup(g, groupsBefore);
        c.el(ElementKind.SPIN_FREE);
        c.el(ElementKind.SLOPE_UP, 10, 5, 0);
        c.el(ElementKind.CURVE_RIGHT, 5, 90, 0, 0);
        c.el(ElementKind.STRAIGHT, 12);
        for (int i = 0; i < HAIRPINS; i++) {
            // The two arguments alternate between even and odd hairpins.
            c.el(ElementKind.HAIRPIN, 3, i % 2 == 0 ? 0.5 : 0, i % 2);
            if (i < HAIRPINS - 1) {                            // Gerade zwischen den Haarnadeln
                c.el(ElementKind.STRAIGHT, 14);
            }
        }
        c.el(ElementKind.STRAIGHT, 4);
        c.el(ElementKind.CURVE_RIGHT, 5, 90, 0, 0);
        c.el(ElementKind.SLOPE_DOWN, 30, 16);
        c.el(ElementKind.SLOPE_UP, 26, 8, 0);
        c.curve(7, 180, true, 60, -3);
        c.el(ElementKind.TILT, 5, 35);
        int tilt = newGroup(g, groupsBefore);
        c.el(ElementKind.SLOPE_DOWN, 24, 9);
        c.el(ElementKind.CAMEL_HILL, 28, 5);
        c.curve(14, 55, true, 55, 0.7);
        c.curve(14, 55, false, 55, 0.7);
        c.straight(22, SegmentType.BRAKE, "brake", 2.5);
        c.el(ElementKind.SEESAW, 10);
        // Bremsgerade so lang, dass sie bei z = start.z - 6 endet; von dort
        // führt die 180°-Kehre zurück auf den Startknoten.
        double home = c.pose().pos().z() - (start.z() - 6.0);
        c.straight(home, SegmentType.BRAKE, "brake", 4);
        Set<Integer> beforeTurn = new HashSet<>();
        for (TrackSegment s : g.segments()) {
            beforeTurn.add(s.id());
        }
        // The last argument is the height difference between the cursor and the start node.
        c.curve(5, 180, true,0, c.pose().pos().y() - start.y());
        c.close(first.id());
        // Kehre und Schlussstück werden durchgehend zur Bremse.
        for (TrackSegment s : List.copyOf(g.segments())) {
            if (!beforeTurn.contains(s.id())) {
                g.replaceSegment(s.withType(SegmentType.BRAKE).withSpeed(4));
            }
        }
        for (TrackSegment s : List.copyOf(g.segments())) {
            if (!before.contains(s.id())) {
                g.replaceSegment(s.withLook(look));
            }
        }
        TrackSegment station = g.outgoing(first.id());
        if (station.type() != SegmentType.STATION) {
            throw new IllegalStateException("Wirbelmaus beginnt nicht mit einer Station");
        }
        return new Built(first.id(), station.id(), elevator, tilt);
    }

    /** Id der zuletzt neu hinzugekommenen Gruppe (-1 = keine); merkt sie in {@code known} vor. */
    private static int newGroup(TrackGraph g, Set<Integer> known) {
        int found = -1;
        for (SegmentGroup gr : g.groups()) {
            if (known.add(gr.id())) {
                found = gr.id();
            }
        }
        return found;
    }
}
