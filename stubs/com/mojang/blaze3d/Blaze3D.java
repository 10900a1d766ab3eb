// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Platform helpers; there is no desktop here, so an opened folder is printed and kept in {@link #OPENED}. */
public final class Blaze3D {
    public static final List<Path> OPENED = new ArrayList<>();

    private Blaze3D() {}

    public static void openPath(Path path) {
        OPENED.add(path);
        System.out.println("[opened folder] " + path.toAbsolutePath());
    }
}
