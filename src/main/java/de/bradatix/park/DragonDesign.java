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
 * "Drachenflug": handgebauter Entwurf aus Baukasten-Elementen,
 * der Rueckweg zur Station wird mit Bremsen belegt.
 */
public final class DragonDesign {

	private DragonDesign() {
	}

	public record Built(int startNode, int stationSegment) {
	}

	public static Built build(TrackGraph g, Vec start, TrackLook look) {
		// Remember existing segment ids so the look is applied only to the segments built here.
		Set<Integer> before = new HashSet<>();
		for (TrackSegment s : g.segments()) before.add(s.id());
		// This design always starts facing +Z; there is no facing parameter.
		TrackNode first = g.addNode(Pose.level(start, new Vec(0, 0, 1), 0), true);
		DesignCursor c = new DesignCursor(g, first.id());

		// Station
		c.el(ElementKind.STATION, 16.0);
		// Lifthill
		c.el(ElementKind.SLOPE_UP, 44.0, 26.0, 1.0);
		c.el(ElementKind.CURVE_LEFT, 12.0, 90.0, 30.0, -1.0);
		// erste Abfahrt
		c.el(ElementKind.SLOPE_DOWN, 30.0, 21.0);

		// Immelmann
		c.el(ElementKind.STRAIGHT, 16.0);
		c.el(ElementKind.IMMELMANN, 10.0, 0.0);
		c.el(ElementKind.CURVE_LEFT, 12.0, 90.0, 50.0, -5.0);
		c.el(ElementKind.SLOPE_DOWN, 20.0, 13.0);
		c.el(ElementKind.CURVE_LEFT, 11.0, 90.0, 65.0, 0.0);
		// Zero-G-Roll
		c.el(ElementKind.ZERO_G_ROLL, 36.0, 8.0, 0.0);
		c.el(ElementKind.STRAIGHT, 1.0);
		c.el(ElementKind.CURVE_LEFT, 12.0, 180.0, 65.0, 0.0);
		// Heartline-Roll
		c.el(ElementKind.HEARTLINE_ROLL, 30.0, 0.0);
		c.el(ElementKind.STRAIGHT, 22.0);
		c.el(ElementKind.CURVE_RIGHT, 10.0, 90.0, 55.0, 0.0);
		// Kamelhuegel, dann Bremse
		c.el(ElementKind.CAMEL_HILL, 30.0, 6.0);
		c.el(ElementKind.STRAIGHT, 4.0);
		c.el(ElementKind.BRAKE, 14.0);

		// Zwischenpunkt vor der Station, knapp ueber Starthoehe
		c.to(new Vec(c.pose().pos().x(), start.y() + 1.0, start.z() - 12.0));
		// Ring schliessen, schlichte Stuecke davor werden Bremsen
		c.tireReturn(c.close(first.id()));

		// nur die neu gebauten Segmente bekommen das gewuenschte Aussehen
		for (TrackSegment s : List.copyOf(g.segments())) {
			if (!before.contains(s.id())) g.replaceSegment(s.withLook(look));
		}

		// The first element placed was STATION, so the segment leaving the first node must be a
		// station.
		TrackSegment station = g.outgoing(first.id());
		if (station.type() != SegmentType.STATION) {
			throw new IllegalStateException("Drachenflug beginnt nicht mit einer Station");
		}
		return new Built(first.id(), station.id());
	}
}
