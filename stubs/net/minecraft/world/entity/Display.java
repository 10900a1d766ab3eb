// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An entity that only shows something: no physics, no collision, not clickable. Its billboard
 * mode, brightness override and transformation are synched for the client to draw with; the
 * setters are public (the mod calls them directly).
 */
public abstract class Display extends Entity {

    private static final EntityDataAccessor<Transformation> DATA_TRANSFORMATION =
            SynchedEntityData.defineId(Display.class, EntityDataSerializers.TRANSFORMATION);
    private static final EntityDataAccessor<Byte> DATA_BILLBOARD_RENDER_CONSTRAINTS_ID =
            SynchedEntityData.defineId(Display.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Brightness> DATA_BRIGHTNESS_OVERRIDE =
            SynchedEntityData.defineId(Display.class, EntityDataSerializers.BRIGHTNESS);

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TRANSFORMATION,
                new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1.0F, 1.0F, 1.0F), new Quaternionf()));
        builder.define(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, (byte) BillboardConstraints.FIXED.ordinal());
        builder.define(DATA_BRIGHTNESS_OVERRIDE, null);
    }

    public void setTransformation(Transformation transformation) {
        entityData.set(DATA_TRANSFORMATION, transformation);
    }

    public BillboardConstraints getBillboardConstraints() {
        return BillboardConstraints.values()[entityData.get(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID)];
    }

    public void setBillboardConstraints(BillboardConstraints constraints) {
        entityData.set(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, (byte) constraints.ordinal());
    }

    /** The light the display is drawn with instead of the world's, or null for the world's. */
    public Brightness getBrightnessOverride() {
        return entityData.get(DATA_BRIGHTNESS_OVERRIDE);
    }

    public void setBrightnessOverride(Brightness brightness) {
        entityData.set(DATA_BRIGHTNESS_OVERRIDE, brightness);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("billboard", getBillboardConstraints().getSerializedName());
        Brightness brightness = getBrightnessOverride();
        if (brightness != null) {
            ValueOutput saved = output.child("brightness");
            saved.putInt("block", brightness.block());
            saved.putInt("sky", brightness.sky());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setBillboardConstraints(BillboardConstraints.byName(input.getStringOr("billboard", "fixed")));
        setBrightnessOverride(input.child("brightness")
                .map(b -> new Brightness(b.getIntOr("block", 0), b.getIntOr("sky", 0)))
                .orElse(null));
    }

    /** How the display turns toward the camera. */
    public enum BillboardConstraints {
        /** Keeps its own rotation. */
        FIXED,
        /** Turns around the vertical axis only. */
        VERTICAL,
        /** Tilts around the horizontal axis only. */
        HORIZONTAL,
        /** Always faces the camera. */
        CENTER;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The mode with that name, FIXED for an unknown one. */
        public static BillboardConstraints byName(String name) {
            for (BillboardConstraints c : values()) {
                if (c.getSerializedName().equals(name)) {
                    return c;
                }
            }
            return FIXED;
        }
    }

    /** A display of text, with a line width and a background colour. */
    public static class TextDisplay extends Display {

        private static final EntityDataAccessor<Component> DATA_TEXT_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.COMPONENT);
        private static final EntityDataAccessor<Integer> DATA_LINE_WIDTH_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID =
                SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.INT);

        /** The default background: black at a quarter opacity (ARGB). */
        public static final int INITIAL_BACKGROUND = 0x40000000;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_TEXT_ID, Component.empty());
            builder.define(DATA_LINE_WIDTH_ID, 200);
            builder.define(DATA_BACKGROUND_COLOR_ID, INITIAL_BACKGROUND);
        }

        public Component getText() {
            return entityData.get(DATA_TEXT_ID);
        }

        public void setText(Component text) {
            entityData.set(DATA_TEXT_ID, text);
        }

        /** Width in pixels at which lines wrap. */
        public int getLineWidth() {
            return entityData.get(DATA_LINE_WIDTH_ID);
        }

        public void setLineWidth(int width) {
            entityData.set(DATA_LINE_WIDTH_ID, width);
        }

        /** Background colour, ARGB. */
        public int getBackgroundColor() {
            return entityData.get(DATA_BACKGROUND_COLOR_ID);
        }

        public void setBackgroundColor(int argb) {
            entityData.set(DATA_BACKGROUND_COLOR_ID, argb);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            output.putInt("line_width", getLineWidth());
            output.putInt("background", getBackgroundColor());
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            setLineWidth(input.getIntOr("line_width", 200));
            setBackgroundColor(input.getIntOr("background", INITIAL_BACKGROUND));
        }
    }
}
