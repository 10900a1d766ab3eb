/*
 * Tries each track tool on a ride placed by ride(20.5, 64.5) and checks the tool's overlay message
 * and the change it makes in the track graph. The tools covered are paint, designer, tilt, eraser
 * with undo, switch lever on a switch node and on a transfer group, and the support tool.
 * use(false) and use(true) give the two ways to use a tool, and most tests read state back from
 * graph() after each use.
 */
package de.bradatix.editor;

import de.bradatix.GameTest;
import de.bradatix.math.Vec;
import de.bradatix.park.FamilyDesign;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The track tools (jobs 6-8, 10-13) used on an aimed ride. */
class TrackToolsUseTest extends GameTest {

    @Test
    void toolsAimedAtNothingSayWhatToAimAt() {
        ride(20.5, 64.5);
        // Looks at open sky, so no tool finds a target.
        look(0.5, 100, 30);
        // A LinkedHashMap keeps the tools in insertion order, so undo is tried last, after tools
        // whose misses leave nothing to undo.
        Map<String, String> hints = new LinkedHashMap<>();
        hints.put("paint_brake", "Aim at a track.");
        hints.put("track_designer", "Aim at a track.");
        hints.put("support_tool", "Aim at a track.");
        hints.put("train_sitdown", "Aim at a track.");
        hints.put("tilt_tool", "Aim at a track point.");
        hints.put("eraser", "Aim at a track point.");
        hints.put("switch_lever", "Aim at a switch.");
        hints.put("undo", "Nothing to undo.");
        hints.forEach((tool, hint) -> {
            hold(tool);
            use(false);
            // The tool name is passed as the failure message, so a failing hint names its tool.
            assertEquals(hint, overlay(), tool);
        });
    }

    @Test
    void paintAndDesignerRestyleTheAimedTrack() {
        TrackSegment station = ride(20.5, 64.5);
        TrackGraph g = graph();
        lookAtTrack(station, 8);
        hold("paint_station");
        use(false);
        // Painting a segment with the type it already has is refused with a message rather than
        // recorded.
        assertEquals("This track is already station.", overlay());
        hold("paint_brake");
        use(false);
        assertEquals("Painted as brake.", overlay());
        // The type is read from the segment the graph holds now, not from the station reference
        // taken before painting.
        assertEquals(SegmentType.BRAKE, g.segment(station.id()).type());

        hold("track_designer");
        use(false);
        assertEquals("Steel design applied.", overlay());
        menu("look:1,3,-1,-1"); // the design screen's choice: wooden
        use(false);
        assertEquals("Wooden design applied.", overlay());
        // The wooden design is checked on every segment of the graph, not only on the aimed one.
        assertTrue(g.segments().stream().allMatch(s -> s.look().wooden()));
    }

    @Test
    void tiltRollsTheAimedPointBothWays() {
        TrackSegment station = ride(20.5, 64.5);
        TrackGraph g = graph();
        Vec p = g.node(station.from()).pose().pos();
        look(p.x(), p.y(), p.z());
        hold("tilt_tool");
        use(false);
        assertEquals("Tilted 15° to the right.", overlay());
        assertEquals(15, g.node(station.from()).roll());
        // Rolling by 15° tilts the up vector, so its y component is cos 15°, about 0.966.
        assertEquals(Math.cos(Math.toRadians(15)), g.node(station.from()).pose().up().y(), 1e-9);
        // From roll 15, the first use(true) brings the roll back to 0 and the second takes it to
        // -15.
        use(true);
        use(true);
        assertEquals("Tilted 15° to the left.", overlay());
        assertEquals(-15, g.node(station.from()).roll());
    }

    @Test
    void eraserDeletesTheAimedPointAndUndoBringsItBack() {
        TrackSegment station = ride(20.5, 64.5);
        TrackGraph g = graph();
        int nodes = g.nodes().size(), segments = g.segments().size();
        Vec p = g.node(station.from()).pose().pos();
        look(p.x(), p.y(), p.z());
        hold("eraser");
        use(false);
        assertEquals("Point deleted.", overlay());
        assertNull(g.node(station.from()));
        // Erasing a point also removes the two segments that meet at it.
        assertEquals(segments - 2, g.segments().size());
        hold("undo");
        use(false);
        assertEquals("Undone.", overlay());
        assertNotNull(g.node(station.from()));
        assertEquals(nodes, g.nodes().size());
        assertEquals(segments, g.segments().size());
        // A second undo finds nothing: the erase was the only change to undo.
        use(false);
        assertEquals("Nothing to undo.", overlay());
    }

    @Test
    void switchLeverThrowsSwitchesAndMovingPiecesUnlessATrainIsInTheWay() {
        TrackGraph g = graph();
        // junction returns the id of the switch node that the lever is aimed at below.
        int sw = junction(40.5, 0.5);
        tp(36.5, 64, -3.5);
        Vec p = g.node(sw).pose().pos();
        look(p.x(), p.y(), p.z());
        hold("switch_lever");
        use(false);
        assertEquals("Switch set to position 2.", overlay());
        // The overlay counts positions from 1, while switchPosition counts from 0, so "position 2"
        // is stored as 1.
        assertEquals(1, g.switchPosition(sw));

        int transfer = FamilyDesign.build(g, new Vec(20.5, 64.5, 0.5), TrackLook.DEFAULT).transferGroup();
        // The design is built straight into the graph, so the level state is told of the change
        // before the lever is used on it.
        TrackState.get(level).changed(level);
        tp(-10.5, 64, 2.5);
        lookAtTrack(g.segment(group(g, transfer).active()), 7);
        use(false);
        assertEquals("Switch set to position 2.", overlay());
        assertEquals(1, group(g, transfer).state());

        tp(36.5, 64, -3.5);
        // A train placed on the segment leaving the switch blocks the lever; the position stays at
        // 1, as set by the first throw.
        placeTrain("train_sitdown", g.outgoing(sw), 10);
        look(p.x(), p.y(), p.z());
        hold("switch_lever");
        use(false);
        assertEquals("A train is in the way of the switch.", overlay());
        assertEquals(1, g.switchPosition(sw));
    }

    /**
     * Finds a group by id; it throws if the graph has no group with that id.
     */
    private static SegmentGroup group(TrackGraph g, int id) {
        return g.groups().stream().filter(gr -> gr.id() == id).findFirst().orElseThrow();
    }

    @Test
    void supportToolTogglesTheAimedSupportAndSneakResets() {
        TrackSegment station = ride(20.5, 64.5);
        TrackGraph g = graph();
        lookAtTrack(station, 8);
        hold("support_tool");
        use(false);
        assertEquals("Support removed.", overlay());
        // The removal is recorded as an edit in the segment's removed list.
        assertEquals(1, g.supportEdits(station.id()).removed().size());
        use(false); // on the ground: no support fits under the rail
        assertEquals("No room for a support here.", overlay());
        assertTrue(g.supportEdits(station.id()).added().isEmpty());

        // Two segments after the station: the segment leaving the station's end node, then the
        // segment leaving that segment's end node.
        TrackSegment lift = g.outgoing(g.outgoing(station.to()).to());
        lookAtTrack(lift, 12);
        use(false);
        assertEquals("Support added.", overlay());
        assertEquals(1, g.supportEdits(lift.id()).added().size());
        use(false);
        assertEquals("Support removed.", overlay());
        // Removing a support that was added drops it from the added list.
        assertTrue(g.supportEdits(lift.id()).added().isEmpty());
        // use(true) clears the edits of both segments at once.
        use(true);
        assertEquals("All supports of this ride reset.", overlay());
        assertTrue(g.supportEdits(station.id()).isEmpty() && g.supportEdits(lift.id()).isEmpty());
    }
}
