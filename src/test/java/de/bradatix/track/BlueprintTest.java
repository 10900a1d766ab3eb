/*
 * Round-trips a closed test ride through its stored forms and checks what comes back. The stored
 * forms are the compact blueprint code, the legacy code read by the same decode, and the JSON form
 * of TrackCodecs.Snapshot. assertSameRide compares two snapshots node by node, with exact
 * positions and rolls, and whole lists of segments, switches, groups and supports. A separate test
 * pins the defaults that the codecs give to missing fields and checks that an unknown group kind
 * is a decode error.
 */
package de.bradatix.track;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import de.bradatix.GameTest;
import de.bradatix.math.Vec;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlueprintTest {

    /** The closed test ride of GameTest. */
    private static TrackGraph closedRide() {
        TrackGraph g = new TrackGraph();
        // appendRide returns the ride's two open ends; joining the last end back to the first
        // closes the loop.
        int[] ends = GameTest.appendRide(g, 0, 64);
        TrackTools.connectSmooth(g, ends[1], ends[0]);
        return g;
    }

    private static int firstSegment(TrackGraph g) {
        // The first segment in the graph's iteration order is used as the segment to extract from.
        return g.segments().iterator().next().id();
    }

    @Test
    void compactCodePastesElsewhereIntoARunningRide() {
        TrackGraph g = closedRide();
        String code = Blueprint.encode(Blueprint.extract(g, firstSegment(g)));
        assertTrue(code.startsWith(CompactBlueprint.PREFIX), code);

        TrackCodecs.Snapshot bp = Blueprint.decode(code);
        assertNotNull(bp);
        TrackGraph target = new TrackGraph();
        // The paste goes to a distant spot facing diagonally; the returned list holds the segments
        // created, one per original segment.
        List<Integer> pasted = Blueprint.paste(target, bp, new Vec(300, 80, -120), new Vec(1, 0, 1));
        assertEquals(g.segments().size(), pasted.size());
        TrackTools.Report r = TrackTools.testRun(target, 4);
        assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());

        // Half a code, a body that is not base64 under the right prefix, a short body under
        // another prefix, and plain text all decode to null rather than throwing.
        assertNull(Blueprint.decode(code.substring(0, code.length() / 2)));
        assertNull(Blueprint.decode(CompactBlueprint.PREFIX + "not*base64"));
        assertNull(Blueprint.decode("CC1:AAAA"));
        assertNull(Blueprint.decode("hello"));
    }

    @Test
    void legacyCodeDecodesToTheSameRide() {
        TrackGraph g = closedRide();
        TrackCodecs.Snapshot bp = Blueprint.extract(g, firstSegment(g));
        // encodeV1 writes the legacy prefix, yet the same decode call reads it back.
        String code = Blueprint.encodeV1(bp);
        assertTrue(code.startsWith(Blueprint.PREFIX), code);

        TrackCodecs.Snapshot back = Blueprint.decode(code);
        assertNotNull(back);
        assertSameRide(bp, back);
    }

    @Test
    void snapshotSurvivesJson() {
        TrackGraph g = closedRide();
        List<TrackNode> nodes = new ArrayList<>(g.nodes());
        TrackNode banked = nodes.get(1);
        // 0.1 + 0.2 is not exactly 0.3 as a double, so this roll tests that the JSON keeps every
        // bit. Only this node gets a set roll; the others keep rolling by themselves.
        g.putNode(new TrackNode(banked.id(), banked.pose(), banked.smooth(), 0.1 + 0.2));
        List<TrackSegment> segs = new ArrayList<>(g.segments());
        // The stored segment group, switch states and support edits are filled here so that the
        // JSON must carry them too.
        g.putGroup(g.addGroup(SegmentGroup.Kind.TRANSFER, List.of(segs.get(1).id(), segs.get(2).id())).withState(1));
        g.switchOutStates().put(nodes.get(2).id(), 1);
        g.switchInStates().put(nodes.get(3).id(), 0);
        // 1/3 has no exact double form, which again tests that the support positions are stored
        // exactly.
        g.setSupportEdits(segs.get(0).id(), new SupportEdits(List.of(1.0 / 3), List.of(7.25)));

        TrackCodecs.Snapshot s = TrackCodecs.Snapshot.of(g);
        assertTrue(s.nodes().stream().anyMatch(TrackNode::autoRoll));
        String json = TrackCodecs.SNAPSHOT.encodeStart(JsonOps.INSTANCE, s).getOrThrow().toString();
        TrackCodecs.Snapshot back = TrackCodecs.SNAPSHOT.parse(JsonOps.INSTANCE, JsonParser.parseString(json))
            .getOrThrow();
        assertSameRide(s, back);
        assertEquals(0.1 + 0.2, back.nodes().get(1).roll());
        assertTrue(back.nodes().get(0).autoRoll());
    }

    /**
     * Same nodes (positions and rolls exactly) and the same segments, switches, groups and support
     * edits. Pose normalizes dir and up again when built, so those may move by rounding.
     */
    private static void assertSameRide(TrackCodecs.Snapshot a, TrackCodecs.Snapshot b) {
        assertEquals(a.nodes().size(), b.nodes().size());
        for (int k = 0; k < a.nodes().size(); k++) {
            TrackNode x = a.nodes().get(k), y = b.nodes().get(k);
            assertEquals(x.id(), y.id());
            assertEquals(x.pose().pos(), y.pose().pos());
            assertEquals(0, x.pose().dir().sub(y.pose().dir()).length(), 1e-12);
            assertEquals(0, x.pose().up().sub(y.pose().up()).length(), 1e-12);
            assertEquals(x.smooth(), y.smooth());
            assertEquals(x.roll(), y.roll());
        }
        assertEquals(a.segments(), b.segments());
        // The two id counters are compared together as one pair.
        assertEquals(List.of(a.nextNode(), a.nextSegment()), List.of(b.nextNode(), b.nextSegment()));
        assertEquals(a.switchOut(), b.switchOut());
        assertEquals(a.switchIn(), b.switchIn());
        assertEquals(a.groups(), b.groups());
        assertEquals(a.supports(), b.supports());
    }

    /**
     * Missing optional fields take the mod's defaults: the default look, and a node that is not smooth and rolls by itself.
     * A group kind the mod does not know fails to decode.
     */
    @Test
    void codecDefaults() {
        // The segment JSON has no look field.
        TrackSegment seg = parse(TrackCodecs.SEGMENT,
            "{\"id\":1,\"from\":1,\"to\":2,\"type\":\"CHAIN_LIFT\",\"speed\":3,\"tension\":0.5}").getOrThrow();
        assertEquals(TrackLook.DEFAULT, seg.look());
        // An empty look object decodes to these four values.
        assertEquals(new TrackLook(0, 14, -1, -1), parse(TrackCodecs.LOOK, "{}").getOrThrow());
        // The node JSON has no smooth or roll field.
        TrackNode node = parse(TrackCodecs.NODE,
            "{\"id\":4,\"pose\":{\"pos\":[1,2,3],\"dir\":[0,0,1],\"up\":[0,1,0]}}").getOrThrow();
        assertFalse(node.smooth());
        assertTrue(node.autoRoll());
        // a group kind this version does not know is a decode error, not a crash
        assertTrue(parse(TrackCodecs.GROUP, "{\"id\":1,\"kind\":\"WARP\",\"segments\":[1]}").isError());
    }

    /**
     * Returns a DataResult rather than throwing, so tests can check isError or call getOrThrow.
     */
    private static <A> DataResult<A> parse(Codec<A> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }
}
