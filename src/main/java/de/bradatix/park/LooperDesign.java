/*
 * Builds one fixed launched coaster circuit into an existing track graph, starting from a new
 * level node at the given point and horizontal heading. A DesignCursor appends the elements in
 * order and finally closes the circuit back onto that first node. Segment ids present beforehand
 * are recorded so only the segments added here are restyled with the given look. The result holds
 * the start node id and the id of its station segment.
 */
package de.bradatix.park;

import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trasse der Achterbahn "Dschungel-Donner": LSM-Start, Looping, Korkenzieher,
 * Zero-G-Roll, zwei Camelbacks, Bremse und Rückführung zur Station.
 */
public final class LooperDesign {
    /** Zielgeschwindigkeit des LSM-Katapults. */
    public static final double LAUNCH_SPEED = 22.0;

    private LooperDesign() {}

    public record Built(int startNode, int stationSegment) {}

    /**
     * Baut die Trasse in {@code g} ab {@code start} in horizontaler Richtung
     * {@code facing}; alle neuen Segmente bekommen den übergebenen Look.
     */
    public static Built build(TrackGraph g, Vec start, Vec facing, TrackLook look) {
        // Snapshot of the ids already in the graph, so the look below is applied only to this
        // ride's segments and other tracks keep theirs.
        Set<Integer> before = new HashSet<>();
        for (TrackSegment s : g.segments()) {
            before.add(s.id());
        }
        // Dropping the vertical part keeps the start pose level even if the facing vector is
        // tilted.
        Vec f = new Vec(facing.x(), 0, facing.z()).normalize();
        TrackNode first = g.addNode(Pose.level(start, f, 0), true);
        DesignCursor c = new DesignCursor(g, first.id());
        // --- Station ---
        c.el(ElementKind.STATION, 16);
        // --- LSM-Katapult ---
        c.straight(30, SegmentType.LSM_LAUNCH, "launch", LAUNCH_SPEED);
        c.el(ElementKind.LOOP, 18);
        c.el(ElementKind.STRAIGHT, 2);
        c.curve(20.3, 50, false, 55, 0);
        c.curve(20.3, 50, true, 55, 0);
        c.el(ElementKind.CURVE_RIGHT, 14, 90, 65, 0);
        c.el(ElementKind.CORKSCREW, 40);
        c.el(ElementKind.CURVE_RIGHT, 14, 90, 65, 0);
        c.el(ElementKind.ZERO_G_ROLL, 40, 8, 1);
        // --- Camelbacks ---
        c.el(ElementKind.STRAIGHT, 4);
        c.el(ElementKind.CURVE_RIGHT, 14, 180, 65, 0);
        c.el(ElementKind.CAMEL_HILL, 30, 4);
        c.el(ElementKind.CURVE_LEFT, 10, 180, 65, 0);
        c.el(ElementKind.STRAIGHT, 4);
        c.el(ElementKind.CAMEL_HILL, 28, 4);
        // --- Bremse und Rückführung zur Station ---
        c.el(ElementKind.STRAIGHT, 24);
        c.el(ElementKind.BRAKE, 14);
        c.el(ElementKind.STRAIGHT, 12);
        // Closing must come last, after every element, because it joins the cursor's current end
        // back onto the first node.
        c.tireReturn(c.close(first.id()));
        // --- Look darüberlegen ---
        for (TrackSegment s : List.copyOf(g.segments())) {
            if (!before.contains(s.id())) {
                g.replaceSegment(s.withLook(look));
            }
        }
        // The first segment leaving the start node should be the STATION element appended first;
        // any other type aborts the build.
        TrackSegment station = g.outgoing(first.id());
        if (station.type() != SegmentType.STATION) {
            throw new IllegalStateException("Dschungel-Donner beginnt nicht mit einer Station");
        }
        return new Built(first.id(), station.id());
    }
}
