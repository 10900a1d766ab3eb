// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft;

/**
 * Text colours and text formats, each with its legacy code character. Colours carry their RGB
 * value; formats (bold, italic, ...) have none. RESET clears a style.
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', -1),
    BOLD('l', -1),
    STRIKETHROUGH('m', -1),
    UNDERLINE('n', -1),
    ITALIC('o', -1),
    RESET('r', -1);

    private final char code;
    private final int rgb;

    ChatFormatting(char code, int rgb) {
        this.code = code;
        this.rgb = rgb;
    }

    /** Whether this is one of the 16 colours. */
    public boolean isColor() {
        return rgb >= 0;
    }

    /** The lower-case name, for example {@code gold}. */
    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The legacy code, for example {@code §6}. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
