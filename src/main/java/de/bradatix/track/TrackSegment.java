package de.bradatix.track;

/**
 * Connection between two nodes with type, speed and curve tension. 'element'
 * labels segments built for an element. 'look' overrides appearance per part
 * ({@link TrackLook#DEFAULT} when not overridden).
 */
public record TrackSegment(int id, int from, int to, SegmentType type, double speed, double tension, String element, TrackLook look) {

	/**
	 * Convenience signature without look (= default look).
	 */
	public TrackSegment(int id, int from, int to, SegmentType type, double speed, double tension, String element) {
		// Segments built through this signature always carry TrackLook.DEFAULT.
		this(id, from, to, type, speed, tension, element, TrackLook.DEFAULT);
	}

	/**
	 * Same segment with changed type (speed follows the new type default).
	 */
	public TrackSegment withType(SegmentType newType) {
		// Any custom speed is discarded and replaced by the new type's default.
		return new TrackSegment(id, from, to, newType, newType.defaultSpeed, tension, element, look);
	}

	/**
	 * Same segment with changed speed.
	 */
	public TrackSegment withSpeed(double newSpeed) {
		return new TrackSegment(id, from, to, type, newSpeed, tension, element, look);
	}

	/**
	 * Same segment with a changed element label.
	 */
	public TrackSegment withElement(String newElement) {
		return new TrackSegment(id, from, to, type, speed, tension, newElement, look);
	}

	/**
	 * Same segment with changed look override.
	 */
	public TrackSegment withLook(TrackLook newLook) {
		return new TrackSegment(id, from, to, type, speed, tension, element, newLook);
	}
}
