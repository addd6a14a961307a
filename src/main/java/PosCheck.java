/*
 * Finds grid paths on a map loaded from a Listener. load marks blocked cells from tile and link
 * footprints. computePath then runs a breadth-first search over eight neighbours, writes each
 * reached cell's step count into grid and walks back from the end to list the path. The grid, its
 * size, target and goal are static and shared, so load must run before any search, and the search
 * methods are synchronized on the class. Cells are indexed as row * width + col, and border rows
 * and columns never count as walkable.
 */
import java.util.Vector;

public final class PosCheck {

    /**
     * Byte fields, so a map side can be at most 127 cells.
     */
    public static byte width;
    public static byte height;
    // cell states: -2 blocked, -1 unvisited, otherwise step distance from the start
    public static byte[] grid;
    public static int gridSize;
    /**
     * Cell chosen by expand when the search hits its depth limit; otherwise -1, and each
     * computePath resets it.
     */
    public static short target;
    /**
     * Cell that the depth-limited fallback steers toward; only a value of 0 or more enables that
     * fallback.
     */
    public static short goal;
    /**
     * Row and column offsets: the first four are column -1, row +1, row -1 and column +1, and the
     * last four are diagonals.
     */
    public static byte[][] directions;

    static {
        PosCheck.goal = -1;
        PosCheck.directions = new byte[][]{{0, -1}, {1, 0}, {-1, 0}, {0, 1}, {1, -1}, {-1, 1}, {-1, -1}, {1, 1}};
    }

    public static void load(final Listener listener) {
        PosCheck.width = listener.width;
        PosCheck.height = listener.height;
        PosCheck.gridSize = PosCheck.height * PosCheck.width;
        PosCheck.grid = null;
        // A fresh grid is all 0; resetGrid turns the unblocked cells into -1 before each search.
        PosCheck.grid = new byte[PosCheck.gridSize];

        short i = 0;
        while (i < listener.tiles.length) {
            int n2 = 0;
            final short n3;
            // Tile 0 is blocked; a negative tile uses the same footprint rotated, which swaps its
            // two sides.
            if ((n3 = listener.tiles[i]) == 0) {
                grid[i] = -2;
            } else {
                int n4;
                if (n3 < 0) {
                    n2 = 4;
                    n4 = -listener.tiles[i];
                } else {
                    n4 = n3;
                }
                final int n5;
                final byte b;
                final byte b2;
                // footprints holds two side bytes per kind at (tile - 1) * 2, e.g. tile -3 reads
                // entries 4 and 5 with the sides swapped; a zero side marks nothing.
                if ((b = Listener.footprints[(n5 = n4 - 1) << 1]) != 0 && (b2 = Listener.footprints[(n5 << 1) + 1]) != 0) {
                    if (b > 1 || b2 > 1) {
                        byte b3 = b;
                        byte b4 = b2;
                        if (n2 == 4) {
                            b3 = b2;
                            b4 = b;
                        }
                        for (int j = 0; j < b3; ++j) {
                            for (int k = 0; k < b4; ++k) {
                                // Larger footprints extend up and left from their anchor cell, j
                                // rows and k columns back, and only the cells isBlocked reports
                                // get marked.
                                if (listener.isBlocked(i, j, k)) {
                                    PosCheck.grid[i - j * listener.width - k] = -2;
                                }
                            }
                        }
                    } else if (b == 1 && b2 == 1) {
                        PosCheck.grid[i] = -2;
                    }
                }
            }
            ++i;
        }
        // links holds pairs of anchor cell and orientation, where orientation 4 swaps the sides as
        // a negative tile does.
        for (int l = 0; l < listener.links.length >> 1; ++l) {
            final short n7 = listener.links[l << 1];
            final byte b5 = (byte) listener.links[(l << 1) + 1];
            int n8;
            // Unsigned flag values above 235 count down from indexBase, e.g. 255 (byte -1) gives
            // indexBase and 236 gives indexBase + 19; smaller values index footprints directly,
            // without the -1 that tiles use.
            if ((0xFF & listener.flags[l]) > 235) {
                n8 = Listener.indexBase + (-listener.flags[l] - 1);
            } else {
                n8 = (0xFF & listener.flags[l]);
            }
            final byte b6;
            final byte b7;
            if ((b6 = Listener.footprints[n8 << 1]) != 0 && (b7 = Listener.footprints[(n8 << 1) + 1]) != 0) {
                if (b6 > 1 || b7 > 1) {
                    byte b8 = b6;
                    byte b9 = b7;
                    if (b5 == 4) {
                        b8 = b7;
                        b9 = b6;
                    }
                    for (int n9 = 0; n9 < b8; ++n9) {
                        for (int n10 = 0; n10 < b9; ++n10) {
                            if (listener.isBlocked(n7, n9, n10)) {
                                PosCheck.grid[n7 - n9 * listener.width - n10] = -2;
                            }
                        }
                    }
                } else if (b6 == 1 && b7 == 1) {
                    PosCheck.grid[n7] = -2;
                }
            }
        }
    }

    /**
     * Clears the distances of the last search but keeps blocked marks.
     */
    private static void resetGrid() {
        for (int i = 0; i < PosCheck.gridSize; ++i) {
            if (PosCheck.grid[i] != -2) {
                PosCheck.grid[i] = -1;
            }
        }
    }

    /**
     * Takes row and column pairs, start first. If either end is a border or blocked cell, nothing
     * happens and path keeps its old contents.
     */
    public static synchronized void findPath(final int fromRow, final int fromCol, final int toRow, final int toCol, final Vector path) {
        if (!isWalkable(toRow, toCol) || !isWalkable(fromRow, fromCol)) {
            return;
        }
        // Row and column become an index, e.g. row 2, column 3 on a 10-wide map gives 23.
        computePath(fromRow * PosCheck.width + fromCol, toRow * PosCheck.width + toCol, path);
    }

    public static synchronized void findPathTo(final int from, final int to, final Vector path) {
        if (!isWalkableIndex(to) || !isWalkableIndex(from)) {
            return;
        }
        computePath(from, to, path);
    }

    /**
     * computePath.
     * bfs
     *
     * @param from start map index
     * @param to   map index of target
     * @param path receives the path
     */
    public static synchronized void computePath(final int from, final int to, final Vector path) {

        path.removeAllElements();
        int index = from;
        // cells and depths are parallel FIFO queues, always read from the front.
        final Vector cells = new Vector();
        final Vector depths = new Vector();
        resetGrid();
        PosCheck.target = -1;
        // When start equals end the search is skipped; buildPath then finds the end already at the
        // start and yields a one-cell path.
        if (from != to) {
            if (PosCheck.grid[from] == -2) {
                // A blocked start moves to its first free neighbour, so the path begins there.
                index = findFreeNeighbor(from);
            }
            cells.addElement(new Integer(index));
            depths.addElement(new Integer(0));
            // A start with no walkable neighbour keeps its blocked mark.
            if (PosCheck.grid[index] != -2) {
                PosCheck.grid[index] = 0;
            }
            int catchedError = 0;
            while (!cells.isEmpty()) {
                // 6400 is 80 * 80, which bounds the loop at the cell count of an 80 by 80 grid.
                if (++catchedError >= 80 * 80) {
                    MainCanvas.showMessage(-1, 1, "fp1 error while break;" + "neighbor.size=" + cells.size(), -1);
                    break;
                }
                final int cell = (int) cells.elementAt(0);
                final int depth = (int) depths.elementAt(0);
                cells.removeElementAt(0);
                depths.removeElementAt(0);
                expand(cell, depth, cells, depths);
                // The end counts as reached once it holds a distance; depths 128 to 253 wrap to
                // -128 to -3 when stored as bytes, hence the test below -2.
                if (PosCheck.grid[to] > -1 || PosCheck.grid[to] < -2) {
                    break;
                }
            }
        }
        depths.removeAllElements();
        cells.removeAllElements();
        // A set target means the search ran out of depth, and the path leads to the deepest cell
        // nearest goal instead. With neither, no neighbour of the end matches, and buildPath's
        // guard leaves path empty.
        if (PosCheck.target > -1) {
            buildPath(index, target, path);
        } else {
            buildPath(index, to, path);
        }
    }


    public static boolean isWalkable(final int i, final int j) {
        // The first and last row and column act as walls.
        if (i <= 0 || i >= height - 1 || j <= 0 || j >= width - 1) {
            return false;
        }
        if (grid[i * width + j] == -2) {
            return false;
        }
        return true;
    }

    public static boolean isWalkableIndex(final int index) {
        // Index 0 is rejected along with anything past the last cell; the row and column check
        // then drops border cells.
        if (index <= 0 || index > PosCheck.height * PosCheck.width - 1) {
            return false;
        }
        final int row = index / PosCheck.width;
        final int col = index % PosCheck.width;
        if (row <= 0 || row >= PosCheck.height - 1 || col <= 0 || col >= PosCheck.width - 1) {
            return false;
        }
        if (PosCheck.grid[row * PosCheck.width + col] == -2) {
            return false;
        }
        return true;
    }


    private static void buildPath(final int n, final int n2, final Vector vector) {
        int n3 = n2;
        int n4;
        // The 0xFF mask undoes byte wrapping, e.g. a stored -56 is depth 200; an end that was
        // never reached keeps -1.
        if (PosCheck.grid[n2] > -1 || PosCheck.grid[n2] < -2) {
            n4 = (0xFF & PosCheck.grid[n2]);
        } else {
            n4 = PosCheck.grid[n2];
        }
        vector.addElement(new Integer(n2));
        int n5 = 0;
        // Each step takes the first neighbour in directions order whose depth is one lower, so
        // ties favour straight moves over diagonals.
        while (n3 != n) {
            // A walk that finds no lower neighbour, such as one starting from an unreached end,
            // stops after 6400 steps and clears the path.
            if (++n5 >= 6400) {
                MainCanvas.showMessage(-1, 1, "fp1 error while break;", -1);
                vector.removeAllElements();
                break;
            }
            for (int i = 0; i < PosCheck.directions.length; ++i) {
                final int n7 = n3 / PosCheck.width;
                final int n8 = n3 % PosCheck.width;
                final int n10 = (n7 + PosCheck.directions[i][0]) * PosCheck.width + (n8 + PosCheck.directions[i][1]);
                if (n10 >= 0 && n10 < PosCheck.gridSize) {
                    int n9 = PosCheck.grid[n10];
                    if (PosCheck.grid[n10] > -1 || PosCheck.grid[n10] < -2) {
                        n9 = (0xFF & PosCheck.grid[n10]);
                    }
                    // n9 >= 0 excludes blocked and unvisited cells.
                    if (n9 >= 0 && n9 == n4 - 1) {
                        vector.addElement(new Integer(n10));
                        n3 = n10;
                        n4 = n9;
                        break;
                    }
                }
            }
        }
        final int[] array;
        // The walk adds cells from end to start; reversing makes path run from start to end, with
        // both ends included.
        final int size = (array = new int[vector.size()]).length;
        for (int j = 0; j < size; ++j) {
            array[j] = (int) vector.elementAt(size - 1 - j);
        }
        vector.removeAllElements();
        for (int k = 0; k < size; ++k) {
            vector.addElement(new Integer(array[k]));
        }
    }

    /**
     * Returns the first walkable neighbour in directions order, or index itself if none is.
     */
    public static int findFreeNeighbor(final int index) {
        final int row = index / PosCheck.width;
        final int col = index % PosCheck.width;
        for (int i = 0; i < PosCheck.directions.length; ++i) {
            final int neighbor = (row + PosCheck.directions[i][0]) * PosCheck.width + (col + PosCheck.directions[i][1]);
            if (isWalkable(row + PosCheck.directions[i][0], col + PosCheck.directions[i][1])) {
                return neighbor;
            }
        }
        return index;
    }

    /**
     * Returns -1 for a direction outside 0 to 7 or for a neighbour that is a border or blocked
     * cell.
     */
    public static int neighborIndex(final int index, final int direction) {
        if (direction < 0 || direction >= PosCheck.directions.length) {
            return -1;
        }
        final int row = index / PosCheck.width;
        final int col = index % PosCheck.width;
        final int neighbor = (row + PosCheck.directions[direction][0]) * PosCheck.width + (col + PosCheck.directions[direction][1]);
        if (isWalkable(row + PosCheck.directions[direction][0], col + PosCheck.directions[direction][1])) {
            return neighbor;
        }
        return -1;
    }


    private static void expand(final int n, int n2, final Vector vector, final Vector vector2) {
        // Cells at depth 253 are not expanded, so stored depths never reach 254 or 255, whose
        // bytes -2 and -1 mean blocked and unvisited.
        if (n2 >= 253)
            return;

        final int n3 = n / PosCheck.width;
        final int n4 = n % PosCheck.width;
        int n5 = ++n2;
        for (int i = 0; i < PosCheck.directions.length; ++i) {
            int n6;
            // The bounds check, walkability and the -1 unvisited mark together queue each cell
            // once, and the cell is marked with its depth as it is queued.
            if (n3 + PosCheck.directions[i][0] >= 0 && n3 + PosCheck.directions[i][0] < PosCheck.height
                    && n4 + PosCheck.directions[i][1] >= 0 && n4 + PosCheck.directions[i][1] < PosCheck.width
                    && isWalkableIndex(n6 = (n3 + PosCheck.directions[i][0]) * PosCheck.width + (n4 + PosCheck.directions[i][1]))
                    && PosCheck.grid[n6] == -1) {
                vector.addElement(new Integer(n6));
                vector2.addElement(new Integer(n5));
                PosCheck.grid[n6] = (byte) n5;
                // At the last allowed depth, when goal is set, target keeps the new cell that
                // ChatController.distance rates closest to goal.
                if (n2 == 253 && PosCheck.goal > -1 && (PosCheck.target < 0 || ChatController.distance(PosCheck.goal - n6) < ChatController.distance(PosCheck.goal - PosCheck.target))) {
                    PosCheck.target = (short) n6;
                }
            }
        }
    }
}
