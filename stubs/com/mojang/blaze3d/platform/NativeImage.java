// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.platform;

/** An image in memory; the stand-in draws nothing, so every image is blank, only its size matters. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private boolean closed;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Scales the rectangle of this image into the whole of {@code to} (blank into blank). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage to) {
        if (closed || to.closed) throw new IllegalStateException("Image is not allocated");
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height)
            throw new IllegalArgumentException("Rectangle outside the " + width + "x" + height + " image");
    }

    @Override
    public void close() { closed = true; }
}
