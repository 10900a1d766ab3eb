package de.bradatix.client.render;

import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackLook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Blockflächen-Bilder fuer die Fahrbahn – die gleichen Texturen wie 3D-Bloecke.
 *
 * <p>Sie stehen im Blocks-Atlas bereit.
 */
public final class Sprites {

    private Sprites() {}

    private static final Map<String, TextureAtlasSprite> CACHE = new HashMap<>();

    /** Sprite eines Vanilla-Blocks nach Name, zwischengespeichert. */
    public static TextureAtlasSprite get(String block) {
        // Looked up on first request, so the blocks atlas must be loaded by then; the result stays
        // cached until clear().
        return CACHE.computeIfAbsent(block,
                b -> Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
                        .getSprite(Identifier.withDefaultNamespace("block/" + b)));
    }

    /** Leert beide Caches, damit die Sprites neu nachgeschlagen werden. */
    public static void clear() { CACHE.clear(); BLOCKS.clear(); }

    public static TextureAtlasSprite rail() { return get("iron_block"); }

    public static TextureAtlasSprite support() { return get("iron_block"); }

    public static TextureAtlasSprite footing() { return get("smooth_stone"); }

    /**
     * Färbemarker nach dem Segment-Typ – macht sofort sichtbar, welcher Typ wo sitzt.
     */
    public static TextureAtlasSprite spine(SegmentType type) {
        // This switch has no default, so adding a SegmentType constant will not compile until it
        // gets a case here.
        return switch (type) {
            case STATION -> get("lime_concrete");
            case CHAIN_LIFT -> get("gray_concrete");
            case LSM_LAUNCH -> get("blue_concrete");
            case BRAKE -> get("yellow_concrete");
            case NORMAL -> get("red_concrete");
            case REVERSER -> get("purple_concrete");
        };
    }

    // Farbnamen fuer Beton, per Index gewaehlt.
    public static final String[] DYES =
            {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                    "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /** Holzarten fuer Bohlen und Staemme, per Index gewaehlt. */
    public static final String[] WOODS =
            {"oak", "spruce", "dark_oak", "birch", "acacia"};

    public static TextureAtlasSprite concrete(int dye) {
        // floorMod keeps any index in range: concrete(-1) gives black_concrete, concrete(16) gives
        // white_concrete.
        return get(DYES[Math.floorMod(dye, DYES.length)] + "_concrete");
    }

    public static TextureAtlasSprite planks(int wood) {
        return get(WOODS[Math.floorMod(wood, WOODS.length)] + "_planks");
    }

    public static TextureAtlasSprite log(int wood) {
        return get("stripped_" + WOODS[Math.floorMod(wood, WOODS.length)] + "_log");
    }

    /**
     * Rueckgrat: der eigene Schienenblock, sonst Bohlen (Holzbahn) oder Beton in der gewaehlten Farbe.
     */
    public static TextureAtlasSprite spine(TrackLook look) {
        TextureAtlasSprite b = ofBlock(look.railBlock());
        if (b != null) return b;
        // A custom rail block takes precedence over both the wooden and the colour setting.
        return look.wooden() ? planks(look.spine()) : concrete(look.spine());
    }

    private static final Map<String, TextureAtlasSprite> BLOCKS = new HashMap<>();

    /**
     * Partikel-Textur eines beliebigen Blocks nach ID. Null bei leerer, ungueltiger oder unbekannter ID.
     */
    public static TextureAtlasSprite ofBlock(String id) {
        if (id == null || id.isEmpty()) return null;
        // A null result from computeIfAbsent is not stored, so empty-result IDs (unparsable or
        // unregistered) are looked up again on every call.
        return BLOCKS.computeIfAbsent(id, k -> {
            Identifier ident = Identifier.tryParse(k);
            if (ident == null) return null;
            Block block = BuiltInRegistries.BLOCK.getOptional(ident).orElse(null);
            if (block == null) return null;
            return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                    .getParticleMaterial(block.defaultBlockState()).sprite();
        });
    }

    /** Schiene: eigener Block, sonst Eisen oder Beton in der gewaehlten Farbe. */
    public static TextureAtlasSprite rails(TrackLook look) {
        TextureAtlasSprite b = ofBlock(look.railBlock());
        if (b != null) return b;
        // -1 selects the iron rail; any other value is a concrete colour index, wrapped like
        // concrete().
        return look.rails() == TrackLook.NATURAL ? rail() : concrete(look.rails());
    }

    /** Stuetze: eigener Block, sonst Beton in der gewaehlten Farbe, sonst Stamm (Holz/Flume) oder Eisen. */
    public static TextureAtlasSprite supports(TrackLook look) {
        TextureAtlasSprite b = ofBlock(look.supportBlock());
        if (b != null) return b;
        if (look.support() != TrackLook.NATURAL) return concrete(look.support());
        // Logs use the spine index, so wooden or flume supports match the wood type of the planks.
        return look.wooden() || look.flume() ? log(look.spine()) : support();
    }

    // Marker tragen dieselbe Farbe wie das Rueckgrat des Segment-Typs.
    public static TextureAtlasSprite marker(SegmentType type) { return spine(type); }

    public static TextureAtlasSprite chain() { return get("iron_chain"); }

    // Wagenfarben, per Index gewaehlt.
    private static final String[] CAR_BODIES =
            {"red_concrete", "blue_concrete", "orange_concrete", "oak_planks", "lime_concrete", "purple_concrete"};

    /** Wagenkasten nach Farbindex. */
    public static TextureAtlasSprite carBody(int color) {
        // Wraps over six entries: 6 gives red_concrete, -1 gives purple_concrete.
        return get(CAR_BODIES[Math.floorMod(color, CAR_BODIES.length)]);
    }

    public static TextureAtlasSprite seat() { return get("black_wool"); }

    public static TextureAtlasSprite chassis() { return get("iron_block"); }

    public static TextureAtlasSprite nose() { return get("yellow_concrete"); }

    public static TextureAtlasSprite white() { return get("white_concrete"); }
}
