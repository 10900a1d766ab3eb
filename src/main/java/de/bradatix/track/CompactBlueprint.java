/*
 * Turns a track snapshot into a short text code and back again. encode writes the nodes, the
 * element-name table, the segments, the switch pairs, the groups and the support edits, in that
 * fixed order, into one Deflate-compressed binary stream. decode must read them back in exactly
 * the same order. Snapshot ids are replaced by 0-based positions in the stream, so after decoding,
 * nodes and segments are renumbered 1..n in list order. Any exception raised while decoding, such
 * as from truncated data, a bad index or an implausible count, becomes a null result.
 */
package de.bradatix.track;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compact blueprint codec: "CC2:" + Base64(Deflate(binary)). Versus the CC1
 * Base64(gzip(JSON)) form it drops field names, stores node positions as
 * deltas to the previous node in zigzag varints, encodes directions as Int16
 * fixed-point unit vectors, fixed-point positions (cm precision) and tensions
 * (1/1000 precision) and writes segment types as varint ordinals. Element
 * names are collected into a small string table. Counts are checked for
 * plausibility while reading. Versions 2 and 3 of the layout are readable;
 * version 3 adds LED and block fields to the segment look. Malformed input
 * decodes to null.
 */
public final class CompactBlueprint {
    public static final String PREFIX = "CC2:";
    /**
     * Written as the first byte of the stream. decode also accepts 2, whose segment looks carry no
     * LED or block fields.
     */
    private static final int VERSION = 3;
    private static final double POS = 100.0;      // positions: cm precision
    private static final double DIR = 32767.0;    // unit-vector fixed point
    /**
     * Speeds are stored in hundredths: 12.34 is written as 1234.
     */
    private static final double SPEED = 100.0;
    private static final double TENSION = 1000.0;
    private static final double ROLL = 100.0;
    private static final double SUPPORT = 100.0;  // support edit values: 1/100 precision

    private CompactBlueprint() {
    }

    /**
     * Every segment endpoint, group member and support segment must name a node or segment inside
     * bp. The id-to-position maps are unboxed directly, so a missing entry throws; only switch
     * pairs are filtered.
     */
    public static String encode(TrackCodecs.Snapshot bp) {
        try {
            var bytes = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            try (DataOutputStream out = new DataOutputStream(
                    new DeflaterOutputStream(bytes, deflater))) {
                out.writeByte(VERSION);

                // Nodes: indexed by their order, pose as delta-varint
                Map<Integer, Integer> nodeIdx = new HashMap<>();
                // Filled while the segments are written, so that the groups and supports written
                // later can refer to segments by stream position.
                Map<Integer, Integer> segIdx = new HashMap<>();
                varint(out, bp.nodes().size());
                // Holds the previous position in centimetres. It starts at zero, so the first
                // node's delta is its absolute position.
                long px = 0, py = 0, pz = 0;
                for (TrackNode n : bp.nodes()) {
                    nodeIdx.put(n.id(), nodeIdx.size());
                    Pose p = n.pose();
                    long x = Math.round(p.pos().x() * POS), y = Math.round(p.pos().y() * POS),
                            z = Math.round(p.pos().z() * POS);
                    // Example: nodes at x 1.50 and then 1.75 store 150 and then 25. Small steps
                    // between neighbouring nodes give short varints.
                    signed(out, x - px);
                    signed(out, y - py);
                    signed(out, z - pz);
                    px = x;
                    py = y;
                    pz = z;
                    // Both vectors are expected to be unit length, since each component is scaled
                    // by 32767 into a 16-bit short.
                    unit(out, p.dir());
                    unit(out, p.up());
                    // Bit 0 marks a smooth node. Bit 1 marks an explicit roll, which then follows
                    // as a signed value in hundredths.
                    out.writeByte((n.smooth() ? 1 : 0) | (n.autoRoll() ? 0 : 2));
                    if (!n.autoRoll()) signed(out, Math.round(n.roll() * ROLL));
                }

                // String table for element names
                List<String> names = new ArrayList<>();
                // Each distinct element name is stored once, in first-seen order. Segments then
                // store only the name's index.
                for (TrackSegment s : bp.segments())
                    if (!names.contains(s.element())) names.add(s.element());
                varint(out, names.size());
                for (String name : names) out.writeUTF(name);

                varint(out, bp.segments().size());
                for (TrackSegment s : bp.segments()) {
                    segIdx.put(s.id(), segIdx.size());
                    varint(out, nodeIdx.get(s.from()));
                    varint(out, nodeIdx.get(s.to()));
                    // Only ordinals are stored, so reordering the SegmentType constants changes
                    // the meaning of codes that already exist.
                    varint(out, s.type().ordinal());
                    signed(out, Math.round(s.speed() * SPEED));
                    signed(out, Math.round(s.tension() * TENSION));
                    varint(out, names.indexOf(s.element()));
                    TrackLook l = s.look();
                    signed(out, l.style());
                    signed(out, l.spine());
                    signed(out, l.rails());
                    signed(out, l.support());
                    out.writeBoolean(l.hanging());
                    // These fields exist from version 3 on. decode reads them only when the
                    // version byte is at least 3.
                    signed(out, l.led());
                    out.writeUTF(l.railBlock());
                    out.writeUTF(l.supportBlock());
                }

                // Switch pairs whose node is not part of this snapshot are dropped, not treated as
                // errors.
                pairs(out, bp.switchOut(), nodeIdx);
                pairs(out, bp.switchIn(), nodeIdx);

                varint(out, bp.groups().size());
                for (SegmentGroup gr : bp.groups()) {
                    // The group id is written unchanged, and decode keeps it; only member segments
                    // are remapped.
                    signed(out, gr.id());
                    varint(out, gr.kind().ordinal());
                    varint(out, gr.segments().size());
                    for (int id : gr.segments()) varint(out, segIdx.get(id));
                    // The state goes through the unsigned varint. Because the reader rejects
                    // values outside 0..1,000,000, only states in that range decode.
                    varint(out, gr.state());
                }

                varint(out, bp.supports().size());
                for (var e : bp.supports()) {
                    varint(out, segIdx.get(e.segment()));
                    doubles(out, e.removed());
                    doubles(out, e.added());
                }
            } finally {
                // Closing the stream does not end a deflater it was handed.
                deflater.end();
            }
            return PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory, cannot fail
        }
    }

    /** Decodes a compact blueprint; anything malformed yields null. */
    public static TrackCodecs.Snapshot decode(String code) {
        try {
            // The first four characters are cut off without being checked. A string shorter than
            // that throws here, which gives null.
            byte[] raw = Base64.getUrlDecoder().decode(code.trim().substring(PREFIX.length()));
            try (DataInputStream in = new DataInputStream(
                    new InflaterInputStream(new ByteArrayInputStream(raw)))) {
                int version = in.readUnsignedByte();
                if (version != 2 && version != VERSION) return null;

                int nodeCount = varint(in);
                List<TrackNode> nodes = new ArrayList<>();
                long px = 0, py = 0, pz = 0;
                for (int i = 0; i < nodeCount; i++) {
                    // Mirrors encode: the deltas are summed back into absolute centimetres before
                    // being divided by 100.
                    px += signed(in);
                    py += signed(in);
                    pz += signed(in);
                    Vec pos = new Vec(px / POS, py / POS, pz / POS);
                    Vec dir = unit(in), up = unit(in);
                    int flags = in.readUnsignedByte();
                    // When bit 1 is clear, no roll value is present in the stream and the node
                    // gets NaN.
                    double roll = (flags & 2) != 0 ? signed(in) / ROLL : Double.NaN;
                    nodes.add(new TrackNode(i + 1, new Pose(pos, dir, up),
                            (flags & 1) != 0, roll));
                }

                int nameCount = varint(in);
                List<String> names = new ArrayList<>();
                for (int i = 0; i < nameCount; i++) names.add(in.readUTF());

                int segCount = varint(in);
                List<TrackSegment> segs = new ArrayList<>();
                SegmentType[] types = SegmentType.values();
                for (int i = 0; i < segCount; i++) {
                    int from = varint(in) + 1, to = varint(in) + 1; // stream indices are 0-based, ids 1-based
                    // The unsigned varint is never negative, so from and to are at least 1. Only
                    // the upper bound needs checking.
                    if (from > nodeCount || to > nodeCount) return null;
                    // An ordinal past the end maps to the last constant rather than failing the
                    // decode.
                    SegmentType type = types[Math.min(varint(in), types.length - 1)];
                    double speed = signed(in) / SPEED;
                    double tension = signed(in) / TENSION;
                    // A name index outside the table throws IndexOutOfBoundsException, which makes
                    // the whole decode return null.
                    String element = names.get(varint(in));
                    TrackLook look = new TrackLook((int) signed(in), (int) signed(in),
                            (int) signed(in), (int) signed(in), in.readBoolean());
                    if (version >= 3) {
                        look = new TrackLook(look.style(), look.spine(), look.rails(),
                                look.support(), look.hanging(), (int) signed(in), in.readUTF(), in.readUTF());
                    }
                    segs.add(new TrackSegment(i + 1, from, to, type, speed, tension, element, look));
                }

                List<Integer> switchOut = pairs(in);
                List<Integer> switchIn = pairs(in);
                // Checks only the node entries of each pair; the states are not limited.
                if (!nodesWithin(switchOut, nodeCount) || !nodesWithin(switchIn, nodeCount)) return null;

                int groupCount = varint(in);
                List<SegmentGroup> groups = new ArrayList<>();
                SegmentGroup.Kind[] kinds = SegmentGroup.Kind.values();
                for (int i = 0; i < groupCount; i++) {
                    int id = (int) signed(in);
                    SegmentGroup.Kind kind = kinds[Math.min(varint(in), kinds.length - 1)];
                    int n = varint(in);
                    List<Integer> members = new ArrayList<>();
                    for (int k = 0; k < n; k++) {
                        int member = varint(in) + 1;
                        if (member > segCount) return null;
                        members.add(member);
                    }
                    groups.add(new SegmentGroup(id, kind, members, varint(in)));
                }

                int supportCount = varint(in);
                List<TrackCodecs.SupportEdit> supports = new ArrayList<>();
                for (int i = 0; i < supportCount; i++) {
                    int segment = varint(in) + 1; // stream index is 0-based, id 1-based
                    if (segment > segCount) return null;
                    supports.add(new TrackCodecs.SupportEdit(segment,
                            doubles(in), doubles(in)));
                }

                // The next free ids are one past the highest id, the same convention extract uses
                // with nodes.size() + 1.
                return new TrackCodecs.Snapshot(nodes, segs,
                        nodeCount + 1, segCount + 1, switchOut, switchIn, groups, supports);
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    // --- primitive codecs ------------------------------------------------

    private static void pairs(DataOutputStream out, List<Integer> flat, Map<Integer, Integer> nodeIdx)
            throws IOException {
        // (node, state) pairs; drop pairs pointing at nodes outside the copy
        List<int[]> valid = new ArrayList<>();
        // A trailing unpaired element in an odd-length list is ignored.
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            Integer idx = nodeIdx.get(flat.get(i));
            if (idx != null) valid.add(new int[]{idx, flat.get(i + 1)});
        }
        varint(out, valid.size());
        for (int[] p : valid) {
            varint(out, p[0]);
            signed(out, p[1]);
        }
    }

    private static List<Integer> pairs(DataInputStream in) throws IOException {
        int n = varint(in);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(varint(in) + 1); // stream index is 0-based, node id 1-based
            out.add((int) signed(in));
        }
        return out;
    }

    /**
     * Checks only the node entries, which sit at even positions. Ids below 1 cannot occur, because
     * pairs(in) adds 1.
     */
    private static boolean nodesWithin(List<Integer> flat, int nodeCount) {
        for (int i = 0; i + 1 < flat.size(); i += 2)
            if (flat.get(i) > nodeCount) return false;
        return true;
    }

    private static void doubles(DataOutputStream out, List<Double> values) throws IOException {
        varint(out, values.size());
        // Support edit values are stored in hundredths: 0.255 becomes 26 (Math.round(25.5)).
        for (double v : values) signed(out, Math.round(v * SUPPORT));
    }

    private static List<Double> doubles(DataInputStream in) throws IOException {
        int n = varint(in);
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(signed(in) / SUPPORT);
        return out;
    }

    private static void unit(DataOutputStream out, Vec v) throws IOException {
        // Components in [-1, 1] map to -32767..32767, which fits a signed short. For example, 0.5
        // becomes 16384.
        out.writeShort((int) Math.round(v.x() * DIR));
        out.writeShort((int) Math.round(v.y() * DIR));
        out.writeShort((int) Math.round(v.z() * DIR));
    }

    private static Vec unit(DataInputStream in) throws IOException {
        // Normalizing removes the small length error left by rounding each component to 1/32767.
        return new Vec(in.readShort() / DIR, in.readShort() / DIR, in.readShort() / DIR).normalize();
    }

    private static void varint(DataOutputStream out, long v) throws IOException {
        // Emits 7 bits per byte, low bits first, with 0x80 marking that more bytes follow.
        // Example: 300 becomes 0xAC 0x02. A negative long takes ten bytes.
        while ((v & ~0x7FL) != 0) {
            out.writeByte((int) ((v & 0x7FL) | 0x80));
            v >>>= 7;
        }
        out.writeByte((int) v);
    }

    private static int varint(DataInputStream in) throws IOException {
        long v = varlong(in);
        // Counts and indices are read through this check, so a corrupted count cannot drive a read
        // loop of millions of entries.
        if (v < 0 || v > 1_000_000) throw new IOException("Anzahl unplausibel");
        return (int) v;
    }

    private static long varlong(DataInputStream in) throws IOException {
        long v = 0;
        // Reads at most ten bytes, enough for 64 bits. An eleventh continuation byte is an error.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            v |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IOException("Zahl zu lang");
    }

    private static void signed(DataOutputStream out, long v) throws IOException {
        // Zigzag maps small magnitudes of either sign to small unsigned values: 0→0, -1→1, 1→2,
        // -2→3.
        varint(out, (v << 1) ^ (v >> 63));
    }

    private static long signed(DataInputStream in) throws IOException {
        long v = varlong(in);
        // Reverses the zigzag: 3 gives (3 >>> 1) ^ -1, which is -2, and 4 gives 2.
        return (v >>> 1) ^ -(v & 1);
    }
}
