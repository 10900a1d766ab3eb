package de.bradatix.track;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class TrackAccess {
    private TrackAccess() {
    }

    /**
     * Every level that is not a server level shares this one graph.
     */
    public static final TrackGraph CLIENT_GRAPH = new TrackGraph();

    /**
     * Volatile, so a write on one thread is seen by reads on another.
     */
    public static volatile int clientRevision;

    /**
     * The graph for a level: the server's graph on a server level, else the client's graph.
     */
    public static TrackGraph graph(Level level) {
        if (level instanceof ServerLevel server) {
            return TrackState.get(server).graph();
        }
        return CLIENT_GRAPH;
    }
}
