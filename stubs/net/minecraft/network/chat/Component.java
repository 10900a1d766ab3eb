// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

/**
 * A piece of chat / screen text: literal text or a translation key with arguments, a
 * {@link Style}, and sibling components appended after it. Translations are resolved through
 * {@link net.minecraft.locale.Language} whenever the text is read, so a component made before the
 * language loaded still reads right.
 */
public interface Component {
    /** Text shown as written. */
    static MutableComponent literal(String text) {
        return MutableComponent.ofText(text);
    }

    /** The translation of {@code key}; the key itself if the language lacks it. */
    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslation(key, new Object[0]);
    }

    /**
     * The translation of {@code key} with {@code %s}, {@code %d}, {@code %1$s}... filled from
     * {@code args} (components among them are resolved too, keeping their style).
     */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslation(key, args);
    }

    /** No text; something to append to. */
    static MutableComponent empty() {
        return MutableComponent.ofText("");
    }

    /**
     * Feeds the resolved text piece by piece, each with its effective style (own settings over
     * those inherited from {@code parent}): own text and arguments first, then the siblings.
     */
    void visit(Style parent, BiConsumer<Style, String> out);

    /** The resolved plain text, siblings included, without styles. */
    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(Style.EMPTY, (style, text) -> b.append(text));
        return b.toString();
    }

    /** A mutable copy with the same content, style and siblings. */
    MutableComponent copy();

    /** A mutable copy of the own content only: no style, no siblings. */
    MutableComponent plainCopy();
}
