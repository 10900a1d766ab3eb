package de.bradatix.track;

import de.bradatix.math.Pose;

/**
 * A connector node: its pose, a smooth flag and a roll angle (NaN = automatic
 * roll).
 */
public record TrackNode(int id, Pose pose, boolean smooth, double roll) {

	public TrackNode(int id, Pose pose) {
		this(id, pose, false, Double.NaN);
	}

	/**
	 * 'roll' counts as automatic as soon as it is NaN.
	 */
	public boolean autoRoll() {
		// NaN never equals itself, so isNaN is required instead of comparing.
		return Double.isNaN(roll);
	}

	/**
	 * Same node with a changed pose (handle drags).
	 */
	public TrackNode withPose(Pose newPose) {
		return new TrackNode(id, newPose, smooth, roll);
	}
}
