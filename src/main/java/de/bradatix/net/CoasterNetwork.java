/*
 * Defines the mod's custom play payloads and wires them into Fabric networking. Track snapshots,
 * the active editor node, park figures and a car-kind prompt go from server to client. Menu
 * actions and pasted blueprint codes come back from the client and go to TrackEditor along with
 * the sending player. init must run before any send, because each payload type has to be
 * registered with its codec first. Track snapshots are pushed when a player joins, respawns or
 * changes level; the other send methods are called from elsewhere.
 */
package de.bradatix.net;

import de.bradatix.BradaTix;
import de.bradatix.editor.TrackEditor;
import de.bradatix.park.ParkEconomy;
import de.bradatix.park.ParkManager;
import de.bradatix.track.TrackCodecs;
import de.bradatix.track.TrackState;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server <-> Client: Bahndaten (großer Datenstrom für Riesenbahnen),
 * Editor-Spiegel und Menü-Aktionen.
 */
public final class CoasterNetwork {

	private CoasterNetwork() {
	}

	/** Komplette Bahndaten für den Client. */
	public record TrackSync(TrackCodecs.Snapshot snapshot) implements CustomPacketPayload {

		public static final Type<TrackSync> TYPE = new Type<>(BradaTix.id("track_sync"));
		/**
		 * The snapshot travels as NBT produced through TrackCodecs.SNAPSHOT. The unlimited heap
		 * accounter sets no NBT size quota while decoding, so only the registered payload limit
		 * bounds a large ride. cast() narrows the buffer type to FriendlyByteBuf.
		 */
		public static final StreamCodec<FriendlyByteBuf, TrackSync> CODEC =
				ByteBufCodecs.fromCodec(TrackCodecs.SNAPSHOT,
						NbtAccounter::unlimitedHeap)
						.map(TrackSync::new, TrackSync::snapshot).cast();

		@Override
		public Type<TrackSync> type() {
			return TYPE;
		}
	}

	/** Editor-Spiegel: welcher Knoten ist gerade "aktiv". */
	public record EditorState(int activeNode) implements CustomPacketPayload {
		public static final Type<EditorState> TYPE = new Type<>(BradaTix.id("editor_state"));
		public static final StreamCodec<FriendlyByteBuf, EditorState> CODEC = ByteBufCodecs.VAR_INT.map(
				EditorState::new, EditorState::activeNode).cast();

		@Override
		public Type<EditorState> type() {
			return TYPE;
		}
	}

	/** Park-Werte für den Client: Besucherquote, Gäste im Park, Zielwert. */
	public record ParkInfo(int percent, int guests, int target) implements CustomPacketPayload {
		public static final Type<ParkInfo> TYPE = new Type<>(BradaTix.id("park_info"));
		/**
		 * The three fields are written as VarInts in declaration order (percent, guests, target)
		 * and read back in the same order into the constructor.
		 */
		public static final StreamCodec<FriendlyByteBuf, ParkInfo> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, ParkInfo::percent,
				ByteBufCodecs.VAR_INT, ParkInfo::guests,
				ByteBufCodecs.VAR_INT, ParkInfo::target, ParkInfo::new).cast();

		@Override
		public Type<ParkInfo> type() {
			return TYPE;
		}
	}

	/** Server fragt den Spieler nach der Wagenart: 1 = Hängebahn, 0 = normal. */
	public record AskCarKind(int hanging) implements CustomPacketPayload {
		public static final Type<AskCarKind> TYPE = new Type<>(BradaTix.id("ask_car_kind"));
		public static final StreamCodec<FriendlyByteBuf, AskCarKind> CODEC = ByteBufCodecs.VAR_INT.map(
				AskCarKind::new, AskCarKind::hanging).cast();

		@Override
		public Type<AskCarKind> type() {
			return TYPE;
		}
	}

	/** Client meldet eine benannte Menü-Aktion (höchstens 256 Zeichen). */
	public record MenuAction(String action) implements CustomPacketPayload {
		public static final Type<MenuAction> TYPE = new Type<>(BradaTix.id("menu_action"));
		/**
		 * A string longer than 256 characters fails to encode or decode, so the handler never
		 * receives one. The longest message is the design screen's "look:" with five small
		 * numbers and two block ids of up to 100 characters each (what the server accepts).
		 */
		public static final StreamCodec<FriendlyByteBuf, MenuAction> CODEC = ByteBufCodecs.stringUtf8(256).map(
				MenuAction::new, MenuAction::action).cast();

		@Override
		public Type<MenuAction> type() {
			return TYPE;
		}
	}

	/** Eingefügter Blueprint-Code vom Client. */
	public record PasteBlueprint(String code) implements CustomPacketPayload {
		public static final Type<PasteBlueprint> TYPE = new Type<>(BradaTix.id("paste_blueprint"));
		/**
		 * Caps the code at 1024 * 1024 = 1,048,576 characters when encoding or decoding.
		 */
		public static final StreamCodec<FriendlyByteBuf, PasteBlueprint> CODEC =
				ByteBufCodecs.stringUtf8(1024 * 1024).map(
						PasteBlueprint::new, PasteBlueprint::code).cast();

		@Override
		public Type<PasteBlueprint> type() {
			return TYPE;
		}
	}

	public static void init() {
		// registerLarge lifts the normal packet size limit; 16 << 20 allows a snapshot payload of
		// up to 16,777,216 bytes.
		PayloadTypeRegistry.clientboundPlay().registerLarge(TrackSync.TYPE, TrackSync.CODEC, 16 << 20);
		PayloadTypeRegistry.clientboundPlay().register(EditorState.TYPE, EditorState.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AskCarKind.TYPE, AskCarKind.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ParkInfo.TYPE, ParkInfo.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(MenuAction.TYPE, MenuAction.CODEC);
		// Blueprint pastes may take up to 2 << 20 = 2,097,152 bytes on the wire, in addition to
		// the codec's own character cap.
		PayloadTypeRegistry.serverboundPlay().registerLarge(PasteBlueprint.TYPE, PasteBlueprint.CODEC, 2 << 20);

		// Both receivers pass the player from the packet context, so TrackEditor acts for whoever
		// sent the packet.
		ServerPlayNetworking.registerGlobalReceiver(PasteBlueprint.TYPE,
				(p, ctx) -> TrackEditor.pasteBlueprint(ctx.player(), p.code()));
		ServerPlayNetworking.registerGlobalReceiver(MenuAction.TYPE,
				(p, ctx) -> TrackEditor.menuAction(ctx.player(), p.action()));

		// neue/wechselnde/wiederkehrende Spieler bekommen die Bahnen sofort
		ServerPlayerEvents.JOIN.register(CoasterNetwork::sendTracks);
		// Respawning hands over a new player object, so the snapshot goes to newP for the level it
		// respawned in.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> sendTracks(newP));
		// Fires after the move, so player.level() inside sendTracks already returns the
		// destination level.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
				(player, origin, destination) -> sendTracks(player));
	}

	/**
	 * Snapshots the graph of the player's current level and sends it to that player only. The JOIN
	 * method reference resolves to this overload because the event supplies a ServerPlayer.
	 */
	public static void sendTracks(ServerPlayer player) {
		ServerLevel level = player.level();
		TrackState state = TrackState.get(level);
		ServerPlayNetworking.send(player, new TrackSync(TrackCodecs.Snapshot.of(state.graph())));
	}

	/**
	 * Builds the snapshot once and sends the same payload to each player currently in that level;
	 * players in other levels receive nothing.
	 */
	public static void sendTracks(ServerLevel level) {
		TrackSync payload = new TrackSync(TrackCodecs.Snapshot.of(TrackState.get(level).graph()));
		for (ServerPlayer p : level.players()) {
			ServerPlayNetworking.send(p, payload);
		}
	}

	public static void askCarKind(ServerPlayer player, boolean hanging) {
		// The flag travels as an int: true becomes 1 and false becomes 0.
		ServerPlayNetworking.send(player, new AskCarKind(hanging ? 1 : 0));
	}

	/**
	 * All three values are read at call time: the percentage from the level's ParkEconomy, and the
	 * guest count and target from ParkManager.
	 */
	public static void sendParkInfo(ServerPlayer player) {
		ServerLevel level = player.level();
		ServerPlayNetworking.send(player, new ParkInfo(
				ParkEconomy.get(level).visitorPercent(),
				ParkManager.visitorsInPark(level),
				ParkManager.visitorTarget(level)));
	}

	public static void sendEditorState(ServerPlayer player, int activeNode) {
		ServerPlayNetworking.send(player, new EditorState(activeNode));
	}
}
