/*
 * Defines Mojang serialization codecs that turn the track graph into plain lists and records for
 * the save file and back. Small codecs for vectors, poses, nodes, looks, segments, groups and
 * support edits nest inside SNAPSHOT. Snapshot.of copies a TrackGraph's nodes, segments, id
 * counters, switch states, groups and support edits into one record, and applyTo writes them back
 * into a graph. Switch-state maps travel as flat integer lists. Most fields are optional with
 * defaults, so saves that lack them still decode.
 */
package de.bradatix.track;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Codecs so the graph can live in the save file.
 */
public final class TrackCodecs {
    private TrackCodecs() {}

    /**
     * A vector is stored as a list of exactly three doubles read as x, y, z; listOf(3, 3) makes
     * any other length a decode error.
     */
    public static final Codec<Vec> VEC = Codec.DOUBLE.listOf(3, 3)
        .xmap(l -> new Vec(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x(), v.y(), v.z()));

    public static final Codec<Pose> POSE = RecordCodecBuilder.create(i -> i.group(
        VEC.fieldOf("pos").forGetter(Pose::pos),
        VEC.fieldOf("dir").forGetter(Pose::dir),
        VEC.fieldOf("up").forGetter(Pose::up)
    ).apply(i, Pose::new));

    /**
     * roll is written only when the node is not autoRoll. On decode, a missing roll becomes NaN as
     * the roll passed to the TrackNode constructor, and a missing smooth becomes false.
     */
    public static final Codec<TrackNode> NODE = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("id").forGetter(TrackNode::id),
        POSE.fieldOf("pose").forGetter(TrackNode::pose),
        Codec.BOOL.optionalFieldOf("smooth", false).forGetter(TrackNode::smooth),
        Codec.DOUBLE.optionalFieldOf("roll")
            .forGetter(n -> n.autoRoll() ? Optional.empty() : Optional.of(n.roll()))
    ).apply(i, (id, pose, smooth, roll) -> new TrackNode(id, pose, smooth, roll.orElse(Double.NaN))));

    /**
     * An unknown type name decodes as NORMAL instead of failing, unlike the group kind below.
     * Encoding writes the enum name, so a known type survives a round trip unchanged.
     */
    public static final Codec<SegmentType> SEGMENT_TYPE = Codec.STRING.xmap(s -> {
        try { return SegmentType.valueOf(s); } catch (IllegalArgumentException e) { return SegmentType.NORMAL; }
    }, SegmentType::name);

    /**
     * Every look field is optional: absent ints take the TrackLook constants shown, hanging
     * defaults to false, and both block names default to the empty string.
     */
    public static final Codec<TrackLook> LOOK = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("style", TrackLook.STEEL).forGetter(TrackLook::style),
        Codec.INT.optionalFieldOf("spine", TrackLook.DEFAULT_SPINE).forGetter(TrackLook::spine),
        Codec.INT.optionalFieldOf("rails", TrackLook.NATURAL).forGetter(TrackLook::rails),
        Codec.INT.optionalFieldOf("support", TrackLook.NATURAL).forGetter(TrackLook::support),
        Codec.BOOL.optionalFieldOf("hanging", false).forGetter(TrackLook::hanging),
        Codec.INT.optionalFieldOf("led", TrackLook.NATURAL).forGetter(TrackLook::led),
        Codec.STRING.optionalFieldOf("rail_block", "").forGetter(TrackLook::railBlock),
        Codec.STRING.optionalFieldOf("support_block", "").forGetter(TrackLook::supportBlock)
    ).apply(i, TrackLook::new));

    /**
     * id, from, to, type, speed and tension must be present; a segment without a look object gets
     * TrackLook.DEFAULT, and a missing element becomes the empty string.
     */
    public static final Codec<TrackSegment> SEGMENT = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("id").forGetter(TrackSegment::id),
        Codec.INT.fieldOf("from").forGetter(TrackSegment::from),
        Codec.INT.fieldOf("to").forGetter(TrackSegment::to),
        SEGMENT_TYPE.fieldOf("type").forGetter(TrackSegment::type),
        Codec.DOUBLE.fieldOf("speed").forGetter(TrackSegment::speed),
        Codec.DOUBLE.fieldOf("tension").forGetter(TrackSegment::tension),
        Codec.STRING.optionalFieldOf("element", "").forGetter(TrackSegment::element),
        LOOK.optionalFieldOf("look", TrackLook.DEFAULT).forGetter(TrackSegment::look)
    ).apply(i, TrackSegment::new));

    /**
     * Kind names have no fallback, so a name outside SegmentGroup.Kind is a decode error. state
     * defaults to 0.
     */
    public static final Codec<SegmentGroup> GROUP = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("id").forGetter(SegmentGroup::id),
        Codec.STRING.comapFlatMap(s -> {
            // comapFlatMap turns the valueOf exception into a DataResult error carrying the bad
            // name, so decoding the whole snapshot reports failure.
            try { return DataResult.success(SegmentGroup.Kind.valueOf(s)); }
            catch (IllegalArgumentException e) { return DataResult.<SegmentGroup.Kind>error(() -> "Unknown group kind " + s); }
        }, Enum::name).fieldOf("kind").forGetter(SegmentGroup::kind),
        Codec.INT.listOf().fieldOf("segments").forGetter(SegmentGroup::segments),
        Codec.INT.optionalFieldOf("state", 0).forGetter(SegmentGroup::state)
    ).apply(i, SegmentGroup::new));

    /**
     * Support edits for one segment, as lists of removed and added positions; either list may be
     * absent in the save and then decodes as empty.
     */
    public record SupportEdit(int segment, List<Double> removed, List<Double> added) {}
    public static final Codec<SupportEdit> SUPPORT_EDIT = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("seg").forGetter(SupportEdit::segment),
        Codec.DOUBLE.listOf().optionalFieldOf("removed", List.of()).forGetter(SupportEdit::removed),
        Codec.DOUBLE.listOf().optionalFieldOf("added", List.of()).forGetter(SupportEdit::added)
    ).apply(i, SupportEdit::new));

    /**
     * Component order matches the SNAPSHOT codec group, whose apply uses this canonical
     * constructor.
     */
    public record Snapshot(List<TrackNode> nodes, List<TrackSegment> segments,
                           int nextNode, int nextSegment,
                           // flattened [key,state,key,state,...] pairs -
                           // a codec-friendly map
                           List<Integer> switchOut, List<Integer> switchIn,
                           List<SegmentGroup> groups, List<SupportEdit> supports) {

        /** Snapshot without switch states, groups or support edits. */
        public Snapshot(List<TrackNode> nodes, List<TrackSegment> segments,
                        int nextNode, int nextSegment) {
            // The shorter constructors fill the missing parts with empty lists, so their loops in
            // applyTo run zero times.
            this(nodes, segments, nextNode, nextSegment, List.of(), List.of(), List.of(), List.of());
        }

        /** Snapshot without support edits. */
        public Snapshot(List<TrackNode> nodes, List<TrackSegment> segments,
                        int nextNode, int nextSegment,
                        List<Integer> switchOut, List<Integer> switchIn,
                        List<SegmentGroup> groups) {
            this(nodes, segments, nextNode, nextSegment, switchOut, switchIn, groups, List.of());
        }

        /**
         * Nodes, segments and groups go through List.copyOf, so later changes to the graph's own
         * lists do not reach the snapshot; switch maps and support edits are rebuilt into new
         * lists.
         */
        public static Snapshot of(TrackGraph g) {
            List<SupportEdit> supports = new ArrayList<>();
            g.supportEditMap().forEach((seg, e) ->
                supports.add(new SupportEdit(seg, e.removed(), e.added())));
            return new Snapshot(List.copyOf(g.nodes()), List.copyOf(g.segments()),
                g.nextNodeId(), g.nextSegmentId(),
                flatten(g.switchOutStates()), flatten(g.switchInStates()),
                List.copyOf(g.groups()), supports);
        }

        /**
         * Each entry becomes key then value: the map {5→1, 7→0} yields [5, 1, 7, 0], in the map's
         * iteration order.
         */
        private static List<Integer> flatten(Map<Integer, Integer> m) {
            List<Integer> out = new ArrayList<>();
            m.forEach((k, v) -> { out.add(k); out.add(v); });
            return out;
        }

        public void applyTo(TrackGraph g) {
            // Nodes and segments are loaded and counters set before switch states, groups and
            // support edits are put into the graph.
            g.load(nodes, segments);
            g.setCounters(nextNode, nextSegment);
            // The i + 1 < size bound reads whole pairs only; an odd-length list such as [5, 1, 7]
            // puts 5→1 and ignores the trailing 7.
            for (int i = 0; i + 1 < switchOut.size(); i += 2) g.switchOutStates().put(switchOut.get(i), switchOut.get(i + 1));
            for (int i = 0; i + 1 < switchIn.size(); i += 2) g.switchInStates().put(switchIn.get(i), switchIn.get(i + 1));
            for (var group : groups) g.putGroup(group);
            // Each saved edit is rebuilt as a SupportEdits value keyed by its segment id.
            for (var e : supports) g.setSupportEdits(e.segment(), new SupportEdits(e.removed(), e.added()));
        }
    }

    /**
     * next_node and next_segment default to 1 when absent; nodes and segments are required, and
     * the remaining lists default to empty.
     */
    public static final Codec<Snapshot> SNAPSHOT = RecordCodecBuilder.create(i -> i.group(
        NODE.listOf().fieldOf("nodes").forGetter(Snapshot::nodes),
        SEGMENT.listOf().fieldOf("segments").forGetter(Snapshot::segments),
        Codec.INT.optionalFieldOf("next_node", 1).forGetter(Snapshot::nextNode),
        Codec.INT.optionalFieldOf("next_segment", 1).forGetter(Snapshot::nextSegment),
        Codec.INT.listOf().optionalFieldOf("switch_out", List.of()).forGetter(Snapshot::switchOut),
        Codec.INT.listOf().optionalFieldOf("switch_in", List.of()).forGetter(Snapshot::switchIn),
        GROUP.listOf().optionalFieldOf("groups", List.of()).forGetter(Snapshot::groups),
        SUPPORT_EDIT.listOf().optionalFieldOf("supports", List.of()).forGetter(Snapshot::supports)
    ).apply(i, Snapshot::new));
}
