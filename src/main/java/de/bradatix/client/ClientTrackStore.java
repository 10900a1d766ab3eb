/*
 * Holds the client's copy of the track graph and editor state. init is called once from the client
 * initializer to register three payload receivers and a disconnect handler. Track snapshots are
 * applied into the shared TrackAccess.CLIENT_GRAPH, and clientRevision is bumped after each apply
 * and after each reset. Disconnecting empties the graph and zeroes activeNode, so nothing from the
 * previous server remains.
 */
package de.bradatix.client;

import de.bradatix.client.gui.ParkScreen;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.TrackAccess;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client side of the track sync: receives snapshots into {@link TrackAccess#CLIENT_GRAPH}. */
public final class ClientTrackStore {
    private ClientTrackStore() {
    }

    /**
     * Last value sent by the server in EditorState. It is 0 before the first message and after a
     * disconnect.
     */
    public static int activeNode;

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CoasterNetwork.TrackSync.TYPE, (payload, context) -> {
            // The snapshot is applied in place to the shared graph object rather than replacing
            // it.
            payload.snapshot().applyTo(TrackAccess.CLIENT_GRAPH);
            TrackAccess.clientRevision++;
        });
        ClientPlayNetworking.registerGlobalReceiver(CoasterNetwork.ParkInfo.TYPE, (payload, context) -> {
            ParkScreen.onInfo(payload);
        });
        ClientPlayNetworking.registerGlobalReceiver(CoasterNetwork.EditorState.TYPE, (payload, context) -> {
            activeNode = payload.activeNode();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // clear whatever the last server left behind
            TrackAccess.CLIENT_GRAPH.load(List.of(), List.of());
            TrackAccess.clientRevision++;
            activeNode = 0;
        });
    }
}
