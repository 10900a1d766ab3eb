package de.bradatix.park;

import de.bradatix.element.ElementKind;
import de.bradatix.element.Elements;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;

/**
 * Baut eine Bahn ab einem Knoten Element fuer Element weiter;
 * node ist jeweils der zuletzt angehaengte Knoten.
 */
public final class DesignCursor {

	public final TrackGraph g;
	public int node;

	public DesignCursor(TrackGraph g, int node) {
		this.g = g;
		this.node = node;
	}

	public Pose pose() {
		return g.node(node).pose();
	}

	public void el(ElementKind k) {
		node = TrackTools.appendElement(g, node, k).id();
	}

	/**
	 * Element values are passed through unchanged; their meaning depends on k.
	 */
	public void el(ElementKind k, double... values) {
		node = TrackTools.appendElement(g, node, k, false, values).id();
	}

	/** Haengt fertig berechnete Posen als ein Element an. */
	public void poses(Elements.Result r, String element) {
		node = g.append(node, r.poses(), r.tension(), element).id();
	}

	public void straight(double len, SegmentType type, String element, double speed) {
		// The straight runs horizontally and ends level with roll 0, even if the cursor currently
		// sits on a slope.
		Vec fw = new Vec(pose().dir().x(), 0, pose().dir().z()).normalize();
		TrackNode n = g.addNode(Pose.level(pose().pos().add(fw.mul(len)), fw, 0));
		TrackSegment seg = g.connect(node, n.id(), type, 1.0);
		// A speed of 0 leaves the segment's default speed.
		if (speed != 0) seg = seg.withSpeed(speed);
		g.replaceSegment(seg.withElement(element));
		node = n.id();
	}

	/** Kurve als Helix-Abschnitt, deg in Grad. */
	public void curve(double radius, double deg, boolean right, double bank, double drop) {
		// helix expects turns, not degrees: 90 degrees becomes 0.25.
		poses(Elements.helix(pose(), radius, deg / 360.0, drop, right, bank),
				right ? "curve_right" : "curve_left");
	}

	/** Kurvenhuegel. */
	public void turnHill(double radius, double deg, boolean right, double bank, double rise) {
		// Unlike curve, turnHill receives the angle in degrees directly.
		poses(Elements.turnHill(pose(), radius, deg, rise, right, bank), "camel_hill");
	}

	/** Freier Übergang zu einem Punkt in Weltkoordinaten. */
	public void to(Vec world) {
		TrackTools.Placement pl = TrackTools.withNewPoint(g, node, world);
		g.restore(pl.graph());
		node = pl.newNode();
	}

	/** Schliesst den Ring zurueck zum Startknoten. */
	public TrackSegment close(int firstNode) {
		// Returns the closing segment so it can be passed to tireReturn.
		return TrackTools.connectSmooth(g, node, firstNode);
	}

	/** Macht ab from rueckwaerts die schlichten Normalstuecke zu Bremsen. */
	public void tireReturn(TrackSegment from) {
		TrackSegment seg = from;
		// Stops at the first segment that carries an element, is not NORMAL, or has no incoming
		// segment.
		while (seg != null && seg.type() == SegmentType.NORMAL && seg.element().isEmpty()) {
			g.replaceSegment(seg.withType(SegmentType.BRAKE));
			seg = g.incoming(seg.from());
		}
	}
}
