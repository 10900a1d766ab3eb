/*
 * Builds a fixed family course into a graph: a station at the start facing +z, a chain of
 * parametrised elements, a brake run and a transfer, then a closing path from the transfer's side
 * exit back to the start node. Segments that existed before the call are recorded first, so only
 * the newly created ones receive the given look. The result names the start node, the station
 * segment and the transfer's group id.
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
import de.bradatix.track.TrackTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Fixer Familienkurs: Station → Elementfolge → Brake-Run → Transfer → geschlossener Rückweg zum Start. */
public final class FamilyDesign {
    private FamilyDesign() {}

    public record Built(int startNode, int stationSegment, int transferGroup) {}

    public static Built build(TrackGraph g, Vec start, TrackLook look) {
        // Ids of segments already in the graph, which the look pass below must leave unchanged.
        Set<Integer> before = new HashSet<>();
        for (TrackSegment s : g.segments()) before.add(s.id());
        TrackNode first = g.addNode(Pose.level(start, new Vec(0, 0, 1), 0), true);
        DesignCursor c = new DesignCursor(g, first.id());
        c.el(ElementKind.STATION, 16);
        c.el(ElementKind.SLOPE_UP, 30, 14, 1);
        c.el(ElementKind.CURVE_RIGHT, 10, 90, 30, -1);
        c.el(ElementKind.SLOPE_DOWN, 22, 5);
        c.el(ElementKind.CURVE_LEFT, 10, 90, 45, 0);
        c.el(ElementKind.CAMEL_HILL, 26, 3);
        c.el(ElementKind.HELIX_LEFT, 11, 1.25, 6, 55);
        c.el(ElementKind.STRAIGHT, 8);
        c.el(ElementKind.CAMEL_HILL, 16, 2);
        c.el(ElementKind.CURVE_RIGHT, 9, 180, 55, 0);
        c.el(ElementKind.CAMEL_HILL, 24, 3);
        c.el(ElementKind.STRAIGHT, 10);
        c.el(ElementKind.CURVE_RIGHT, 9, 90, 50, 0);
        c.el(ElementKind.SLOPE_UP, 30, 13, 1);
        c.el(ElementKind.SLOPE_DOWN, 26, 11);
        c.el(ElementKind.STRAIGHT, 2);
        c.straight(7, SegmentType.BRAKE, "brake", 8.88888888888889);
        c.el(ElementKind.CAMEL_HILL, 12, 2);
        c.curve(20.485, 45, false, 35, 2);
        c.curve(20.485, 45, true, 35, 2);
        c.el(ElementKind.CURVE_RIGHT, 10, 90, 40, 0);
        c.el(ElementKind.BRAKE, 14);
        // Endknoten nicht glätten, damit der Transfer gerade anschließt.
        TrackNode n = g.node(c.node);
        // Same id, pose and roll; only the smooth flag is turned off.
        g.putNode(new TrackNode(n.id(), n.pose(), false, n.roll()));
        // The transfer is placed along the flat part of the end node's direction.
        Vec dir = new Vec(n.pose().dir().x(), 0, n.pose().dir().z()).normalize();
        TrackTools.Transfer transfer = TrackTools.placeTransfer(g, c.node, dir, look, false, false);
        // The closing path starts from the transfer's side exit, not from the brake node.
        c.node = transfer.sideExit();
        c.close(first.id());
        // Iterates over a copy because replaceSegment changes the graph's segments while the loop
        // runs; the new segments include those of the transfer and of the closing path.
        for (TrackSegment s : List.copyOf(g.segments())) {
            if (!before.contains(s.id())) g.replaceSegment(s.withLook(look));
        }
        TrackSegment station = g.outgoing(first.id());
        // Checks that the first node's outgoing segment, created by the station element, really is
        // of station type before its id is returned.
        if (station.type() != SegmentType.STATION) throw new IllegalStateException("Goldrausch beginnt nicht mit einer Station");
        return new Built(first.id(), station.id(), transfer.groupId());
    }
}
