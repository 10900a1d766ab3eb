package de.bradatix.track;

/**
 * Position on the network: segment id + arc length along the curve.
 */
public record TrackPos(int segment, double s) {
}
