// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * The one implementation of {@link Component}: literal text or a translation, a style, and an
 * ordered list of siblings. {@code append} and {@code withStyle} change this object and return
 * it, for chaining.
 */
public final class MutableComponent implements Component {
    /** One placeholder: optional {@code n$} index, optional {@code .n} precision, conversion s / d / f / %. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?(\\.\\d+)?([sdf%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofText(String text) {
        return new MutableComponent(Objects.requireNonNull(text, "text"), null, null);
    }

    static MutableComponent ofTranslation(String key, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key, "key"),
                args == null ? new Object[0] : args.clone());
    }

    /** Appends a sibling. */
    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    /** Appends literal text as a sibling. */
    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /** Applies one formatting to this component's style. */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** Applies the formattings in order. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        style = style.applyFormats(formats);
        return this;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, args);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public void visit(Style parent, BiConsumer<Style, String> out) {
        Style effective = style.applyTo(parent);
        if (key == null) {
            emit(out, effective, text);
        } else {
            visitTranslation(effective, out);
        }
        for (Component sibling : siblings) sibling.visit(effective, out);
    }

    private void visitTranslation(Style effective, BiConsumer<Style, String> out) {
        String pattern = Language.getInstance().getOrDefault(key);
        Matcher m = PLACEHOLDER.matcher(pattern);
        int pos = 0;
        int nextArg = 0;
        while (m.find(pos)) {
            emit(out, effective, pattern.substring(pos, m.start()));
            pos = m.end();
            String conversion = m.group(3);
            // This stub formats %d and %f (with an optional .n precision) itself, while
            // Minecraft's translations accept only %s and %% and treat any other conversion as a
            // format error for the whole translation.
            if (conversion.equals("%")) {
                emit(out, effective, "%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : nextArg++;
            // An index outside the arguments is written out here as the placeholder text itself,
            // where Minecraft counts it as a format error for the translation.
            if (index < 0 || index >= args.length) {
                emit(out, effective, m.group());
                continue;
            }
            Object arg = args[index];
            if (arg instanceof Component c) {
                c.visit(effective, out);
            } else {
                emit(out, effective, format(arg, conversion, m.group(2)));
            }
        }
        emit(out, effective, pattern.substring(pos));
    }

    private static String format(Object arg, String conversion, String precision) {
        if (arg instanceof Number n) {
            if (conversion.equals("d")) return Long.toString(n.longValue());
            if (conversion.equals("f")) {
                return String.format(Locale.ROOT, "%" + (precision == null ? "" : precision) + "f", n.doubleValue());
            }
        }
        return String.valueOf(arg);
    }

    private static void emit(BiConsumer<Style, String> out, Style style, String piece) {
        if (!piece.isEmpty()) out.accept(style, piece);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.deepEquals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.deepHashCode(args), style, siblings);
    }

    /** A debug form; use {@link #getString()} for the text. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (key == null) b.append("literal{").append(text).append('}');
        else b.append("translation{key='").append(key).append("', args=").append(Arrays.deepToString(args)).append('}');
        if (!style.isEmpty()) b.append(", style=").append(style);
        if (!siblings.isEmpty()) b.append(", siblings=").append(siblings);
        return b.toString();
    }
}
