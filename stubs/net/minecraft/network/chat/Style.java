// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * How text looks: a colour and the bold / italic / underlined / strikethrough / obfuscated flags.
 * Each may be unset (null), in which case the text takes it from its parent. Immutable.
 */
public final class Style {
    /** Nothing set. */
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    /**
     * This stub keeps only a colour and five flags, while Minecraft's Style also carries click and
     * hover events, an insertion text and a font, and holds its colour as a TextColor rather than
     * a ChatFormatting.
     */
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined,
                  Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public boolean isEmpty() {
        // This compares by value, so any style with nothing set counts as empty here, while
        // Minecraft's Style treats only the EMPTY instance itself as empty.
        return this.equals(EMPTY);
    }

    public Style withColor(ChatFormatting newColor) {
        if (newColor != null && !newColor.isColor()) throw new IllegalArgumentException(newColor.name() + " is not a colour");
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value);
    }

    /**
     * This style with one formatting applied: a colour replaces the colour, a format switches its
     * flag on, RESET gives {@link #EMPTY}.
     */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /** The formattings applied one after another. */
    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style, with whatever it leaves unset taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && color == s.color && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Style{");
        if (color != null) b.append("color=").append(color.getName()).append(' ');
        if (bold != null) b.append("bold=").append(bold).append(' ');
        if (italic != null) b.append("italic=").append(italic).append(' ');
        if (underlined != null) b.append("underlined=").append(underlined).append(' ');
        if (strikethrough != null) b.append("strikethrough=").append(strikethrough).append(' ');
        if (obfuscated != null) b.append("obfuscated=").append(obfuscated).append(' ');
        return b.toString().trim() + "}";
    }
}
