package de.bradatix.track;

/**
 * Per-segment appearance: style, spine block, rail block and support block
 * (NATURAL = derived), hanging flag, LED and free block picks.
 */
public record TrackLook(int style, int spine, int rails, int support, boolean hanging, int led, String railBlock,
		String supportBlock) {

	/**
	 * Styles outside these values match none of the predicates below.
	 */
	public static final int STEEL = 0, WOOD = 1, FLUME = 2, BOX = 3, MONO = 4, QUAD = 5;
	/**
	 * Marks a spine, rail, support or LED choice as derived rather than picked.
	 */
	public static final int NATURAL = -1;
	public static final int DEFAULT_SPINE = 14;

	/** Look that is not hanging, with natural LED and no block picks. **/
	public TrackLook(int style, int spine, int rails, int support) {
		this(style, spine, rails, support, false);
	}

	/**
	 * LED defaults to NATURAL and the free block picks to empty.
	 */
	public TrackLook(int style, int spine, int rails, int support, boolean hanging) {
		this(style, spine, rails, support, hanging, NATURAL, "", "");
	}

	/**
	 * Null block picks become "", so callers test isEmpty() rather than null.
	 */
	public TrackLook {
		railBlock = railBlock == null ? "" : railBlock;
		supportBlock = supportBlock == null ? "" : supportBlock;
	}

	/** Default look: steel, default spine, derived rails + supports. */
	public static final TrackLook DEFAULT = new TrackLook(STEEL, DEFAULT_SPINE, NATURAL, NATURAL, false);

	public boolean wooden() {
		return style == WOOD;
	}

	public boolean flume() {
		return style == FLUME;
	}

	public boolean box() {
		return style == BOX;
	}

	public boolean mono() {
		return style == MONO;
	}

	public boolean quad() {
		return style == QUAD;
	}

	/**
	 * Same look with changed hanging flag.
	 */
	public TrackLook withHanging(boolean h) {
		return new TrackLook(style, spine, rails, support, h, led, railBlock, supportBlock);
	}

	/** Default flume look. */
	public static final TrackLook FLUME_DEFAULT = new TrackLook(FLUME, 1, NATURAL, NATURAL, false);
}
