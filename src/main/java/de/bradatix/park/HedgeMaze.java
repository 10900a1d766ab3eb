package de.bradatix.park;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Die Labyrinth-Logik der Heckenwelt als reine Daten-Klasse.
 * <p>
 * Ein Rekursiver-Backtracker-Durchgang auf dem Zellgitter verbindet alle
 * Zellen außerhalb des Raums. Danach bekommt der 3x3-Raum einen Ring
 * (einen Rundgang mit einem Zugang von außen und einem einzigen Zugang in
 * den Raum) — und ein paar zusätzliche Durchbrüche schaffen Schleifen
 * ({@code braid}).
 */
public final class HedgeMaze {

    /** Wandraster: Zelle {@code x,z} liegt bei {@code 2x+1, 2z+1}; {@code true} = Hecke. */
    public final boolean[][] wall;
    /**
     * Cell counts along x and z. The wall grid is one larger than twice each, so both borders stay
     * hedge.
     */
    public final int w, h;
    /** Eingangsspalte, mittig an {@code z=0}. */
    public final int entryX;
    /** Ecke mit den kleinsten Koordinaten des 3x3-Raums (Zellkoordinaten). */
    public final int roomX, roomZ;
    /** Ring-Zelle vor dem einzigen Zugang in den Raum. */
    public final int doorX, doorZ;

    /**
     * The order N, E, S, W makes index + 1 a right turn and index + 2 a reversal;
     * wallFollowerFindsGoal relies on this.
     */
    private static final int[][] DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // N O S W

    private HedgeMaze(int w, int h, long seed) {
        this.w = w;
        this.h = h;
        // Start as solid hedge; the loop below carves only the cell positions. The walls between
        // cells stay closed until the later steps open them.
        wall = new boolean[2 * w + 1][2 * h + 1];
        for (boolean[] col : wall) {
            Arrays.fill(col, true);
        }
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                wall[2 * x + 1][2 * z + 1] = false;
            }
        }
        entryX = w / 2;
        // The room spans w/2-1 to w/2+1, centred on entryX. With the minimum size 9, the ring
        // block is cells 2..6, so it never touches the border or row 0.
        roomX = w / 2 - 1;
        roomZ = h / 2 - 1;
        Random rnd = new Random(seed);

        // 1. Perfektes Labyrinth — der Raum samt Ring bleibt davon ausgespart.
        boolean[][] seen = new boolean[w][h];
        // Pre-marking the 5x5 block keeps the backtracker out of it. Ring and room stay sealed
        // until step 2.
        for (int x = roomX - 1; x <= roomX + 3; x++) {
            for (int z = roomZ - 1; z <= roomZ + 3; z++) {
                seen[x][z] = true;
            }
        }
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {entryX, 0});
        seen[entryX][0] = true;
        while (!stack.isEmpty()) {
            int[] cur = stack.peek();
            List<int[]> next = new ArrayList<>();
            for (int[] d : DIRS) {
                int nx = cur[0] + d[0], nz = cur[1] + d[1];
                if (nx >= 0 && nz >= 0 && nx < w && nz < h && !seen[nx][nz]) {
                    next.add(d);
                }
            }
            if (next.isEmpty()) {
                stack.pop();
                continue;
            }
            int[] d = next.get(rnd.nextInt(next.size()));
            // The wall between cell c and its neighbour in direction d sits at 2c+1+d.
            wall[2 * cur[0] + 1 + d[0]][2 * cur[1] + 1 + d[1]] = false;
            seen[cur[0] + d[0]][cur[1] + d[1]] = true;
            stack.push(new int[] {cur[0] + d[0], cur[1] + d[1]});
        }

        // 2. Raum-Ring: die Zellen der 5x5-Umrandung werden zu einem Rundgang verbunden.
        List<int[]> ring = new ArrayList<>();
        // Walks the 5x5 border clockwise: 5 + 4 + 4 + 3 = 16 cells, each next to the one before.
        // The last cell links back to the first.
        for (int x = roomX - 1; x <= roomX + 3; x++) {
            ring.add(new int[] {x, roomZ - 1});
        }
        for (int z = roomZ; z <= roomZ + 3; z++) {
            ring.add(new int[] {roomX + 3, z});
        }
        for (int x = roomX + 2; x >= roomX - 1; x--) {
            ring.add(new int[] {x, roomZ + 3});
        }
        for (int z = roomZ + 2; z >= roomZ; z--) {
            ring.add(new int[] {roomX - 1, z});
        }
        for (int i = 0; i < ring.size(); i++) {
            int[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
            // The wall between adjacent cells a and b is at a+b+1. For a=(2,2) and b=(3,2) that is
            // wall[6][5].
            wall[a[0] + b[0] + 1][a[1] + b[1] + 1] = false;
        }
        // Taken while the ring is still sealed, so ring cells read -1 and only outside cells
        // compete for the gate.
        int[][] dist = distances();
        // Zugang zum Ring: zur vom Eingang am weitesten entfernten erreichbaren
        // Nachbarzelle außerhalb der Umrandung wird durchgebrochen.
        int[] gate = null, gateDir = null;
        for (int[] r : ring) {
            for (int[] d : DIRS) {
                int ox = r[0] + d[0], oz = r[1] + d[1];
                // Excludes neighbours inside the 5x5 block, that is, within 2 of the room centre.
                // The strict > keeps the first cell found on ties.
                if (ox >= 0 && oz >= 0 && ox < w && oz < h
                        && (Math.abs(ox - (roomX + 1)) > 2 || Math.abs(oz - (roomZ + 1)) > 2)
                        && dist[ox][oz] >= 0
                        && (gate == null || dist[ox][oz] > dist[gate[0] + gateDir[0]][gate[1] + gateDir[1]])) {
                    gate = r;
                    gateDir = d;
                }
            }
        }
        // gate is used unguarded. This relies on a reachable outside neighbour, which generate's
        // minimum size provides.
        wall[2 * gate[0] + 1 + gateDir[0]][2 * gate[1] + 1 + gateDir[1]] = false;
        // Raum innen komplett freiräumen.
        for (int bx = 2 * roomX + 1; bx <= 2 * roomX + 5; bx++) {
            for (int bz = 2 * roomZ + 1; bz <= 2 * roomZ + 5; bz++) {
                wall[bx][bz] = false;
            }
        }
        // Einziger Zugang des Raums: mittig auf der dem Ring-Zugang abgewandten Seite.
        if (gateDir[1] <= 0 && (gateDir[1] != 0 || gate[1] <= roomZ + 1)) {
            doorX = roomX + 1;
            doorZ = roomZ + 3;
            wall[2 * doorX + 1][2 * doorZ] = false;
        } else {
            doorX = roomX + 1;
            doorZ = roomZ - 1;
            wall[2 * doorX + 1][2 * roomZ] = false;
        }
        // 3. Braid: zusätzliche Durchbrüche zwischen Zellen ähnlicher Entfernung
        //    vom Eingang schaffen Schleifen.
        dist = distances();
        // For example, 25x25 gives 26 extra openings. The try cap of 6000 may stop it with fewer.
        int extra = (w * h) / 24;
        for (int tries = 0; extra > 0 && tries < 6000; tries++) {
            int cx = rnd.nextInt(w), cz = rnd.nextInt(h);
            int[] d = DIRS[rnd.nextInt(4)];
            int nx = cx + d[0], nz = cz + d[1];
            if (nx < 0 || nz < 0 || nx >= w || nz >= h) {
                continue;
            }
            // Keeps the ring at one outside gate and the room at one door.
            if (nearRoom(cx, cz) || nearRoom(nx, nz)) {
                continue; // die Raum-Ummantelung bleibt ganz
            }
            if (wall[2 * cx + 1 + d[0]][2 * cz + 1 + d[1]]
                    && Math.abs(dist[cx][cz] - dist[nx][nz]) <= 10) {
                wall[2 * cx + 1 + d[0]][2 * cz + 1 + d[1]] = false;
                extra--;
            }
        }
        // offener Eingang
        wall[2 * entryX + 1][0] = false;
    }

    /**
     * Sizes below 9 would put the ring block on or past the border.
     */
    public static HedgeMaze generate(int w, int h, long seed) {
        if (w < 9 || h < 9) {
            throw new IllegalArgumentException("Labyrinth zu klein");
        }
        return new HedgeMaze(w, h, seed);
    }

    private boolean nearRoom(int cx, int cz) {
        return cx >= roomX - 1 && cx <= roomX + 3 && cz >= roomZ - 1 && cz <= roomZ + 3;
    }

    public boolean inRoom(int cx, int cz) {
        return cx >= roomX && cx <= roomX + 2 && cz >= roomZ && cz <= roomZ + 2;
    }

    /**
     * dir indexes DIRS. Any step off the grid reads as closed.
     */
    public boolean open(int cx, int cz, int dir) {
        int nx = cx + DIRS[dir][0], nz = cz + DIRS[dir][1];
        if (nx < 0 || nz < 0 || nx >= w || nz >= h) {
            return false;
        }
        return !wall[2 * cx + 1 + DIRS[dir][0]][2 * cz + 1 + DIRS[dir][1]];
    }

    /** Schrittdistanz aller Zellen vom Eingang (-1 = vom Eingang aus unerreichbar). */
    public int[][] distances() {
        int[][] dist = new int[w][h];
        for (int[] col : dist) {
            Arrays.fill(col, -1);
        }
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {entryX, 0});
        dist[entryX][0] = 0;
        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            for (int dir = 0; dir < 4; dir++) {
                if (open(cur[0], cur[1], dir)) {
                    int nx = cur[0] + DIRS[dir][0], nz = cur[1] + DIRS[dir][1];
                    if (dist[nx][nz] < 0) {
                        dist[nx][nz] = dist[cur[0]][cur[1]] + 1;
                        queue.add(new int[] {nx, nz});
                    }
                }
            }
        }
        return dist;
    }

    /** Sackgassen außerhalb des Raums, nach Entfernung (fern zuerst). {x,z,richtung}. */
    public List<int[]> deadEnds() {
        int[][] dist = distances();
        List<int[]> out = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // The entry cell is skipped: its outer opening is not counted, so it would look
                // like a dead end.
                if (inRoom(x, z) || (x == entryX && z == 0)) {
                    continue;
                }
                int ways = 0, way = 0;
                for (int dir = 0; dir < 4; dir++) {
                    if (open(x, z, dir)) {
                        ways++;
                        way = dir;
                    }
                }
                if (ways == 1) {
                    out.add(new int[] {x, z, way});
                }
            }
        }
        // Sorted by descending distance, so the farthest dead ends come first.
        out.sort((a, b) -> Integer.compare(dist[b[0]][b[1]], dist[a[0]][a[1]]));
        return out;
    }

    /**
     * Prüft, ob ein Rechte-Hand-Wandfolger (rechts, vorn, links, Wende) vom
     * Eingang aus den Raum erreicht, ohne zum Eingang zurückzukehren.
     */
    public boolean wallFollowerFindsGoal() {
        int x = entryX, z = 0;
        int dir = 2; // blickt ins Labyrinth (+z)
        // The step cap ends a follower that cycles without reaching the room. Hitting it returns
        // false.
        for (int step = 0; step < w * h * 8; step++) {
            if (inRoom(x, z)) {
                return true;
            }
            int right = (dir + 1) % 4, left = (dir + 3) % 4, back = (dir + 2) % 4;
            int go = open(x, z, right) ? right : open(x, z, dir) ? dir : open(x, z, left) ? left : back;
            // Only happens when all four sides of the cell are closed.
            if (!open(x, z, go)) {
                return false; // ringsum eingeschlossen
            }
            x += DIRS[go][0];
            z += DIRS[go][1];
            dir = go;
            // A return to the entry within the first five steps is not treated as a loop.
            if (x == entryX && z == 0 && step > 4) {
                return false; // Rundlauf zum Eingang
            }
        }
        return false;
    }

    /**
     * The same seed always gives the same order.
     */
    public static <T> void shuffle(List<T> list, long seed) {
        Collections.shuffle(list, new Random(seed));
    }
}
