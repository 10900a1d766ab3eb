package de.bradatix.track;

import de.bradatix.BradaTix;
import de.bradatix.CoasterEntities;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.train.CoasterTrainEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent per level: the track network as a node/segment graph.
 */
public class TrackState extends SavedData {

	/**
	 * Only the graph goes through the snapshot codec; revision is not saved and restarts at 0
	 * after loading.
	 */
	public static final SavedDataType<TrackState> TYPE = new SavedDataType<>(
			BradaTix.id("tracks"),
			TrackState::new,
			TrackCodecs.SNAPSHOT.xmap(
					TrackState::new,
					s -> TrackCodecs.Snapshot.of(s.graph)),
			DataFixTypes.SAVED_DATA_SCHEDULED_EVENTS);

	private final TrackGraph graph = new TrackGraph();
	private int revision;

	public TrackState() {
	}

	/**
	 * graph is final, so the snapshot is applied into it rather than replacing it.
	 */
	private TrackState(TrackCodecs.Snapshot snapshot) {
		snapshot.applyTo(graph);
	}

	public static TrackState get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	public TrackGraph graph() {
		return graph;
	}

	public int revision() {
		return revision;
	}

	/**
	 * Call after every edit: bumps the revision, marks the data dirty, removes
	 * trains that lost their track (ejecting their passengers) and sends the
	 * tracks to the clients.
	 */
	public void changed(ServerLevel level) {
		revision++;
		setDirty();
		// lostTrack is checked against the already edited graph; passengers are ejected before the
		// train is discarded.
		for (CoasterTrainEntity t : level.getEntities(CoasterEntities.TRAIN, train -> train.lostTrack(graph))) {
			t.ejectPassengers();
			t.discard();
		}
		// Sent after stale trains are removed.
		CoasterNetwork.sendTracks(level);
	}
}
