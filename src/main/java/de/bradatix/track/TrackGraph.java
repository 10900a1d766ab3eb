package de.bradatix.track;

import de.bradatix.math.Frame;
import de.bradatix.math.Pose;
import de.bradatix.math.SegmentCurve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Track network: nodes connected by segments, with switch positions, segment
 * groups and per-segment support edits.
 */
public class TrackGraph {

	private final Map<Integer, TrackNode> nodes = new LinkedHashMap<>();
	private final Map<Integer, TrackSegment> segments = new LinkedHashMap<>();
	/**
	 * Cache keyed by segment id, built from both endpoint poses and the tension; every edit to a
	 * segment or one of its endpoint nodes must drop the entry.
	 */
	private final Map<Integer, SegmentCurve> curves = new HashMap<>();
	/**
	 * Raw switch positions by node id, reduced modulo the current option count when read, so a
	 * stored value outlives changes to the option set.
	 */
	private final Map<Integer, Integer> switchOut = new HashMap<>();
	private final Map<Integer, Integer> switchIn = new HashMap<>();
	private final Map<Integer, SegmentGroup> groups = new LinkedHashMap<>();
	private final Map<Integer, SupportEdits> supportEdits = new HashMap<>();
	private int nextNodeId = 1;
	private int nextSegmentId = 1;
	private int nextGroupId = 1;

	public Collection<TrackNode> nodes() {
		return nodes.values();
	}

	public Collection<TrackSegment> segments() {
		return segments.values();
	}

	public TrackNode node(int id) {
		return nodes.get(id);
	}

	public TrackSegment segment(int id) {
		return segments.get(id);
	}

	public Collection<SegmentGroup> groups() {
		return groups.values();
	}

	/**
	 * Per-segment raw support drags, by segment id. An empty entry is absent.
	 */
	public Map<Integer, SupportEdits> supportEditMap() {
		return supportEdits;
	}

	/**
	 * Raw support drags for a segment, or {@link SupportEdits#NONE}.
	 */
	public SupportEdits supportEdits(int segmentId) {
		return supportEdits.getOrDefault(segmentId, SupportEdits.NONE);
	}

	public void setSupportEdits(int segmentId, SupportEdits edits) {
		if (edits == null || edits.isEmpty())
			supportEdits.remove(segmentId);
		else
			supportEdits.put(segmentId, edits);
	}

	/**
	 * Switch positions per branching node (index into its outgoing options).
	 */
	public Map<Integer, Integer> switchOutStates() {
		return switchOut;
	}

	public Map<Integer, Integer> switchInStates() {
		return switchIn;
	}

	public TrackNode addNode(Pose pose) {
		return addNode(pose, false);
	}

	public TrackNode addNode(Pose pose, boolean smooth) {
		var n = new TrackNode(nextNodeId++, pose, smooth, Double.NaN);
		nodes.put(n.id(), n);
		return n;
	}

	/**
	 * Replaces a node's pose (handle drags; the id - and connectors - stay).
	 */
	public void updateNode(int id, Pose pose) {
		var old = nodes.get(id);
		if (old != null)
			putNode(old.withPose(pose));
	}

	/**
	 * Replaces a whole node (pose/smooth/roll edits).
	 */
	public void putNode(TrackNode node) {
		var id = node.id();
		nodes.put(id, node);
		// A curve depends on both endpoint poses, so every segment touching this node loses its
		// cached curve.
		for (var seg : segments.values())
			if (seg.from() == id || seg.to() == id)
				curves.remove(seg.id());
	}

	public void removeNode(int id) {
		nodes.remove(id);
		switchOut.remove(id);
		switchIn.remove(id);
		var removed = new ArrayList<Integer>();
		segments.values().removeIf(seg -> {
			var hit = seg.from() == id || seg.to() == id;
			if (hit) {
				curves.remove(seg.id());
				removed.add(seg.id());
			}
			return hit;
		});
		// A group is dropped whole when any of its member segments goes.
		removed.forEach(this::dropFromGroups);
	}

	/**
	 * Connects two nodes (type/speed from the type's defaults, tension given).
	 * Null for missing nodes, self-loops, or an occupied source/target - at most
	 * one outgoing per source and one incoming per target.
	 */
	public TrackSegment connect(int from, int to, SegmentType type, double tension) {
		// Only visible connectors count as occupying, so a hidden group option never blocks a new
		// connection.
		if (outgoingAll(from).size() > 0 || incomingAll(to).size() > 0)
			return null;
		return connectAny(from, to, type, tension);
	}

	/**
	 * Connects regardless of occupancy - only structural rules hold (existing
	 * nodes, no self-loop).
	 */
	public TrackSegment connectAny(int from, int to, SegmentType type, double tension) {
		if (from == to || !nodes.containsKey(from) || !nodes.containsKey(to))
			return null;
		var seg = new TrackSegment(nextSegmentId++, from, to, type, type.defaultSpeed, tension, "");
		segments.put(seg.id(), seg);
		return seg;
	}

	/**
	 * Replaces a segment (type/speed/tension edits; the id - and connectors -
	 * stay). A tension change invalidates the segment's cached curve.
	 */
	public void replaceSegment(TrackSegment seg) {
		if (segments.containsKey(seg.id())) {
			segments.put(seg.id(), seg);
			curves.remove(seg.id());
		}
	}

	public void removeSegment(int id) {
		segments.remove(id);
		curves.remove(id);
		dropFromGroups(id);
	}

	private void dropFromGroups(int segId) {
		groups.values().removeIf(g -> g.segments().contains(segId));
	}

	/**
	 * Appends a chain of poses at a node, each connected with the given tension.
	 *
	 * @return the last node (or the start when poses is empty)
	 */
	public TrackNode append(int fromNode, List<Pose> poses, double tension) {
		return append(fromNode, poses, tension, "");
	}

	/**
	 * Appends a chain whose segments carry the given element label.
	 */
	public TrackNode append(int fromNode, List<Pose> poses, double tension, String element) {
		int prev = fromNode;
		// Returned unchanged when poses is empty, which is null for an unknown fromNode.
		var last = nodes.get(fromNode);
		for (var p : poses) {
			last = addNode(p);
			// Null when prev already has a visible outgoing segment; the new node is still added
			// and the chain continues from it, unlabelled.
			var seg = connect(prev, last.id(), SegmentType.NORMAL, tension);
			if (seg != null && !element.isEmpty())
				replaceSegment(seg.withElement(element));
			prev = last.id();
		}
		return last;
	}

	public SegmentGroup addGroup(SegmentGroup.Kind kind, List<Integer> segs) {
		var g = new SegmentGroup(nextGroupId++, kind, List.copyOf(segs), 0);
		groups.put(g.id(), g);
		return g;
	}

	/**
	 * Adds or replaces a group with its own id.
	 */
	public void putGroup(SegmentGroup g) {
		groups.put(g.id(), g);
		// Keeps addGroup from reusing an id handed in here.
		nextGroupId = Math.max(nextGroupId, g.id() + 1);
	}

	public SegmentGroup groupOf(int segmentId) {
		for (var g : groups.values())
			if (g.segments().contains(segmentId))
				return g;
		return null;
	}

	/**
	 * A grouped segment is hidden while it is not the group's active option -
	 * hidden segments are skipped when listing connectors and travelling.
	 */
	public boolean hidden(int segmentId) {
		var g = groupOf(segmentId);
		// active() is the segment id that the group's state selects; every other member is hidden.
		return g != null && g.active() != segmentId;
	}

	/**
	 * The visible outgoing connectors of a node by id (active option of groups
	 * only).
	 */
	public List<TrackSegment> outgoingAll(int node) {
		var out = new ArrayList<TrackSegment>();
		for (var s : segments.values())
			if (s.from() == node && !hidden(s.id()))
				out.add(s);
		// Sorting by id fixes the option order independent of map order, so a switch position
		// keeps indexing the same connector after load.
		out.sort(Comparator.comparingInt(TrackSegment::id));
		return out;
	}

	public List<TrackSegment> incomingAll(int node) {
		var in = new ArrayList<TrackSegment>();
		for (var s : segments.values())
			if (s.to() == node && !hidden(s.id()))
				in.add(s);
		in.sort(Comparator.comparingInt(TrackSegment::id));
		return in;
	}

	public boolean isSwitch(int node) {
		return outgoingAll(node).size() > 1 || incomingAll(node).size() > 1;
	}

	public void setSwitch(int node, int position) {
		// A node branching both ways stores outgoing positions only; the value is kept unreduced.
		if (outgoingAll(node).size() > 1)
			switchOut.put(node, position);
		else if (incomingAll(node).size() > 1)
			switchIn.put(node, position);
	}

	/**
	 * The active option index (modulo the current set, so stale values degrade to 0).
	 */
	public int switchPosition(int node) {
		if (outgoingAll(node).size() > 1)
			return switchOut.getOrDefault(node, 0) % outgoingAll(node).size();
		if (incomingAll(node).size() > 1)
			return switchIn.getOrDefault(node, 0) % incomingAll(node).size();
		return 0;
	}

	/**
	 * Trails an incoming switch position through a segment ending at the node.
	 *
	 * @return whether the position changed
	 */
	public boolean trailThrough(int node, int fromSegment) {
		var in = incomingAll(node);
		for (int i = 0; i < in.size(); i++) {
			if (in.get(i).id() == fromSegment) {
				var old = switchIn.put(node, i);
				// An absent entry read as position 0, so a first write reports a change only for i
				// != 0.
				return old == null ? i != 0 : old != i;
			}
		}
		return false;
	}

	/**
	 * Trails an outgoing switch position backwards through a segment starting at
	 * the node.
	 *
	 * @return whether the position changed
	 */
	public boolean trailBackThrough(int node, int fromSegment) {
		var out = outgoingAll(node);
		for (int i = 0; i < out.size(); i++) {
			if (out.get(i).id() == fromSegment) {
				var old = switchOut.put(node, i);
				return old == null ? i != 0 : old != i;
			}
		}
		return false;
	}

	/**
	 * A copy of the graph: nodes, segments, switch states, groups, support edits
	 * and id counters.
	 */
	public TrackGraph copy() {
		var g = new TrackGraph();
		// load clears switch states, groups and edits and resets counters, so those are copied
		// afterwards; the counters go last because load derives them from the highest ids, which
		// may be lower than ours after deletions.
		g.load(nodes.values(), segments.values());
		g.switchOut.putAll(switchOut);
		g.switchIn.putAll(switchIn);
		for (var gr : groups.values())
			g.putGroup(gr);
		g.supportEdits.putAll(supportEdits);
		g.nextNodeId = nextNodeId;
		g.nextSegmentId = nextSegmentId;
		g.nextGroupId = nextGroupId;
		return g;
	}

	/**
	 * Replaces the current structure with another graph's, keeping this instance.
	 * Id counters stay monotone (never lowered), so restoring an old snapshot can
	 * never hand out ids colliding with newer ones.
	 */
	public void restore(TrackGraph other) {
		// Captured before load, which resets the counters.
		int n = Math.max(nextNodeId, other.nextNodeId);
		int s = Math.max(nextSegmentId, other.nextSegmentId);
		int g = Math.max(nextGroupId, other.nextGroupId);
		load(other.nodes.values(), other.segments.values());
		switchOut.putAll(other.switchOut);
		switchIn.putAll(other.switchIn);
		for (var gr : other.groups.values())
			putGroup(gr);
		supportEdits.putAll(other.supportEdits);
		// Never lowered: at 50 here and 30 in the snapshot, the next node id stays 50.
		nextNodeId = Math.max(nextNodeId, n);
		nextSegmentId = Math.max(nextSegmentId, s);
		nextGroupId = Math.max(nextGroupId, g);
	}

	public int nextNodeId() {
		return nextNodeId;
	}

	public int nextSegmentId() {
		return nextSegmentId;
	}

	public void setCounters(int nodeId, int segmentId) {
		nextNodeId = Math.max(nextNodeId, nodeId);
		nextSegmentId = Math.max(nextSegmentId, segmentId);
	}

	/**
	 * Replaces the whole graph (ids preserved). Switch states, groups and support
	 * edits are cleared; id counters restart just past the loaded ids.
	 */
	public void load(Collection<TrackNode> newNodes, Collection<TrackSegment> newSegments) {
		// Copied before clearing, so this graph's own nodes()/segments() views can be passed in.
		var nodeCopy = List.copyOf(newNodes);
		var segCopy = List.copyOf(newSegments);
		nodes.clear();
		segments.clear();
		curves.clear();
		switchOut.clear();
		switchIn.clear();
		groups.clear();
		supportEdits.clear();
		nextNodeId = 1;
		nextSegmentId = 1;
		nextGroupId = 1;
		for (var n : nodeCopy) {
			nodes.put(n.id(), n);
			// Ids 3 and 7 give a next id of 8.
			nextNodeId = Math.max(nextNodeId, n.id() + 1);
		}
		for (var s : segCopy) {
			segments.put(s.id(), s);
			nextSegmentId = Math.max(nextSegmentId, s.id() + 1);
		}
	}

	// --- travel ---

	/**
	 * The visible option leaving a node for travel, chosen by its switch position.
	 */
	public TrackSegment outgoing(int node) {
		var out = outgoingAll(node);
		if (out.isEmpty())
			return null;
		if (out.size() == 1)
			return out.getFirst();
		// Same modulo rule as switchPosition.
		return out.get(switchOut.getOrDefault(node, 0) % out.size());
	}

	/**
	 * The visible option entering a node.
	 */
	public TrackSegment incoming(int node) {
		var in = incomingAll(node);
		if (in.isEmpty())
			return null;
		if (in.size() == 1)
			return in.getFirst();
		return in.get(switchIn.getOrDefault(node, 0) % in.size());
	}

	/**
	 * The segment's curve with its tension handles (cached).
	 */
	public SegmentCurve curve(int segmentId) {
		return curves.computeIfAbsent(segmentId, id -> {
			var seg = segments.get(id);
			var a = nodes.get(seg.from()).pose();
			var b = nodes.get(seg.to()).pose();
			return new SegmentCurve(
					a.pos(), a.dir(), a.up(),
					b.pos(), b.dir(), b.up(),
					seg.tension());
		});
	}

	/**
	 * The frame at a position on the network.
	 */
	public Frame frameAt(TrackPos pos) {
		return curve(pos.segment()).frameAt(pos.s());
	}

	/**
	 * blocked is true when clamped at an open end, when the start segment is unknown, or when the
	 * step guard ran out.
	 */
	public record Move(TrackPos pos, boolean blocked) {
	}

	/**
	 * Moves delta blocks along the network and reports whether the end of the
	 * track is reached. An open end blocks and clamps, a fork takes the visible
	 * connector chosen by its switch position.
	 */
	public Move move(TrackPos start, double delta) {
		// An unknown segment leaves the position unchanged.
		if (!segments.containsKey(start.segment()))
			return new Move(start, true);
		int seg = start.segment();
		// Negative delta moves backwards.
		double s = start.s() + delta;
		// Bounds the walk when many segments are very short; running out clamps onto the current
		// segment and reports blocked.
		for (int guard = 0; guard < 10000; guard++) {
			double len = curve(seg).length();
			// s equal to len stays on this segment. Length 4 and s 6 continue at s 2 on the next
			// segment.
			if (s > len) {
				var next = outgoing(segments.get(seg).to());
				if (next == null)
					return new Move(new TrackPos(seg, len), true);
				s -= len;
				seg = next.id();
			} else if (s < 0) {
				var prev = incoming(segments.get(seg).from());
				if (prev == null)
					return new Move(new TrackPos(seg, 0), true);
				// s -0.5 with a previous length of 3 lands at 2.5.
				seg = prev.id();
				s += curve(seg).length();
			} else {
				return new Move(new TrackPos(seg, s), false);
			}
		}
		return new Move(new TrackPos(seg, Math.max(0, Math.min(s, curve(seg).length()))), true);
	}
}
