/*
 * Holds the ready-made coaster designs and turns a Design into nodes and segments in a TrackGraph.
 * build hands each of the five predefined constants to its dedicated builder; where that builder
 * only builds toward +Z, it turns the result with facing. Any other Design is assembled
 * generically from its elements and return points, then closed with a smooth segment back to the
 * first node. Every path returns the start node and station segment ids. The generic path throws
 * when the first segment is not a station.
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

import java.util.List;

/**
 * Vordefinierte Bahn-Entwürfe.
 * Entwürfe ohne eigenen Bauplan werden über TrackTools aus ihren Elementen
 * und Rückkehrpunkten zusammengesetzt und zum Startknoten geschlossen.
 */
public final class CoasterDesigns {

	private CoasterDesigns() {
	}

	/**
	 * Entwurf: Elemente ab der Station, Rückkehrpunkte relativ zum Start;
	 * bei tireReturn werden die schlichten Stücke vor dem Schluss zu Bremsen.
	 */
	public record Design(String name, List<ElementKind> elements, List<Vec> returnPoints, boolean tireReturn) {

		/**
		 * Short form with tireReturn false, as FAMILY and LOOPER use.
		 */
		public Design(String name, List<ElementKind> elements, List<Vec> returnPoints) {
			this(name, elements, returnPoints, false);
		}
	}

	/** Familienbahn. */
	public static final Design FAMILY = new Design("Goldrausch-Express", List.of(
			ElementKind.STATION,
			ElementKind.LIFT_HILL,
			ElementKind.LOOP,
			ElementKind.SLOPE_UP,
			ElementKind.SLOPE_UP,
			ElementKind.CURVE_RIGHT,
			ElementKind.HELIX_LEFT,
			ElementKind.BRAKE,
			ElementKind.TRANSFER
	), List.of(
			new Vec(-38, 0, 90),
			new Vec(-40, 0, 60),
			new Vec(-38, 0, 30),
			new Vec(-30, 0, 5),
			new Vec(-18, 0, -10),
			new Vec(-6, 0, -12)
	));

	/** Looping-Bahn mit Launch. */
	public static final Design LOOPER = new Design("Dschungel-Donner", List.of(
			ElementKind.STATION,
			ElementKind.LAUNCH,
			ElementKind.LOOP,
			ElementKind.AIRTIME_HILL,
			ElementKind.CURVE_RIGHT,
			ElementKind.CORKSCREW,
			ElementKind.CURVE_RIGHT,
			ElementKind.BRAKE
	), List.of(
			new Vec(-43, 0, 68),
			new Vec(-40, 0, 42),
			new Vec(-30, 0, 10),
			new Vec(-20, 0, -8),
			new Vec(-8, 0, -12)
	));

	/** Drachenflug: mehrere Inversionen, Rückweg mit Bremsen. */
	public static final Design DRAGON = new Design("Drachenflug", List.of(
			ElementKind.STATION,
			ElementKind.LIFT_HILL,
			ElementKind.CURVE_RIGHT,
			ElementKind.IMMELMANN,
			ElementKind.SLOPE_DOWN,
			ElementKind.SLOPE_DOWN,
			ElementKind.ZERO_G_ROLL,
			ElementKind.CURVE_RIGHT,
			ElementKind.HEARTLINE_ROLL,
			ElementKind.CURVE_RIGHT,
			ElementKind.SLOPE_DOWN,
			ElementKind.BRAKE
	), List.of(
			new Vec(28, 0, 30),
			new Vec(18, 0, 4),
			new Vec(8, 0, -10)
	), true);

	/** Holzbahn, Rückweg mit Bremsen. */
	public static final Design WOODIE = new Design("Holzwurm", List.of(
			ElementKind.STATION,
			ElementKind.LIFT_HILL,
			ElementKind.CURVE_RIGHT,
			ElementKind.SLOPE_UP,
			ElementKind.SLOPE_DOWN,
			ElementKind.CURVE_RIGHT,
			ElementKind.AIRTIME_HILL,
			ElementKind.BRAKE
	), List.of(
			new Vec(-40, 0, 12),
			new Vec(-24, 0, 34),
			new Vec(12, 0, 40),
			new Vec(24, 0, 18),
			new Vec(18, 0, -6),
			new Vec(6, 0, -14)
	), true);

	/** Wirbelmaus; der Aufbau steckt in MouseDesign. */
	public static final Design MOUSE = new Design("Wirbelmaus", List.of(ElementKind.STATION), List.of(), true);

	/** Lokalisierungsschlüssel des Bahnnamens fuer einen vordefinierten Entwurf. */
	public static String titleKey(Design d) {
		// Compares by identity, so only the five constants get a translation key; any other
		// Design, even one equal to a constant, returns its raw name.
		if (d == FAMILY) return "coaster.bradatix.family";
		if (d == LOOPER) return "coaster.bradatix.looper";
		if (d == DRAGON) return "coaster.bradatix.dragon";
		if (d == WOODIE) return "coaster.bradatix.woodie";
		if (d == MOUSE) return "coaster.bradatix.mouse";
		return d.name();
	}

	/**
	 * startNode is the first node's id, and stationSegment is the id of the segment leaving that
	 * node.
	 */
	public record Built(int startNode, int stationSegment) {
	}

	/** Baut den Entwurf ab start in Richtung +Z, bei facingNorth in Richtung -Z. */
	public static Built build(TrackGraph g, Design d, Vec start, boolean facingNorth) {
		// Only the dedicated builders receive this look; the generic path below leaves segments as
		// TrackTools creates them.
		TrackLook plain = TrackLook.DEFAULT;
		// die vordefinierten Entwürfe haben eigene Baupläne
		if (d == WOODIE) {
			WoodieDesign.Built w = WoodieDesign.build(g, start, plain);
			return facing(g, new Built(w.startNode(), w.stationSegment()), start, facingNorth);
		}
		if (d == FAMILY) {
			FamilyDesign.Built w = FamilyDesign.build(g, start, plain);
			return facing(g, new Built(w.startNode(), w.stationSegment()), start, facingNorth);
		}
		if (d == LOOPER) {
			// LOOPER takes the heading as a direction vector, (0, 0, -1) for north and (0, 0, 1)
			// otherwise, so its result is not passed through facing.
			LooperDesign.Built w = LooperDesign.build(g, start,
					new Vec(0, 0, facingNorth ? -1 : 1), plain);
			return new Built(w.startNode(), w.stationSegment());
		}
		if (d == DRAGON) {
			DragonDesign.Built w = DragonDesign.build(g, start, plain);
			return facing(g, new Built(w.startNode(), w.stationSegment()), start, facingNorth);
		}
		// MOUSE's own lists (a single station, no return points) are not read here, because
		// MouseDesign builds the whole ride.
		if (d == MOUSE) {
			MouseDesign.Built w = MouseDesign.build(g, start, plain);
			return facing(g, new Built(w.startNode(), w.stationSegment()), start, facingNorth);
		}
		Vec dir = facingNorth ? new Vec(0, 0, -1) : new Vec(0, 0, 1);
		// The first node is added with the flag true; the TRANSFER branch below rebuilds the
		// current node with that flag false.
		TrackNode first = g.addNode(Pose.level(start, dir, 0), true);
		int active = first.id();

		for (ElementKind k : d.elements()) {
			if (k == ElementKind.TRANSFER) {
				// Knoten-Flag zuruecksetzen, dann Transfer anhaengen und am Seitenausgang weiterbauen
				TrackNode n = g.node(active);
				g.putNode(new TrackNode(n.id(), n.pose(), false, n.roll()));
				// The transfer direction is the node's heading flattened onto the XZ plane and
				// renormalised, so it is horizontal even on a sloped node.
				Vec nd = n.pose().dir();
				active = TrackTools.placeTransfer(g, active,
						new Vec(nd.x(), 0, nd.z()).normalize(),
						TrackTools.lookBefore(g, active)).sideExit();
			} else {
				// Any other element is appended after the current node, and active moves to the
				// element's last node.
				active = TrackTools.appendElement(g, active, k).id();
			}
		}
		// Points are bridged in list order from the current end of track. For a north build from
		// start (10, 64, 0), the relative point (-38, 0, 90) lands at (48, 64, -90); otherwise it
		// lands at (-28, 64, 90).
		for (Vec rel : d.returnPoints()) {
			// bei Blick nach Norden werden die Rueckkehrpunkte am Start gespiegelt
			Vec world = facingNorth
					? start.add(new Vec(-rel.x(), rel.y(), -rel.z()))
					: start.add(rel);
			// withNewPoint returns the resulting graph in its Placement; restore loads it into g,
			// and newNode is where building continues.
			TrackTools.Placement pl = TrackTools.withNewPoint(g, active, world);
			g.restore(pl.graph());
			active = pl.newNode();
		}
		// The returned closing segment is where the brake pass starts.
		TrackSegment closing = TrackTools.connectSmooth(g, active, first.id());
		if (d.tireReturn()) {
			TrackSegment seg = closing;
			// Walks backwards from the closing segment and turns each NORMAL segment with an empty
			// element into BRAKE. It stops at the first segment with another type or a named
			// element, or when incoming returns null. Example: closing plus two plain bridges,
			// preceded by an appended element, gives three brakes, and the walk ends at the
			// element.
			while (seg != null && seg.type() == SegmentType.NORMAL && seg.element().isEmpty()) {
				g.replaceSegment(seg.withType(SegmentType.BRAKE));
				seg = g.incoming(seg.from());
			}
		}
		TrackSegment station = g.outgoing(first.id());
		// Checked after building, so a Design whose first element is not STATION ends in this
		// exception.
		if (station.type() != SegmentType.STATION) {
			throw new IllegalStateException("Bahn beginnt nicht mit einer Station");
		}
		return new Built(first.id(), station.id());
	}

	/** Dreht einen nach +Z gebauten Entwurf bei facingNorth um den Start, so dass er nach -Z baut. */
	private static Built facing(TrackGraph g, Built b, Vec start, boolean facingNorth) {
		if (facingNorth) {
			// Turns the whole ride by PI radians so it heads toward -Z. The second call then
			// shifts the ride by start minus the start node's new position, which puts the start
			// node back on start.
			TrackTools.transformRide(g, b.startNode(), Math.PI, Vec.ZERO);
			TrackTools.transformRide(g, b.startNode(), 0, start.sub(g.node(b.startNode()).pose().pos()));
		}
		return b;
	}
}
