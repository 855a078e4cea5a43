/*
 * Keeps the block board as a flat int array of 8-cell rows, of which columns 0 to 6 are drawn and
 * counted, and cuts the tile images for it from one sprite sheet. computeGhost drops a piece's 3x3
 * pattern from pieceSpecs down to where it rests and stores the result in the static ghost fields.
 * placePiece writes those cells into the grid, and drawPieceFlash outlines the same spot using the
 * matching shapeRects entry, so computeGhost has to run first. updateRowCounts refreshes the
 * per-row fill counts, which startRowClear uses to queue partly filled rows; updateRowClear then
 * removes them one at a time through removeRow, updating score, stack height and timers held in
 * MFMain. isFreeAt, hasBlockAt and isSolidAt turn pixel coordinates into cell lookups for
 * collision tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game playfield grid: 7 columns stored 8 cells per row, 28 rows.
 *
 * Cell index = row * 8 + col
 *   row 23 = floor row, filled on reset
 */
public class PlayField {

    /**
     * Pixel size of one cell and one tile image; every pixel-to-cell conversion below divides by
     * it.
     */
    public static final int TILE_SIZE = 25;
    public static final int ROW_WIDTH = 8;
    public static final int ROW_LIMIT = 22;

    /**
     * Indexed by cell value, so a cell holding 29 is drawn with tileImages[29]; value 0 means
     * empty and is never drawn.
     */
    public Image[] tileImages;
    public static final int PIECE_KINDS = 4;
    public static final int TOP_OFFSET = -14;
    public static final int BOTTOM_ROW = 24;
    public static final int FLOOR_ROW = 22;
    public static final int TILE_COUNT = 31;
    public static final int DISPLAY_WIDTH = 176;
    private static final int LEVEL_ROW_A = 22;
    private static final int LEVEL_ROW_B = 44;
    private static final int LEVEL_ROW_C = 66;
    private static final int LEVEL_ROW_D = 88;
    private static final int PROBE_Y_HIGH = 37;
    private static final int PROBE_Y_LOW = 45;
    public static final int MAX_DEPTH = 600;
    public static final int PLAY_HEIGHT = 549;
    public static final int ANCHOR_FLAGS = Graphics.TOP | Graphics.LEFT;
    private static final int CELL_SPAN = 8;
    public static final int GRID_STRIDE = ROW_WIDTH;

    public MFMain game;
    /**
     * Result of the last computeGhost: pixel position, resting cell index of the pattern's
     * top-left, and horizontal pixel shift for edge columns. placePiece and drawPieceFlash read
     * these values, and ghostY of -1 makes drawPieceFlash skip drawing.
     */
    public static int ghostX;
    public static int ghostY;
    public static int ghostIndex;
    public static int ghostOffsetX;
    /**
     * One row above the highest row reached by the stack, clamped to 0..26; 26 means an empty
     * board, and MFMain.stackHeight is always recomputed as (26 - topRow) * 25.
     */
    public static int topRow;

    /**
     * Static, so every PlayField shares one grid and constructing a new one replaces it; size 224
     * is 28 rows of 8.
     */
    static int[] cells;
    /**
     * Filled cells in columns 0 to 6 per row, valid only after updateRowCounts; a value of 7 means
     * the row is full.
     */
    static int[] rowCounts;

    /** Pulsing intensity of the drop preview and its step per frame */
    public static int flashColor;
    /**
     * Either +16 or -16; drawPieceFlash flips its sign at the 128 and 255 bounds.
     */
    public static int flashStep;

    /**
     * Up to five row numbers queued for removal, bottom row first, followed by the 127 end marker.
     */
    static int[] clearOrder;
    public boolean clearing;
    public static int clearPos;
    /**
     * Number of rows already removed in the current clear; each removal shifts the queued rows
     * above it down by one, so this is added to each queued row number.
     */
    public static int clearRowOffset;
    /**
     * Number of updateRowClear calls left to skip before the next row is handled.
     */
    public int clearDelay;
    public int frameCounter;

    /**
     * Piece spec layout: [0] and [1] are the left and right edge flags read by computeGhost, [2]
     * is the row within the 3x3 pattern that is tested while dropping, [3] is the row offset for
     * topRow, [4] is the points awarded, and [5..13] is the 3x3 pattern of tile values in
     * row-major order. For SPEC_NOTCH the pattern rows are 0,1,0 / 2,6,0 / 0,0,0, and row 1 (tiles
     * 2,6,0) is the tested row.
     */
    public static final int SPEC_EMPTY[] = {0, 3, 2, 0, 35, 0, 1, 0, 2, 3, 4, 0, 5, 0};
    public static final int SPEC_NOTCH[] = {0, 2, 1, 0, 15, 0, 1, 0, 2, 6, 0, 0, 0, 0};
    public static final int SPEC_SQUARE[] = {1, 3, 1, 0, 15, 0, 1, 0, 0, 7, 4, 0, 0, 0};
    public static final int SPEC_TALL[] = {1, 3, 2, 1, 15, 0, 0, 0, 0, 8, 4, 0, 5, 0};
    public static final int SPEC_Z_SHAPE[] = {0, 2, 2, 1, 15, 0, 0, 0, 2, 9, 0, 0, 5, 0};
    public static final int SPEC_LONG[] = {0, 3, 1, 0, 20, 2, 9, 0, 0, 7, 4, 0, 0, 0};
    public static final int SPEC_T_SHAPE[] = {1, 3, 2, 0, 20, 0, 0, 1, 0, 8, 6, 0, 5, 0};
    public static final int SPEC_L_SHAPE[] = {0, 3, 2, 1, 20, 0, 0, 0, 2, 9, 0, 0, 7, 4};
    public static final int SPEC_S_SHAPE[] = {0, 2, 2, 0, 20, 0, 1, 0, 8, 6, 0, 5, 0, 0};
    public static final int SPEC_BOMB_A[] = {1, 2, 2, 0, 10, 0, 10, 0, 0, 11, 0, 0, 12, 0};
    public static final int SPEC_BOMB_B[] = {0, 3, 1, 1, 10, 0, 0, 0, 13, 14, 15, 0, 0, 0};
    public static final int SPEC_WIDE[] = {1, 2, 1, 1, 5, 0, 0, 0, 0, 16, 0, 0, 0, 0};
    public static final int SPEC_CORNER[] = {1, 2, 1, 0, 10, 0, 17, 0, 0, 18, 0, 0, 0, 0};
    public static final int SPEC_STEP[] = {1, 3, 1, 1, 10, 0, 0, 0, 0, 19, 20, 0, 0, 0};
    public static final int SPEC_HOOK[] = {1, 2, 2, 1, 10, 0, 0, 0, 0, 17, 0, 0, 18, 0};
    public static final int SPEC_ARCH[] = {0, 2, 1, 1, 10, 0, 0, 0, 19, 20, 0, 0, 0, 0};
    public static final int SPEC_SPIKE[] = {0, 3, 1, 0, 20, 0, 21, 20, 19, 22, 0, 0, 0, 0};
    public static final int SPEC_CROSS[] = {1, 3, 2, 0, 20, 0, 17, 0, 0, 23, 24, 0, 0, 18};
    public static final int SPEC_DOUBLE[] = {0, 3, 2, 1, 20, 0, 0, 0, 0, 21, 20, 19, 22, 0};
    public static final int SPEC_BRIDGE[] = {0, 2, 2, 0, 20, 17, 0, 0, 23, 24, 0, 0, 18, 0};
    public static final int SPEC_TWIST_A[] = {0, 3, 1, 0, 30, 25, 14, 26, 12, 0, 12, 0, 0, 0};
    public static final int SPEC_TWIST_B[] = {1, 3, 2, 0, 30, 0, 13, 26, 0, 0, 11, 0, 13, 27};
    public static final int SPEC_TWIST_C[] = {0, 3, 2, 1, 30, 0, 0, 0, 10, 0, 10, 28, 14, 27};
    public static final int SPEC_ZIG[] = {0, 2, 2, 0, 30, 25, 15, 0, 11, 0, 0, 28, 15, 0};

    /**
     * Indexed directly by piece type, so type >> 2 groups four entries; types 32 to 35 (type >> 2
     * == 8) have no entry and are handled separately by every method that takes a type.
     */
    public static final int pieceSpecs[][] = {
        SPEC_EMPTY, SPEC_EMPTY, SPEC_EMPTY, SPEC_EMPTY,
        SPEC_BOMB_A, SPEC_BOMB_B, SPEC_BOMB_A, SPEC_BOMB_B,
        SPEC_WIDE, SPEC_WIDE, SPEC_WIDE, SPEC_WIDE,
        SPEC_NOTCH, SPEC_SQUARE, SPEC_TALL, SPEC_Z_SHAPE,
        SPEC_CORNER, SPEC_STEP, SPEC_HOOK, SPEC_ARCH, SPEC_SPIKE,
        SPEC_CROSS, SPEC_DOUBLE, SPEC_BRIDGE,
        SPEC_LONG, SPEC_T_SHAPE, SPEC_L_SHAPE, SPEC_S_SHAPE,
        SPEC_TWIST_A, SPEC_TWIST_B, SPEC_TWIST_C, SPEC_ZIG
    };

    /**
     * Outline rectangles in pixels, stored as groups of x, y, width, height relative to the
     * piece's snapped position; an x of 127 ends the list. The RECTS_TALL arrays have three groups
     * and no marker, because drawPieceFlash stops after three groups anyway.
     */
    public static final int RECTS_FULL_A[] = {25,0,25,75, 0,25,75,25, 127};
    public static final int RECTS_FULL_B[] = {25,0,25,50, 0,25,50,25, 127};
    public static final int RECTS_FULL_C[] = {25,0,25,50, 25,25,50,25, 127};
    public static final int RECTS_FULL_D[] = {25,25,25,50, 25,25,50,25, 127};
    public static final int RECTS_FULL_E[] = {25,25,25,50, 0,25,50,25, 127};
    public static final int RECTS_SIDE_A[] = {0,0,50,25, 25,25,50,25, 127};
    public static final int RECTS_SIDE_B[] = {25,25,25,50, 50,0,25,50, 127};
    public static final int RECTS_SIDE_C[] = {0,25,50,25, 25,50,50,25, 127};
    public static final int RECTS_SIDE_D[] = {25,0,25,50, 0,25,25,50, 127};
    public static final int RECTS_SHORT_A[] = {25,0,25,75, 127};
    public static final int RECTS_SHORT_B[] = {0,25,75,25, 127};
    public static final int RECTS_SHORT_C[] = {25,25,25,25, 127};
    public static final int RECTS_SHORT_D[] = {25,0,25,50, 127};
    public static final int RECTS_SHORT_E[] = {25,25,50,25, 127};
    public static final int RECTS_SHORT_F[] = {25,25,25,50, 127};
    public static final int RECTS_SHORT_G[] = {0,25,50,25, 127};
    public static final int RECTS_WIDE_A[] = {25,0,50,25, 0,25,50,25, 127};
    public static final int RECTS_WIDE_B[] = {25,0,25,50, 50,25,25,50, 127};
    public static final int RECTS_WIDE_C[] = {25,25,50,25, 0,50,50,25, 127};
    public static final int RECTS_WIDE_D[] = {0,0,25,50, 25,25,25,50, 127};
    public static final int RECTS_TALL_A[] = {0,0,75,25, 0,0,25,50, 50,0,25,50};
    public static final int RECTS_TALL_B[] = {25,0,50,25, 25,50,50,25, 50,0,25,75};
    public static final int RECTS_TALL_C[] = {0,25,25,50, 50,25,25,50, 0,50,75,25};
    public static final int RECTS_TALL_D[] = {0,0,25,75, 0,0,50,25, 0,50,50,25};

    /**
     * Parallel to pieceSpecs: entry type gives the outline that drawPieceFlash fills for
     * pieceSpecs[type].
     */
    public static final int shapeRects[][] = {
        RECTS_FULL_A, RECTS_FULL_A, RECTS_FULL_A, RECTS_FULL_A,
        RECTS_SHORT_A, RECTS_SHORT_B, RECTS_SHORT_A, RECTS_SHORT_B,
        RECTS_SHORT_C, RECTS_SHORT_C, RECTS_SHORT_C, RECTS_SHORT_C,
        RECTS_FULL_B, RECTS_FULL_C, RECTS_FULL_D, RECTS_FULL_E,
        RECTS_SHORT_D, RECTS_SHORT_E, RECTS_SHORT_F, RECTS_SHORT_G,
        RECTS_WIDE_A, RECTS_WIDE_B, RECTS_WIDE_C, RECTS_WIDE_D,
        RECTS_SIDE_A, RECTS_SIDE_B, RECTS_SIDE_C, RECTS_SIDE_D,
        RECTS_TALL_A, RECTS_TALL_B, RECTS_TALL_C, RECTS_TALL_D
    };

    /**
     * Allocates the grid, the row counts and the clear queue, then slices the tile sheet into
     * 25x25 images.
     */
    public PlayField(MFMain game) {
        this.game = game;
        cells = new int[224];
        rowCounts = new int[28];
        clearOrder = new int[9];
        tileImages = new Image[TILE_COUNT];
        Image sprite = GameUtils.loadImage("blks1.png");
        int idx = 0;
        // The sheet is read as 4 rows of 8 tiles, so tile n is taken from column n % 8 and row n /
        // 8; index 31 is beyond TILE_COUNT and is skipped.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < ROW_WIDTH; col++) {
                idx++;
                int tileIdx = row * ROW_WIDTH + col;
                if (tileIdx >= 0 && tileIdx < TILE_COUNT) {
                    tileImages[tileIdx] = Image.createImage(TILE_SIZE, TILE_SIZE);
                    Graphics g = tileImages[tileIdx].getGraphics();
                    g.drawImage(sprite, -(col * TILE_SIZE), -(row * TILE_SIZE), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // After slicing, only the per-tile images are needed, so the sheet reference is dropped
        // before collecting.
        sprite = null;
        System.gc();
    }

    /**
     * Clears the arrays and images; because cells and rowCounts are static, this also clears them
     * for any other instance.
     */
    public void dispose() {
        game = null;
        rowCounts = null;
        clearOrder = null;
        cells = null;
        for (int i = 0; i < TILE_COUNT; i++) {
            tileImages[i] = null;
        }
        GameUtils.collectGarbage();
    }

    /**
     * Empties the board, then sets only row 23, columns 0 to 6, to tile 29 (indices 184..190),
     * forming the floor that computeGhost drops onto.
     */
    public void reset() {
        for (int i = 0; i < 224; i++) {
            cells[i] = 0;
        }
        for (int i = 0; i < 28; i++) {
            rowCounts[i] = 0;
        }
        for (int i = 0; i < 7; i++) {
            cells[184 + i] = 29;
        }
        flashColor = 255;
        flashStep = -16;
        // topRow 26 makes stackHeight 0.
        topRow = 26;
        clearing = false;
    }

    /**
     * Returns true when the piece's pattern fits at its landing row. Input x is shifted one tile
     * right and y 14 pixels up before it is mapped to cells. The ghost fields are set before the
     * overlap test, so they hold the landing spot even when false is returned.
     */
    public boolean computeGhost(int type, int x, int y) {
        x = x + TILE_SIZE;
        y = y + TOP_OFFSET;
        if (y > PLAY_HEIGHT || y < 0) {
            ghostY = -1;
            return false;
        }
        // Special types 32 to 35 skip the drop and always report a fit; they leave the ghost
        // fields unchanged.
        if (type >> 2 == 8) {
            return true;
        }
        if (x < 0) {
            x = 0;
        }
        int idx = 5;
        // Example: x 60 and y 40 after the shifts give row 1 and column 2, so the offset is 10,
        // and the decrement that follows makes it 9, with the pattern's middle column over the
        // probed cell.
        int cellOffset = (y / TILE_SIZE) * ROW_WIDTH + x / TILE_SIZE;
        int spec[] = pieceSpecs[type];
        cellOffset--;
        ghostOffsetX = -TILE_SIZE;
        // Near the left wall, patterns with flag [0] of 0 move one column right (offset 0); near
        // the right wall, patterns with flag [1] of 3 move one column left (offset +50).
        if (x <= TILE_SIZE) {
            if (spec[0] == 0) {
                cellOffset++;
                ghostOffsetX = 0;
            }
        } else if (x >= TILE_SIZE * 6) {
            if (spec[1] == 3) {
                cellOffset--;
                ghostOffsetX = TILE_SIZE * 2;
            }
        }
        // Only this row of the pattern is compared with the cells directly beneath it, so the drop
        // stops as soon as that row would land on a block.
        int testRow = spec[2];
        int tileA = spec[testRow * 3 + 5];
        int tileB = spec[testRow * 3 + 6];
        int tileC = spec[testRow * 3 + 7];
        int wallCell = cellOffset + testRow * 8;
        // Drop the piece row by row until its lowest row rests on a block
        for(;;) {
            if (tileA != 0 && cells[wallCell + 8] != 0 ||
                tileB != 0 && cells[wallCell + 9] != 0 ||
                tileC != 0 && cells[wallCell + 10] != 0) {
                break;
            }
            y = y + TILE_SIZE;
            cellOffset = cellOffset + 8;
            wallCell = wallCell + 8;
            // Falling past row 23 means nothing caught the pattern; the last position is recorded
            // and the result is false.
            if (((cellOffset) / ROW_WIDTH) <= BOTTOM_ROW - 1) continue;
            ghostX = x;
            ghostY = y;
            ghostIndex = cellOffset;
            return false;
        }
        ghostX = x;
        ghostY = y;
        ghostIndex = cellOffset;
        // Walks the 3x3 window row by row, skipping 5 cells after each row of 3 to reach the next
        // grid row; any tile over an occupied cell gives false.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (spec[idx++] != 0) {
                    if (cells[cellOffset] != 0) {
                        return false;
                    }
                }
                cellOffset++;
            }
            cellOffset = cellOffset + ROW_WIDTH - 3;
        }
        return true;
    }

    /**
     * Writes the pattern at ghostIndex from the last computeGhost, updates topRow and score, and
     * pays a bonus when rows touched by the pattern become full.
     */
    public void placePiece(int type) {
        // Special types fill up to 7 empty cells with tile 30, scanning from row 25 upward and
        // skipping rows that rowCounts marks as full. topY ends at the last row the scan reached.
        if (type >> 2 == 8) {
            int fillsLeft = 7;
            int topY = 0;
            for (int r = 25; r >= 0; r--) {
                if (rowCounts[r] == ROW_WIDTH - 1) continue;
                topY = r;
                for (int c = 0; c < ROW_WIDTH - 1; c++) {
                    int k = r * ROW_WIDTH + c;
                    if (cells[k] == 0) {
                        cells[k] = 30;
                        fillsLeft--;
                        if (fillsLeft <= 0) {
                            // Setting r to -1 makes the outer loop's decrement end it after the
                            // inner break.
                            r = -1;
                            break;
                        }
                    }
                }
            }
            MFMain.score = MFMain.score + 5;
            if (topY < topRow) {
                topRow = topY - 1;
                if (topRow < 0) {
                    topRow = 0;
                }
                // stackHeight grows by 25 for each row topRow sits above 26. For example, topRow 20
                // gives 150.
                MFMain.stackHeight = -(topRow - 26) * TILE_SIZE;
            }
            return;
        }
        int idx = 5;
        int cellIdx = ghostIndex;
        int spec[] = pieceSpecs[type];
        // ghostIndex >> 3 is the pattern's top grid row; adding spec[3] gives the row that is
        // compared with topRow.
        int landY = (cellIdx >> 3) + spec[3];
        if (landY < topRow) {
            topRow = landY - 1;
            if (topRow < 0) {
                topRow = 0;
            }
            MFMain.stackHeight = -(topRow - 26) * TILE_SIZE;
        }
        MFMain.score = MFMain.score + spec[4];
        int completedRows = 0;
        for (int r = 0; r < 3; r++) {
            boolean placed = false;
            for (int c = 0; c < 3; c++) {
                int tile = spec[idx++];
                if (tile != 0) {
                    cells[cellIdx] = tile;
                    placed = true;
                }
                cellIdx++;
            }
            if (placed) {
                // cellIdx - 1 is the last cell written in this row, and masking with 248 clears
                // its column bits, giving the row start; this works because every index is below
                // 256.
                int rowIdx = (cellIdx - 1) & 248;
                int count = 0;
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (cells[rowIdx++] != 0) {
                    count++;
                }
                if (count == 7) {
                    completedRows++;
                }
            }
            cellIdx = cellIdx + ROW_WIDTH - 3;
        }
        // Only rows touched by the pattern are counted, so at most 3 rows can complete: one gives
        // +50; two give +150 and reward tier 1; three give +450 and reward tier 2.
        if (completedRows == 1) {
            MFMain.score = MFMain.score + 50;
        } else if (completedRows == 2) {
            MFMain.score = MFMain.score + 150;
            game.rewardTier = 1;
            game.praiseTimer = 20;
        } else if (completedRows == 3) {
            MFMain.score = MFMain.score + 450;
            game.rewardTier = 2;
            game.praiseTimer = 20;
        }
    }

    /**
     * Checks columns 0 to 6 of row r and returns true at the first empty cell, optionally removing
     * the row first; a full row returns false and is kept.
     */
    public boolean hasFreeCell(int r, boolean removeIfFree) {
        int base = (r << 3);
        for (int i = 0; i < ROW_WIDTH - 1; i++) {
            if(cells[base + i] == 0) {
                if(removeIfFree) {
                    // With removeIfFree set, row r is removed as soon as an empty cell is found.
                    removeRow(base >> 3);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each row from the one above it, working from the given row up to row 2, then sets
     * topRow one row lower and recomputes stackHeight.
     */
    public void removeRow(int row) {
        int p = (row << 3);
        for (int r = row; r > 1; r--) {
            cells[p] = cells[p - ROW_WIDTH]; p++;
            cells[p] = cells[p - ROW_WIDTH]; p++;
            cells[p] = cells[p - ROW_WIDTH]; p++;
            cells[p] = cells[p - ROW_WIDTH]; p++;
            cells[p] = cells[p - ROW_WIDTH]; p++;
            cells[p] = cells[p - ROW_WIDTH]; p++;
            // After six increments p is at column 6, so subtracting 14 lands on column 0 of the
            // row above.
            cells[p] = cells[p - ROW_WIDTH]; p -= 14;
        }
        // The loop leaves p at the start of row 1, so this clears the seven cells of row 2; when
        // row is below 2 the loop does not run and row + 1 is cleared.
        p = p + ROW_WIDTH;
        cells[p++] = 0;
        cells[p++] = 0;
        cells[p++] = 0;
        cells[p++] = 0;
        cells[p++] = 0;
        cells[p++] = 0;
        cells[p++] = 0;
        topRow++;
        if (topRow > 26) {
            topRow = 26;
        }
        MFMain.stackHeight = -(topRow - 26) * TILE_SIZE;
    }

    /**
     * Fills the outline of the last ghost in green when ghostFlash is true and red otherwise, then
     * advances the pulse.
     */
    public void drawPieceFlash(Graphics g, int type, boolean ghostFlash) {
        if (MFMain.playerY > PLAY_HEIGHT || ghostY < 0) {
            return;
        }
        if (type >> 2 == 8) {
            return;
        }
        // Snaps the ghost position down to the cell grid, for example 137 becomes 125, then
        // applies the edge shift from computeGhost.
        int px = ghostX - ghostX % TILE_SIZE;
        int py = ghostY - ghostY % TILE_SIZE;
        px += ghostOffsetX;
        int idx = 0;
        int rects[] = shapeRects[type];
        if (ghostFlash) {
            g.setColor(0, flashColor, 0);
        } else {
            g.setColor(flashColor, 0, 0);
        }
        // Reads at most three rectangle groups and stops early at a 127 marker; y is shifted by
        // scrollY to match the scrolled board.
        for (int i = 3; i > 0; i--) {
            int ox = rects[idx++];
            if (ox == 127) {
                break;
            }
            g.fillRect(ox + px,
                rects[idx++] - MFMain.scrollY + py, rects[idx++], rects[idx++]);
        }
        // The intensity moves by 16 each call and bounces between 128 and 255: from 255 it falls
        // to 143, then 127 is clamped to 128 and the step turns positive.
        flashColor = flashColor + flashStep;
        if (flashColor >= 255) {
            flashStep = -flashStep;
            flashColor = 255;
        } else if (flashColor < 128) {
            flashStep = -flashStep;
            flashColor = 128;
        }
    }

    /**
     * Draws 9 visible rows starting at row scrollY / 25, moving the origin down one tile per row.
     */
    public void paint(Graphics g) {
        // Sets the absolute vertical translation so that partial scroll shows as an upward shift;
        // for scrollY 60, drawing starts at row 2 and is raised 10 pixels.
        g.translate(0, GameUtils.offsetY - MFMain.scrollY % TILE_SIZE - g.getTranslateY());
        int idx = (MFMain.scrollY / TILE_SIZE) * ROW_WIDTH;
        for (int r = 9; r > 0; r--) {
            for (int c = 0; c < ROW_WIDTH - 1; c++) {
                int tile = cells[idx++];
                if (tile != 0) {
                    g.drawImage(tileImages[tile], c * TILE_SIZE, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
            // Skips column 7, which is part of the row stride but never drawn.
            idx++;
            g.translate(0, TILE_SIZE);
        }
        // Restores the translation to the screen offsets, so callers get the same origin back.
        g.translate(GameUtils.offsetX - g.getTranslateX(), GameUtils.offsetY - g.getTranslateY());
    }

    /**
     * Collision test at two horizontal probes (x + 20 and x + 28) and two depths (y + 45 and y +
     * 37). It is free when the lower probe row is empty, and blocked with MFMain.pushBlocked set
     * only when the lower row is occupied but the upper row is empty.
     */
    public boolean isFreeAt(int x, int y) {
        if (y > PLAY_HEIGHT || y < 0) {
            return true;
        }
        int gx1 = (x + TILE_SIZE * 4 / 5) / TILE_SIZE;
        int gx2 = (x + 28) / TILE_SIZE;
        // Far left of the board only the right probe is used.
        if (x < -TILE_SIZE) {
            gx1 = gx2;
        }
        int gy1 = ((y + TILE_SIZE * 9 / 5) / TILE_SIZE) * ROW_WIDTH;
        int gy2 = ((y + TILE_SIZE * 3 / 2) / TILE_SIZE) * ROW_WIDTH;
        int c1 = cells[gy1 + gx1];
        int c2 = cells[gy1 + gx2];
        if (c1 == 0 && c2 == 0) {
            return true;
        }
        c1 = cells[gy2 + gx1];
        c2 = cells[gy2 + gx2];
        if (c1 == 0 && c2 == 0) {
            MFMain.pushBlocked = true;
            return false;
        }
        return true;
    }

    /**
     * Recounts rows 25 down to 0 and reports to the game how many rows are partly filled, meaning
     * 1 to 6 of 7 cells.
     */
    public void updateRowCounts() {
        int activeRows = 0;
        int idx = 200;
        for (int r = 25; r >= 0; r--) {
            int c = 0;
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            if (cells[idx++] != 0) {
                c++;
            }
            rowCounts[r] = c;
            if (c != 0 && c < ROW_WIDTH - 1) {
                activeRows++;
            }
            // After seven increments idx is at r * 8 + 7; subtracting 15 moves it to column 0 of
            // the row above.
            idx = idx - ROW_WIDTH - 7;
        }
        game.incompleteRows = activeRows;
    }

    /**
     * Queues up to five partly filled rows, bottom first, from the current rowCounts, so
     * updateRowCounts must run first; it does nothing if a clear is already running.
     */
    public void startRowClear() {
        if (clearing) {
            return;
        }
        clearPos = 0;
        // 127 marks the end of the queue; since at most five rows are queued, a marker always
        // follows them.
        clearOrder[0] = 127;
        clearOrder[1] = 127;
        clearOrder[2] = 127;
        clearOrder[3] = 127;
        clearOrder[4] = 127;
        clearOrder[5] = 127;
        clearOrder[6] = 127;
        clearOrder[7] = 127;
        clearOrder[8] = 127;
        for (int r = 25; r >= 0; r--) {
            if (rowCounts[r] == 0) {
                continue;
            }
            if (rowCounts[r] < ROW_WIDTH - 1) {
                clearOrder[clearPos++] = r;
                if (clearPos > 4) {
                    break;
                }
            }
        }
        clearRowOffset = 0;
        clearPos = 0;
        clearDelay = 0;
        clearing = true;
        // riseTimer stays high while clearing. updateRowClear sets it to 1 when the queue
        // empties.
        MFMain.riseTimer = 1000;
        MFMain.blinkReady = false;
    }

    public void updateRowClear() {
        if (!clearing) {
            return;
        }
        // With the delay reset to 20, a row is handled on the first call and then on every 21st
        // call.
        if (clearDelay-- > 0) {
            return;
        }
        clearDelay = 20;
        // Queued rows are above the ones already removed, so each removal moves them down one row;
        // clearRowOffset accounts for that shift.
        int idx = (clearOrder[clearPos] + clearRowOffset) * ROW_WIDTH;
        boolean full = true;
        if (cells[idx] == 0) {
            full = false;
        }
        if (cells[idx + 1] == 0) {
            full = false;
        }
        if (cells[idx + 2] == 0) {
            full = false;
        }
        if (cells[idx + 3] == 0) {
            full = false;
        }
        if (cells[idx + 4] == 0) {
            full = false;
        }
        if (cells[idx + 5] == 0) {
            full = false;
        }
        if (cells[idx + 6] == 0) {
            full = false;
        }
        if (cells[idx + 7] == 0) {
            full = false;
        }
        // Rows queued by startRowClear are incomplete ones; remove them
        if (!full) {
            removeRow(clearOrder[clearPos] + clearRowOffset);
            clearRowOffset++;
            GameUtils.onSizeChanged(10, 100);
        }
        clearPos++;
        // Reaching the marker ends the clear and sets riseTimer to 1.
        if (clearOrder[clearPos] == 127) {
            clearing = false;
            MFMain.riseTimer = 1;
        }
    }

    /**
     * True when either cell below the probe point (y + 29 or y + 40) at column (x + 20) / 25 is
     * occupied; points left of -25 or above 0 never hit.
     */
    public boolean hasBlockAt(int x, int y) {
        if (x < -TILE_SIZE || y < 0) {
            return false;
        }
        int gx = (x + TILE_SIZE * 4 / 5) / TILE_SIZE;
        int cellIdx = ((y + 29) / TILE_SIZE) * ROW_WIDTH + gx;
        int cellIdxAlt = ((y + TILE_SIZE * 8 / 5) / TILE_SIZE) * ROW_WIDTH + gx;
        return (cells[cellIdx] | cells[cellIdxAlt]) != 0;
    }

    /**
     * Same two-depth test as hasBlockAt, but it uses the right-hand probe (x + 28) and has no
     * left-bound check.
     */
    public boolean isSolidAt(int x, int y) {
        if (y < 0) {
            return false;
        }
        int gx = (x + 28) / TILE_SIZE;
        int cellIdx = ((y + 29) / TILE_SIZE) * ROW_WIDTH + gx;
        int cellIdxAlt = ((y + TILE_SIZE * 8 / 5) / TILE_SIZE) * ROW_WIDTH + gx;
        return (cells[cellIdx] | cells[cellIdxAlt]) != 0;
    }
}
