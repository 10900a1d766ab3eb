/*
 * Builds the wooden coaster by appending a fixed element sequence through DesignCursor to a new
 * level node at start facing +z, closing the run back to that node and finishing it with a tire
 * return. The chosen look then goes only to segments this call added, found through the ids
 * recorded beforehand, so existing track keeps its look. A final check requires the start node's
 * first outgoing segment to be the station.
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
 * Der Holzwurm: eine Elementfolge ab dem Startpunkt, die mit einer
 * Reifenrueckfuehrung zur Station geschlossen wird.
 */
public final class WoodieDesign
{
    private WoodieDesign()
    {
    }

    /** Startknoten und Stationssegment der gebauten Strecke. */
    public record Built(int startNode, int stationSegment)
    {
    }

    public static Built build(TrackGraph g, Vec start, TrackLook look)
    {
        // Snapshot of existing segment ids, so only segments created below receive the look.
        Set<Integer> before = new HashSet<>();
        for (TrackSegment s : g.segments())
        {
            before.add(s.id());
        }
        TrackNode first = g.addNode(Pose.level(start, new Vec(0, 0, 1), 0), true);
        // The cursor appends each element at its current end, so call order is track order.
        DesignCursor c = new DesignCursor(g, first.id());

        // Station und Lift
        c.el(ElementKind.STATION, 16);
        c.el(ElementKind.SLOPE_UP, 38, 21, 1);
        c.el(ElementKind.CURVE_RIGHT, 12, 135, 40, -2);
        c.el(ElementKind.SLOPE_DOWN, 28, 17);
        c.curve(12, 225, false, 55, 1);
        c.turnHill(40, 30, false, 28, 1.5);
        c.turnHill(45, 60, true, 30, 4.5);
        c.curve(9, 150, true, 50, 0);
        c.curve(16, 25, false, 20, 0);
        c.el(ElementKind.CAMEL_HILL, 20, 2);
        c.curve(16, 25, true, 20, 0);
        c.curve(10, 195, false, 50, 0);
        c.el(ElementKind.SLOPE_UP, 22, 5, 0);
        c.curve(9, 75, false, 34, -1);
        c.turnHill(50, 20, true, 12, 2);
        c.turnHill(30, 40, false, 18, 2);
        c.el(ElementKind.SLOPE_DOWN, 14, 6);
        c.curve(9, 70, false, 34, 0);
        c.turnHill(50, 20, true, 15, 1.5);
        c.curve(10, 70, true, 34, 0);
        // Bremse
        c.el(ElementKind.STRAIGHT, 4);
        c.el(ElementKind.BRAKE, 14);
        // close links the cursor's end to the first node, and its result is passed to tireReturn.
        c.tireReturn(c.close(first.id()));

        // Alle neu gebauten Segmente bekommen das gewaehlte Aussehen.
        for (TrackSegment s : List.copyOf(g.segments()))
        {
            if (!before.contains(s.id()))
            {
                g.replaceSegment(s.withLook(look));
            }
        }
        TrackSegment station = g.outgoing(first.id());
        // Throws if the start node's outgoing segment is not a station.
        if (station.type() != SegmentType.STATION)
        {
            throw new IllegalStateException("Holzwurm beginnt nicht mit einer Station");
        }
        return new Built(first.id(), station.id());
    }
}
