/*
 * Builds a fixed track layout into a given graph, starting with a station at the given start point
 * and heading, and returns the ids of its key segments and nodes. A cursor appends elements one
 * after another from the station to a switch node. From there a spike branch leaves forward. A
 * second branch starts at a turntable placed behind and beside the switch and runs into that node.
 * The second part of the ride starts at the turntable's turned end and is closed onto the first
 * node.
 */
package de.bradatix.park;

import de.bradatix.element.ElementKind;
import de.bradatix.element.Elements;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;

/** Фиксированный дизайн "Electron": станция → первая часть трассы → switch (spike или ветка через turntable) → вторая часть трассы → замыкание на старт. */
public final class ElectronDesign {
    private ElectronDesign() {}

    /**
     * Ids refer to the graph passed to build: the station segment, the switch node, the spike
     * segment, the segment arriving at the switch from the first part, and the merged branch
     * segment, plus the placed turntable.
     */
    public record Built(int stationSegment, int switchNode, int spikeSegment, int approachSegment, int branchSegment, TrackTools.Turntable turntable) {}

    public static Built build(TrackGraph g, Vec start, Vec facing) {
        // Only the horizontal part of the heading is used, so a tilted facing still gives a level
        // station.
        Vec f = new Vec(facing.x(), 0, facing.z()).normalize();
        TrackNode first = g.addNode(Pose.level(start, f, 0), true);
        DesignCursor c = new DesignCursor(g, first.id());
        c.el(ElementKind.STATION);
        // Read right after the station element, while the first node has just this one outgoing
        // segment.
        int station = g.outgoing(first.id()).id();

        c.straight(36, SegmentType.LSM_LAUNCH, "launch", 27.5);
        c.poses(Elements.topHat(c.pose(), 27.5), "top_hat");
        c.straight(6, SegmentType.NORMAL, "", 0);
        c.poses(Elements.teardropLoop(c.pose(), 16, 7, 3), "loop");
        c.straight(6, SegmentType.NORMAL, "", 0);
        c.curve(26, 180, true, 60, 0);
        c.poses(Elements.zeroGStall(c.pose(), 80, 12, true), "zero_g_stall");
        c.poses(Elements.heartlineCorkscrew(c.pose(), 60, 1.2), "corkscrew");
        c.curve(24, 180, false, 60, 0);
        c.straight(20, SegmentType.LSM_LAUNCH, "launch", 26);
        c.poses(Elements.airtimeHill(c.pose(), 72, 12), "airtime_hill");
        c.poses(Elements.heartlineRoll(c.pose(), 46, true), "heartline_roll");
        c.straight(30, SegmentType.NORMAL, "", 0);

        // ── SWITCH ── (node = точка разветвления)
        int approach = g.incoming(c.node).id();
        int switchNode = c.node;

        // Ветка A: spike
        DesignCursor spike = new DesignCursor(g, switchNode);
        spike.poses(Elements.spike(spike.pose(), 42, 18), "spike");
        // The spike is the only segment leaving the switch node at this point, so outgoing()
        // identifies it.
        int spikeSeg = g.outgoing(switchNode).id();
        // Ветка B: turntable сбоку и позади точки разветвления
        Vec d = g.node(switchNode).pose().dir();
        Vec dir = new Vec(d.x(), 0, d.z()).normalize();
        Vec right = dir.cross(Vec.UP).normalize();
        Vec nPos = g.node(switchNode).pose().pos();
        // The turntable start lies 44 + 114 = 158 units behind the switch along the flat heading
        // and 9 units along right; with a heading of (0,0,1), right = dir × UP is (-1,0,0).
        Vec sStart = nPos.sub(dir.mul(44)).add(right.mul(9));
        Vec ttStart = sStart.sub(dir.mul(114));
        // Added unsmoothed with the switch's flat heading, which placeTurntable then receives
        // again as its direction.
        TrackNode tt0 = g.addNode(Pose.level(ttStart, dir, 0), false);
        TrackTools.Turntable tt = TrackTools.placeTurntable(g, tt0.id(), dir, TrackLook.DEFAULT);
        DesignCursor branchB = new DesignCursor(g, tt.mainEnd());
        branchB.straight(34, SegmentType.BRAKE, "brake", 0);
        branchB.poses(Elements.airtimeHill(branchB.pose(), 50, 6), "camel_hill");
        branchB.straight(20, SegmentType.LSM_LAUNCH, "launch_back", -24);
        // сведение ветки B в switchNode
        TrackSegment merge = g.connectAny(branchB.node, switchNode, SegmentType.NORMAL, 1.0);
        g.replaceSegment(merge.withElement("switch"));
        int branch = merge.id();

        // The second part begins at the turntable's turned end rather than at the switch, and
        // connectSmooth finally links its last node back to the first node so the layout is
        // closed.
        DesignCursor out = new DesignCursor(g, tt.turnedEnd());
        out.straight(8, SegmentType.NORMAL, "", 0);
        out.straight(36, SegmentType.LSM_LAUNCH, "launch", 27);
        out.poses(Elements.topHat(out.pose(), 27), "top_hat");
        out.straight(6, SegmentType.NORMAL, "", 0);
        out.curve(24, 90, true, 55, 0);
        out.poses(Elements.heartlineRoll(out.pose(), 48, true), "heartline_roll");
        out.poses(Elements.zeroGRoll(out.pose(), 62, 12, false), "zero_g_roll");
        out.poses(Elements.heartlineCorkscrew(out.pose(), 62, 1.2), "corkscrew");
        out.poses(Elements.overbank(out.pose(), 26, 110, 10, true), "overbank");
        out.straight(24, SegmentType.BRAKE, "brake", 0);
        out.curve(16, 90, false, 30, 0);
        // замыкание обратно на старт
        TrackTools.connectSmooth(g, out.node, first.id());

        return new Built(station, switchNode, spikeSeg, approach, branch, tt);
    }
}
