package de.bradatix.track;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Blueprints: copy and paste for tracks. A blueprint is a portable bundle of
 * nodes, segments, groups and switch states, normalized around its reference
 * point: the station with the lowest id when one is present, otherwise the
 * given segment. Positions are relative to the start node of that segment and
 * the yaw rotates so that its heading becomes +Z. At paste time the blueprint
 * is rotated to the target heading, shifted and merged into the current graph
 * with fresh ids. The encoded form is the compact "CC2:" string; the legacy
 * "CC1:" form (Base64(gzip(JSON))) can still be decoded. Malformed input
 * decodes to null.
 */
public final class Blueprint {
    public static final String PREFIX = "CC1:";

    private Blueprint() {
    }

    /**
     * Extracts a blueprint from the track connected to segmentId, anchored at
     * its station when one is present.
     */
    public static TrackCodecs.Snapshot extract(TrackGraph g, int segmentId) {
        var segIds = TrackTools.connectedSegments(g, segmentId);
        TrackSegment originSeg = g.segment(segmentId);
        for (int id : segIds) {
            var s = g.segment(id);
            if (s.type() == SegmentType.STATION
                    && (originSeg.type() != SegmentType.STATION || s.id() < originSeg.id())) originSeg = s;
        }
        Pose origin = g.node(originSeg.from()).pose();
        // Heading seen horizontally -> yaw so the heading becomes +Z in the blueprint.
        Vec f = flat(origin.dir());
        double yaw = Math.atan2(f.x(), f.z());
        Map<Integer, Integer> nodeMap = new HashMap<>();
        List<TrackNode> nodes = new ArrayList<>();
        List<TrackSegment> segs = new ArrayList<>();
        for (int id : segIds.stream().sorted().toList()) {
            var s = g.segment(id);
            for (int n : new int[]{s.from(), s.to()}) {
                if (!nodeMap.containsKey(n)) {
                    int nid = nodeMap.size() + 1;
                    nodeMap.put(n, nid);
                    TrackNode src = g.node(n);
                    nodes.add(new TrackNode(nid,
                            transform(src.pose(), origin.pos(), -yaw, Vec.ZERO), src.smooth(), src.roll()));
                }
            }
            segs.add(new TrackSegment(segs.size() + 1, nodeMap.get(s.from()), nodeMap.get(s.to()),
                    s.type(), s.speed(), s.tension(), s.element(), s.look()));
        }
        // Groups whose members are all selected, then the switch states of the copied nodes
        Map<Integer, Integer> segMap = new HashMap<>();
        int k = 0;
        for (int id : segIds.stream().sorted().toList()) segMap.put(id, ++k);
        List<SegmentGroup> groups = new ArrayList<>();
        for (var gr : g.groups()) {
            if (!segIds.containsAll(gr.segments())) continue;
            groups.add(new SegmentGroup(groups.size() + 1, gr.kind(),
                    gr.segments().stream().map(segMap::get).toList(), gr.state()));
        }
        List<Integer> swOut = new ArrayList<>();
        List<Integer> swIn = new ArrayList<>();
        g.switchOutStates().forEach((nid, st) -> {
            if (nodeMap.containsKey(nid)) {
                swOut.add(nodeMap.get(nid));
                swOut.add(st);
            }
        });
        g.switchInStates().forEach((nid, st) -> {
            if (nodeMap.containsKey(nid)) {
                swIn.add(nodeMap.get(nid));
                swIn.add(st);
            }
        });
        return new TrackCodecs.Snapshot(nodes, segs, nodes.size() + 1, segs.size() + 1,
                swOut, swIn, groups);
    }

    /**
     * Pastes a blueprint into the graph at position at, oriented by dir. Only
     * the horizontal direction matters; the blueprint stays upright. Returns
     * the new segment ids.
     */
    public static List<Integer> paste(TrackGraph g, TrackCodecs.Snapshot bp, Vec at, Vec dir) {
        Vec f = flat(dir);
        double yaw = Math.atan2(f.x(), f.z());
        Map<Integer, Integer> nodeMap = new HashMap<>();
        for (TrackNode n : bp.nodes()) {
            var made = g.addNode(transform(n.pose(), Vec.ZERO, yaw, at), n.smooth());
            g.putNode(new TrackNode(made.id(), made.pose(), n.smooth(), n.roll()));
            nodeMap.put(n.id(), made.id());
        }
        Map<Integer, Integer> segMap = new HashMap<>();
        for (TrackSegment s : bp.segments()) {
            var made = g.connectAny(nodeMap.get(s.from()), nodeMap.get(s.to()), s.type(), s.tension());
            g.replaceSegment(made = new TrackSegment(made.id(), made.from(), made.to(), s.type(),
                    s.speed(), s.tension(), s.element(), s.look()));
            segMap.put(s.id(), made.id());
        }
        for (SegmentGroup gr : bp.groups()) {
            var added = g.addGroup(gr.kind(), gr.segments().stream().map(segMap::get).toList());
            g.putGroup(added.withState(gr.state()));
        }
        for (int i = 0; i + 1 < bp.switchOut().size(); i += 2)
            g.switchOutStates().put(nodeMap.get(bp.switchOut().get(i)), bp.switchOut().get(i + 1));
        for (int i = 0; i + 1 < bp.switchIn().size(); i += 2)
            g.switchInStates().put(nodeMap.get(bp.switchIn().get(i)), bp.switchIn().get(i + 1));
        return List.copyOf(segMap.values());
    }

    /** Compact CC2 codec (also reachable directly as CompactBlueprint.encode). */
    public static String encode(TrackCodecs.Snapshot bp) {
        return CompactBlueprint.encode(bp);
    }

    /** Legacy CC1 encoder: Base64(gzip(JSON)). */
    public static String encodeV1(TrackCodecs.Snapshot bp) {
        String json = TrackCodecs.SNAPSHOT.encodeStart(JsonOps.INSTANCE, bp)
                .getOrThrow().toString();
        try {
            var bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a blueprint string; malformed input yields null. */
    public static TrackCodecs.Snapshot decode(String code) {
        try {
            String data = code.trim();
            if (data.startsWith(CompactBlueprint.PREFIX)) return consistent(CompactBlueprint.decode(data));
            if (!data.startsWith(PREFIX)) return null;
            byte[] raw = Base64.getUrlDecoder().decode(data.substring(PREFIX.length()));
            String json;
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                json = new String(gz.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonElement element = JsonParser.parseString(json);
            return consistent(TrackCodecs.SNAPSHOT.parse(JsonOps.INSTANCE, element)
                    .result().orElse(null));
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /** Returns bp if every node and segment reference points into it, otherwise null. */
    private static TrackCodecs.Snapshot consistent(TrackCodecs.Snapshot bp) {
        if (bp == null) return null;
        Set<Integer> nodeIds = new HashSet<>();
        for (TrackNode n : bp.nodes()) nodeIds.add(n.id());
        Set<Integer> segIds = new HashSet<>();
        for (TrackSegment s : bp.segments()) {
            if (!nodeIds.contains(s.from()) || !nodeIds.contains(s.to())) return null;
            segIds.add(s.id());
        }
        for (SegmentGroup gr : bp.groups())
            if (!segIds.containsAll(gr.segments())) return null;
        for (var e : bp.supports())
            if (!segIds.contains(e.segment())) return null;
        for (int i = 0; i + 1 < bp.switchOut().size(); i += 2)
            if (!nodeIds.contains(bp.switchOut().get(i))) return null;
        for (int i = 0; i + 1 < bp.switchIn().size(); i += 2)
            if (!nodeIds.contains(bp.switchIn().get(i))) return null;
        return bp;
    }

    private static Pose transform(Pose p, Vec shift, double yaw, Vec move) {
        return new Pose(rotY(p.pos().sub(shift), yaw).add(move),
                rotY(p.dir(), yaw), rotY(p.up(), yaw));
    }

    private static Vec rotY(Vec v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec(v.x() * c + v.z() * s, v.y(), -v.x() * s + v.z() * c);
    }

    private static Vec flat(Vec d) {
        Vec h = new Vec(d.x(), 0, d.z()).normalize();
        return h == Vec.ZERO ? new Vec(0, 0, 1) : h;
    }
}
