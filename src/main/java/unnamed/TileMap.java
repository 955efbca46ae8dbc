/*
 * Keeps tile-map layers and their geometry, paints the cells under the viewport, and finds and
 * collides with tiles along a moving body's path. addScaledLayer stores each layer's grids and
 * fills a 17-int info row that paintLayer, the pixel and cell conversions and the sweeps all read.
 * setViewport should come before layer 0 is added, because the visible size is taken from the
 * viewport at that point. Painting walks the visible cells twice, and the second pass first has
 * the renderer draw sprites, so sprites fall between the two tile passes. For collision, sweepBody
 * gathers cells with traceSweepBounded and traceSweep, builds a probe polygon per solid tile with
 * applyFlagForces, and tests it with collideAxes or collideVertices, all using static scratch
 * arrays shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public GameScreen renderer;

    public int viewX;

    public int viewY;

    public int viewHeight;

    public int viewWidth;

    public int scrollX = 0;

    public int scrollY = 0;

    public int targetX = 0;

    public int targetY = 0;

    public int visibleWidth;

    public int visibleHeight;

    /**
     * Filled by the second paint pass with the start pixel in [0][0], [0][1] and the region size
     * in [1][0], [1][1] just before drawSpritesUpTo runs.
     */
    public int[][] clipBounds = new int[2][2];

    public short[][][] tileLayers = null;

    public short[][][] collisionLayers = null;

    public short[][][] propertyLayers = null;

    public short[][] propertyTables = null;

    public Image[][] tileImages = null;

    /**
     * Per-layer row: [0],[1] map pixel height and width, [2],[3] tile height and width, [4],[5]
     * half cell height and width, [6],[7] cell height and width, [8] frames per sheet row,
     * [9],[10] x and y scale with 1024 as 1.0, [14] sweep step, [15] value handed to the probe
     * polygon, [16] wrap switch where 0 means no wrap.
     */
    public int[][] layerInfo = null;

    /**
     * Pixel size of layer 0; pixelToCell bounds every layer by it.
     */
    public int mapHeight = 0;

    public int mapWidth = 0;

    public int tileWidth;

    public int tileHeight;

    public int cellWidth;

    public int cellHeight;

    public int frameWidth;

    public int columns;

    public Image[] sheetImages;

    /**
     * Row per tile id taken from the collision grid: [0] and [1] are the frames drawn in the first
     * and second pass, and [11] holds the corner and clip flags.
     */
    public short[][] tileAttributes;

    /**
     * Output of pixelToCellOffset: the pixel offset inside the first cell in [0],[1] and that
     * cell's column and row in [2],[3].
     */
    public int[] cellOffset = new int[4];

    /**
     * This and the vectors below up to posB are working space for traceSweep and traceSweepBounded
     * and are overwritten on every call.
     */
    public int[] moveVector = new int[2];

    public int[] moveStep = new int[2];

    public int[] movePos = new int[2];

    public int[] moveTemp = new int[2];

    public int[] moveVectorB = new int[2];

    public int[] moveTempB = new int[2];

    public int[] posA = new int[2];

    public int[] posB = new int[2];

    /**
     * Corner flags in tile attribute [11]; applyFlagForces adds one polygon corner per set bit.
     */
    public static short FLAG_TOP_LEFT = 1;

    public static short FLAG_TOP_RIGHT = 1 << 1;

    public static short FLAG_BOTTOM_LEFT = 1 << 2;

    public static short FLAG_BOTTOM_RIGHT = 1 << 3;

    /**
     * Clip flags: the first draws only the left half-cell width of the frame, the second only the
     * right half.
     */
    public static short FLAG_CLIP_FIRST = 1 << 6;

    public static short FLAG_CLIP_SECOND = 1 << 7;

    /**
     * Sweep and collision coordinates are fixed point with 10 fraction bits, so FIXED_ONE is 1024
     * and a pixel value p is stored as p << 10.
     */
    public static int FIXED_SHIFT = 10;

    public static int FIXED_ONE = 1 << TileMap.FIXED_SHIFT;

    /**
     * Pass bits for paintLayer; PASS_SECOND also triggers sprite drawing.
     */
    public static int PASS_FIRST = 1;

    public static int PASS_SECOND = 2;

    public boolean useBuffer = false;

    public boolean scrolling;

    public int clearColor = 0;

    public boolean clearBackground = true;

    /**
     * Scratch vectors shared by all instances and by collideAxes, collideVertices, sweepBody and
     * findEdgeNormal, so concurrent calls would overwrite each other's values.
     */
    private static final int[] scratchA = new int[2];

    private static final int[] scratchB = new int[2];

    private static final int[] scratchC = new int[2];

    private static final int[] scratchD = new int[2];

    private static final int[] scratchE = new int[2];

    private static final int[] scratchF = new int[2];

    private static final int[] scratchG = new int[2];

    private static final int[] scratchH = new int[2];

    private static final int[] scratchI = new int[2];

    private static final int[] scratchJ = new int[2];

    public static final int[] tmpBox = new int[4];

    /**
     * One polygon reused for every tile tested by sweepBody.
     */
    private static final Sprite probeBody = new Sprite();

    /**
     * Corner vectors written by applyFlagForces for the probe; being static, each new TileMap
     * replaces these arrays for all instances.
     */
    public static int[][] pathSlots;

    /**
     * Per-vertex distances for findEdgeNormal, which therefore handles polygons of at most 10
     * vertices.
     */
    private static final int[] vertexDists = new int[10];

    public TileMap() {
        int i = 0;
        TileMap.pathSlots = new int[10][];
        for (i = 0; i < 10; i++) {
            TileMap.pathSlots[i] = new int[2];
        }
    }

    /**
     * Stores the screen rectangle used by paint and the renderer that draws sprites in the second
     * pass; layer 0 takes its visible size from these values when it is added.
     */
    public final void setViewport(final GameScreen renderer, final int viewX,
            final int viewY, final int viewWidth, final int viewHeight) {
        this.renderer = renderer;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        if (this.useBuffer) {
            final int width = this.viewWidth;
            final int height = this.viewHeight;
            Image.createImage(width, height);
        }
    }

    /**
     * Uses the tile size as the cell size and half of it as the cell centre, so a 16x16 tile gives
     * centre offsets of 8.
     */
    public final void addLayer(final int layerIndex, final Image[] sheetImages,
            final int tileWidth, final int tileHeight,
            final short[][] tileGrid, final short[][] collisionGrid,
            final short[][] propertyGrid, final short[] propertyTable) {
        this.addScaledLayer(layerIndex, sheetImages, tileWidth, tileHeight,
                tileWidth, tileHeight, tileWidth >> 1, tileHeight >> 1,
                tileGrid, collisionGrid, propertyGrid, propertyTable);
    }

    public final void addScaledLayer(final int layerIndex,
            final Image[] sheetImages, final int tileWidth,
            final int tileHeight, final int cellWidth, final int cellHeight,
            final int halfCellWidth, final int halfCellHeight,
            final short[][] tileGrid, final short[][] collisionGrid,
            final short[][] propertyGrid, final short[] propertyTable) {
        // These arrays get one slot, so after a fresh start or clear only layer index 0 fits.
        if (this.layerInfo == null) {
            this.tileLayers = new short[1][][];
            this.collisionLayers = new short[1][][];
            this.propertyLayers = new short[1][][];
            this.propertyTables = new short[1][];
            this.tileImages = new Image[1][];
            this.layerInfo = new int[1][];
        }
        // layer geometry: map size, tile size, half cell size, cell size,
        // sheet columns and fixed-point scale factors
        final int[] info = this.layerInfo[layerIndex] = new int[17];
        info[0] = tileGrid.length * cellHeight;
        // Grid rows run along y and columns along x, so [0] is a height and [1] a width.
        info[1] = tileGrid[0].length * cellWidth;
        info[2] = tileHeight;
        info[3] = tileWidth;
        info[4] = halfCellHeight;
        info[5] = halfCellWidth;
        info[6] = cellHeight;
        info[7] = cellWidth;
        info[9] = TileMap.FIXED_ONE;
        info[9] = TileMap.FIXED_ONE;
        info[10] = TileMap.FIXED_ONE;
        // Sweep step in fixed point: half cells of 8 give 8192, i.e. 8 pixels, so a sweep never
        // moves more than the smaller half cell per sample.
        info[14] = 1024 * Math.min(info[5], info[4]);
        info[15] = Math.max(cellWidth, cellHeight) * 768;
        info[16] = 0;
        this.tileLayers[layerIndex] = tileGrid;
        // Only layer 0 sets the map size used by scrolling, painting and the pixelToCell bounds.
        if (layerIndex == 0) {
            this.mapWidth = info[1];
            this.mapHeight = info[0];
            this.visibleWidth = Math.min(this.viewWidth, this.mapWidth);
            this.visibleHeight = Math.min(this.viewHeight, this.mapHeight);
        }
        this.tileImages[layerIndex] = sheetImages;
        // Frames per sheet row: a 128-pixel-wide sheet with 16-pixel cells gives 8.
        info[8] = sheetImages[0].getWidth() / cellWidth;
        this.collisionLayers[layerIndex] = collisionGrid;
        if (propertyGrid != null) {
            this.propertyLayers[layerIndex] = propertyGrid;
            this.propertyTables[layerIndex] = propertyTable;
            info[11] = 100;
            this.setOffset(layerIndex, 100, 100);
        }
    }

    /**
     * Clamps each axis to the range 0 through map size minus visible size minus 1. With mapWidth
     * 320 and visibleWidth 240, 500 becomes 79 and -5 becomes 0.
     */
    public final void setScroll(final int x, final int y) {
        this.scrollX = x;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX + this.visibleWidth >= this.mapWidth) {
            this.scrollX = this.mapWidth - this.visibleWidth - 1;
        }
        this.scrollY = y;
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY + this.visibleHeight >= this.mapHeight) {
            this.scrollY = this.mapHeight - this.visibleHeight - 1;
        }
        if (Math.abs(this.targetX - this.scrollX) <= 10) {
            Math.abs(this.targetY - this.scrollY);
        }
    }

    public final int[] getLayerInfo(final int layerIndex) {
        return this.layerInfo[layerIndex];
    }

    public final void paint(final Graphics graphics) {
        this.paintRegion(graphics, this.clearBackground, this.viewX,
                this.viewY, this.viewWidth, this.viewHeight);
    }

    /**
     * Clips to the region and optionally fills it; the layer loop runs for layer 0 only, painting
     * the first pass and then the second.
     */
    private void paintRegion(final Graphics graphics, final boolean clear,
            final int x, final int y, final int width, final int height) {
        final int totalLayers = 1;
        graphics.setClip(x, y, width, height);
        if (clear) {
            graphics.setColor(this.clearColor);
            graphics.fillRect(x, y, width, height);
        }
        for (int layerIndex = 0; layerIndex < totalLayers; ++layerIndex) {
            this.paintLayer(graphics, layerIndex, x, y, width, height,
                    TileMap.PASS_FIRST);
            this.paintLayer(graphics, layerIndex, x, y, width, height,
                    TileMap.PASS_SECOND);
        }
    }

    /**
     * Copies the layer's sizes into the instance fields that paintCellFlags and drawTile read, so
     * those two depend on being called from here. It walks one more row and column than the region
     * needs, because the first cell usually starts partly above or left of it.
     */
    private void paintLayer(final Graphics graphics, final int layerIndex,
            final int x, final int y, final int width, final int height,
            final int pass) {
        final int[] info = this.layerInfo[layerIndex];
        final short[][] tileGrid = this.tileLayers[layerIndex];
        final short[][] propertyGrid = this.propertyLayers[layerIndex];
        final short[] propertyTable = this.propertyTables[layerIndex];
        final int mapColumns = tileGrid[0].length;
        final int mapRows = tileGrid.length;
        this.tileHeight = info[2];
        this.tileWidth = info[3];
        this.cellHeight = info[6];
        this.cellWidth = info[7];
        this.frameWidth = info[5];
        this.columns = info[8];
        this.sheetImages = this.tileImages[layerIndex];
        this.tileAttributes = this.collisionLayers[layerIndex];
        // Turns the region's screen position into map pixels: scroll plus the distance from the
        // viewport origin, never below 0.
        final int startPixelX = Math.max(0, this.scrollX + x - this.viewX);
        final int startPixelY = Math.max(0, this.scrollY + y - this.viewY);
        this.pixelToCellOffset(layerIndex, startPixelX, startPixelY,
                this.cellOffset);
        // Ceiling of width over cell width: 240 over 16 gives 15, and 250 gives 16.
        final int cellsWide = width / this.cellWidth
                + (width % this.cellWidth != 0 ? 1 : 0);
        final int cellsHigh = height / this.cellHeight
                + (height % this.cellHeight != 0 ? 1 : 0);
        if ((pass & TileMap.PASS_SECOND) != 0) {
            this.clipBounds[0][0] = startPixelX;
            this.clipBounds[1][0] = width;
            this.clipBounds[0][1] = startPixelY;
            this.clipBounds[1][1] = height;
            // Sprites are drawn before the second-pass tiles, so those tiles overlay them.
            this.renderer.drawSpritesUpTo(graphics, layerIndex, 9999);
        }
        int rowIndex = this.cellOffset[3];
        // Drawing starts above y by the pixel offset inside the first cell; an offset of 5 puts
        // the first row at y - 5.
        int currentY = y - this.cellOffset[1];
        int rowDrawn = 0;
        while (rowDrawn++ <= cellsHigh) {
            final short[] rowTiles = tileGrid[rowIndex];
            int colIndex = this.cellOffset[2];
            int currentX = x - this.cellOffset[0];
            int colDrawn = 0;
            while (colDrawn++ <= cellsWide) {
                int tileId;
                // negative ids refer to an entry of the property table
                if ((tileId = rowTiles[colIndex]) < 0) {
                    final short[] props = propertyGrid[-tileId];
                    tileId = 0;
                    // A table index beyond the table leaves id 0, which draws nothing.
                    if (props[4] < propertyTable.length) {
                        tileId = propertyTable[props[4]];
                    }
                }
                if (tileId > 0) {
                    this.paintCellFlags(graphics, tileId, currentX,
                            currentY, pass);
                }
                // Columns always wrap to 0 at the map edge.
                if (++colIndex >= mapColumns) {
                    colIndex = 0;
                }
                currentX += this.cellWidth;
            }
            ++rowIndex;
            currentY += this.cellHeight;
            if (rowIndex >= mapRows) {
                rowIndex = 0;
                // With the wrap switch off, the walk stops at the last map row instead of
                // continuing from row 0.
                if (info[16] == 0) {
                    rowDrawn = cellsHigh + 1;
                }
            }
        }
    }

    /**
     * Looks up the attribute row by tile id; PASS_FIRST draws frame [0] and PASS_SECOND draws
     * frame [1].
     */
    private void paintCellFlags(final Graphics graphics, final int tileId,
            final int drawX, final int drawY, final int pass) {
        final short[] attributes = this.tileAttributes[tileId];
        final short flags = attributes[11];
        if ((pass & TileMap.PASS_FIRST) != 0) {
            this.drawTile(graphics, attributes[0], drawX, drawY, flags);
        }
        if ((pass & TileMap.PASS_SECOND) != 0) {
            this.drawTile(graphics, attributes[1], drawX, drawY, flags);
        }
    }

    /**
     * Each sheet image holds one row of frames. Frame 19 with 8 columns is row 2, column 3, so
     * image 2 is drawn 3 tile widths left of drawX and the clip leaves only that frame visible.
     * Frame 0 draws nothing.
     */
    private void drawTile(final Graphics graphics, final int tileIndex,
            final int drawX, final int drawY, final int flags) {
        if (tileIndex == 0) {
            return;
        }
        // clipRect only narrows the clip, so the old clip is saved here and restored after
        // drawing.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        final int frameCol = tileIndex % this.columns;
        final int frameRow = tileIndex / this.columns;
        if ((flags & TileMap.FLAG_CLIP_FIRST) != 0) {
            graphics.clipRect(drawX, drawY, this.frameWidth, this.tileHeight);
        } else if ((flags & TileMap.FLAG_CLIP_SECOND) != 0) {
            graphics.clipRect(drawX + this.frameWidth, drawY, this.frameWidth,
                    this.tileHeight);
        } else {
            graphics.clipRect(drawX, drawY, this.tileWidth, this.tileHeight);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.sheetImages[frameRow],
                drawX - frameCol * this.tileWidth, drawY, 20);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Writes the cell centre and indices into result, which needs five ints; cell 3 with 16-pixel
     * cells gives centre 56. Cells outside the grid give 0,0 and -1,-1.
     */
    public final void cellToPixel(final int layerIndex, final int cellX,
            final int cellY, final int[] result) {
        final int[] info = this.layerInfo[layerIndex];
        result[4] = layerIndex;
        if (cellX >= 0 && cellX < this.tileLayers[layerIndex][0].length
                && cellY >= 0 && cellY < this.tileLayers[layerIndex].length) {
            result[0] = cellX * info[7] + info[5];
            result[1] = cellY * info[6] + info[4];
            result[2] = cellX;
            result[3] = cellY;
        } else {
            result[0] = 0;
            result[1] = 0;
            result[2] = -1;
            result[3] = -1;
        }
    }

    /**
     * Snaps a map pixel to its cell: pixel 37 with 16-pixel cells and scale 1024 gives column 2
     * and centre 40. The bounds check uses the layer 0 map size for every layer.
     */
    public final void pixelToCell(final int layerIndex, final int pixelX,
            final int pixelY, final int[] result) {
        final int[] info = this.layerInfo[layerIndex];
        result[4] = layerIndex;
        if (pixelX >= 0 && pixelX < this.mapWidth && pixelY >= 0
                && pixelY < this.mapHeight) {
            result[0] = pixelX * info[9] >> 10;
            result[1] = pixelY * info[10] >> 10;
            // With wrap on, the scaled coordinate is first reduced modulo the layer's pixel size.
            if (info[16] != 0) {
                result[2] = result[0] % info[1] / info[7];
                result[3] = result[1] % info[0] / info[6];
            } else {
                result[2] = result[0] / info[7];
                result[3] = result[1] / info[6];
            }
            result[0] = result[0] - result[0] % info[7] + info[5];
            result[1] = result[1] - result[1] % info[6] + info[4];
        } else {
            result[1] = 0;
            result[0] = 0;
            result[3] = -1;
            result[2] = -1;
        }
    }

    /**
     * Same scaling as pixelToCell but without a bounds check; pixel 37 gives offset 5 in column 2.
     */
    public final void pixelToCellOffset(final int layerIndex,
            final int pixelX, final int pixelY, final int[] result) {
        final int[] info = this.layerInfo[layerIndex];
        final int cellX = pixelX * info[9] >> 10;
        final int cellY = pixelY * info[10] >> 10;
        int col;
        int row;
        if (info[16] != 0) {
            col = cellX % info[1];
            row = cellY % info[0];
        } else {
            col = cellX;
            row = cellY;
        }
        result[0] = col % info[7];
        result[1] = row % info[6];
        result[2] = col / info[7];
        result[3] = row / info[6];
    }

    /**
     * Resolves through getTileIndex and returns the attribute row, or null when the index is
     * negative or beyond the collision grid; tileIndexOut gets the index either way.
     */
    public final short[] getTileAt(final int[] pos,
            final int[] tileIndexOut) {
        short[] attrs = null;
        int tileIndex = 0;
        final int layer = pos[4];
        if ((tileIndex = this.getTileIndex(pos)) >= 0
                && tileIndex < this.collisionLayers[layer].length) {
            attrs = this.collisionLayers[layer][tileIndex];
        }
        if (tileIndexOut != null) {
            tileIndexOut[0] = tileIndex;
        }
        return attrs;
    }

    /**
     * Reads the cell from [2],[3] and the layer from [4]. Cells off the grid give 0, and
     * non-negative grid values are returned as they are. Negative ones resolve through the
     * property row's [4] entry into the property table, giving 0 when that entry is out of range.
     */
    public final int getTileIndex(final int[] pos) {
        short tileIndex = 0;
        final int layer = pos[4];
        final int cellX = pos[2];
        final int cellY = pos[3];
        final short[][] tileGrid = this.tileLayers[layer];
        if (cellX < 0 || cellX >= tileGrid[0].length || cellY < 0
                || cellY >= tileGrid.length
                || (tileIndex = tileGrid[cellY][cellX]) >= 0) {
            return tileIndex;
        }
        final short[] props = this.propertyLayers[layer][-tileIndex];
        final short[] table = this.propertyTables[layer];
        if (props[4] < table.length) {
            tileIndex = table[props[4]];
            return tileIndex;
        }
        tileIndex = 0;
        return tileIndex;
    }

    /**
     * Walks from startPos to endPos in fixed point, sampling one pixel per step. Each sample's
     * cell is added to results unless it lies off the map or its centre is already listed. Rows of
     * results need five ints; a rejected sample is overwritten by the next one. Returns the new
     * count, and a zero-length segment returns it unchanged.
     */
    public final int traceSweep(final int layerIndex, final int[] startPos,
            final int[] endPos, final int[][] results, int resultCount) {
        final int maxResults = results.length;
        final int[] info = this.layerInfo[layerIndex];
        Trig.subtract(this.moveVector, endPos, startPos);
        final int distance = Trig.length(this.moveVector);
        if (distance <= 0) {
            return resultCount;
        }
        Trig.divide(this.moveStep, this.moveVector, distance);
        int lastStepSize = Integer.MAX_VALUE;
        int stepSize = Math.min(info[14], distance);
        int totalDistance = 0;
        Trig.copy(this.movePos, startPos);
        while (stepSize > 0 && resultCount < maxResults) {
            boolean isNewCell = true;
            this.pixelToCell(layerIndex, this.movePos[0] >> 10,
                    this.movePos[1] >> 10, results[resultCount]);
            if (results[resultCount][2] < 0) {
                isNewCell = false;
            } else {
                for (int scanIndex = resultCount - 1; scanIndex >= 0; --scanIndex) {
                    if (results[scanIndex][0] == results[resultCount][0]
                            && results[scanIndex][1] == results[resultCount][1]) {
                        isNewCell = false;
                        break;
                    }
                }
            }
            if (isNewCell) {
                ++resultCount;
            }
            // The last step is shortened to land on endPos and the next one is 0, which samples
            // endPos and ends the loop; 20 pixels with an 8-pixel step samples 0, 8, 16 and 20.
            stepSize = Math.min(stepSize, distance - totalDistance);
            if (stepSize != lastStepSize) {
                lastStepSize = stepSize;
                Trig.scale(this.moveTemp, this.moveStep, stepSize);
            }
            Trig.add(this.movePos, this.moveTemp, this.movePos);
            totalDistance += stepSize;
        }
        return resultCount;
    }

    /**
     * Slides the segment from startPos to endPos along velocity in steps of info[14], running
     * traceSweep at each position so the whole swept band is collected without duplicates. The
     * outer loop stops at maxResults, while each traceSweep stops only at results.length.
     */
    public final int traceSweepBounded(final int layerIndex,
            final int[] startPos, final int[] endPos, final int[] velocity,
            final int[][] results, final int maxResults,
            int resultCount) {
        final int distance = Trig.length(velocity);
        if (distance <= 0) {
            return resultCount;
        }
        Trig.divide(this.moveVectorB, velocity, distance);
        int lastStepSize = 0;
        int stepSize = Math.min(
                this.layerInfo[layerIndex][14], distance);
        Trig.copy(this.posA, startPos);
        Trig.copy(this.posB, endPos);
        int totalDistance = 0;
        while (stepSize > 0 && resultCount < maxResults) {
            resultCount = this.traceSweep(layerIndex, this.posA,
                    this.posB, results, resultCount);
            stepSize = Math.min(stepSize, distance - totalDistance);
            if (stepSize != lastStepSize) {
                lastStepSize = stepSize;
                Trig.scale(this.moveTempB, this.moveVectorB, stepSize);
            }
            Trig.add(this.posA, this.moveTempB, this.posA);
            Trig.add(this.posB, this.moveTempB, this.posB);
            totalDistance += stepSize;
        }
        return resultCount;
    }

    /**
     * Writes one fixed-point vector per set corner flag, from the cell centre to that corner, in
     * the order top left, top right, bottom right, bottom left, and returns how many. forces needs
     * four rows, and a tile id of 0 or below gives 0. With half cells of 8 the top-left vector is
     * (-8192, -8192).
     */
    public final int applyFlagForces(final int layerIndex,
            final int tileIndex, final int[][] forces) {
        final int[] info = this.layerInfo[layerIndex];
        int forceCount = 0;
        if (tileIndex > 0) {
            final short[] attributes = this.collisionLayers[layerIndex][tileIndex];
            final short flags = attributes[11];
            if ((flags & TileMap.FLAG_TOP_LEFT) != 0) {
                ++forceCount;
                Trig.set(forces[0], 1024 * -info[5],
                        1024 * -info[4]);
            }
            if ((flags & TileMap.FLAG_TOP_RIGHT) != 0) {
                Trig.set(forces[forceCount++],
                        1024 * info[5], 1024 * -info[4]);
            }
            if ((flags & TileMap.FLAG_BOTTOM_RIGHT) != 0) {
                Trig.set(forces[forceCount++], 1024 * info[5],
                        1024 * info[4]);
            }
            if ((flags & TileMap.FLAG_BOTTOM_LEFT) != 0) {
                Trig.set(forces[forceCount++],
                        1024 * -info[5], 1024 * info[4]);
            }
        }
        return forceCount;
    }

    /**
     * The second argument goes to [13] and the third to [12].
     */
    public final void setOffset(final int layerIndex,
            final int bottomY, final int topY) {
        final int[] info = this.layerInfo[layerIndex];
        info[12] = topY;
        info[13] = bottomY;
    }

    /**
     * Tests whether spriteA, moving by velocity, hits spriteB, using each sprite's layer as its
     * radius; both must be positive. The vertex test runs only when asked for and when both
     * sprites have vertices. A zero velocity is cleared and reports no hit.
     */
    public static final boolean collide(final Sprite spriteA,
            final Sprite spriteB, final int[] velocity, final boolean checkVertices,
            final CollisionResult result) {
        boolean hit = false;
        final int velocityMag = Trig.length(velocity);
        if (velocityMag > 0) {
            if (spriteA.layer > 0 && spriteB.layer > 0) {
                if (checkVertices && spriteA.layerCount > 0
                        && spriteB.layerCount > 0) {
                    hit = collideVertices(spriteA, spriteB, velocity,
                            velocityMag, result);
                } else {
                    hit = collideAxes(spriteA, spriteB, velocity,
                            velocityMag, result);
                }
            }
        } else {
            Trig.setZero(velocity);
        }
        return hit;
    }

    /**
     * result.time starts at FIXED_ONE, meaning no hit, and drops to the impact time;
     * result.contained is left untouched here.
     */
    private static boolean collideAxes(final Sprite spriteA,
            final Sprite spriteB, final int[] velocity,
            final int velocityMag, final CollisionResult result) {
        boolean hit = false;
        final int[] normal = scratchH;
        result.time = TileMap.FIXED_ONE;
        Trig.subtract(scratchF, spriteB.position,
                spriteA.position);
        int maxDist = velocityMag + spriteA.layer + spriteB.layer;
        // Rejects pairs farther apart than the movement plus both radii before solving the
        // quadratic.
        if (Math.abs(scratchF[0]) > maxDist
                || Math.abs(scratchF[1]) > maxDist
                || Trig.length(scratchF) > maxDist) {
            return hit;
        }
        // swept circle test: solve the quadratic for the time of impact
        Trig.set(scratchG, -velocity[0], -velocity[1]);
        int discriminantA = Trig.dot(scratchG, scratchG);
        int discriminantB = Trig.dot(scratchG, scratchF) << 1;
        int combinedRadius = spriteA.layer + spriteB.layer;
        int radiusSq = combinedRadius >> 5;
        int discriminantC = Trig.dot(scratchF, scratchF)
                - radiusSq * radiusSq;
        // A non-positive c means the circles already overlap, so impact is at time 0.
        if (discriminantC <= 0) {
            hit = true;
            result.time = 0;
        } else {
            int shift = 0;
            // Dividing all three coefficients by 32 keeps the roots and shrinks the products
            // inside solveQuadratic.
            if (discriminantA >= 1024) {
                shift = 5;
                discriminantA >>= shift;
                discriminantB >>= shift;
                discriminantC >>= shift;
            }
            if (Trig.solveQuadratic(scratchI, discriminantA,
                    discriminantB, discriminantC)) {
                // The smaller root is the first contact, and only roots within the move, 0 to
                // FIXED_ONE, count.
                final int toi = Math.min(scratchI[0], scratchI[1]);
                if (toi >= 0 && toi <= TileMap.FIXED_ONE) {
                    hit = true;
                    result.time = toi;
                }
            }
        }
        if (hit) {
            Trig.normalize(normal, velocity);
            // The contact point is spriteA's centre moved by its radius along the normalized
            // velocity and then by time times velocity.
            result.point[0] = spriteA.position[0] + (spriteA.layer
                            * normal[0] >> 10)
                    + (result.time * velocity[0] >> 10);
            result.point[1] = spriteA.position[1] + (spriteA.layer
                            * normal[1] >> 10)
                    + (result.time * velocity[1] >> 10);
            Trig.subtract(result.normal, spriteB.position,
                    result.point);
            // The normal is the vector from the point to spriteB's centre, turned a quarter turn.
            Trig.set(result.normal, -result.normal[1],
                    result.normal[0]);
        }
        return hit;
    }

    private static boolean collideVertices(final Sprite spriteA,
            final Sprite spriteB, final int[] velocity,
            final int velocityMag, final CollisionResult result) {
        boolean hit = false;
        result.contained = false;
        result.time = TileMap.FIXED_ONE;
        Trig.subtract(scratchF, spriteB.position,
                spriteA.position);
        // Only a per-axis reject here, with no length test.
        final int maxRange = velocityMag + spriteA.layer
                + spriteB.layer;
        if (Math.abs(scratchF[0]) > maxRange
                || Math.abs(scratchF[1]) > maxRange) {
            return hit;
        }
        // a vertex of the first body already inside the second one
        for (int i = 0; i < spriteA.layerCount; ++i) {
            // Moves spriteA's vertex into spriteB's frame by subtracting the centre offset.
            Trig.subtract(scratchA,
                    spriteA.transformedLayers[i], scratchF);
            if (Trig.windingNumber(scratchA,
                    spriteB.transformedLayers,
                            spriteB.layerCount) != 0) {
                hit = true;
                result.contained = true;
                result.time = 0;
                result.point[0] = spriteA.position[0]
                        + spriteA.transformedLayers[i][0];
                result.point[1] = spriteA.position[1]
                        + spriteA.transformedLayers[i][1];
                // findEdgeNormal overwrites scratchA and scratchG, which does no harm only because
                // the loop breaks right after.
                findEdgeNormal(result.normal, result.point,
                        spriteB);
                break;
            }
        }
        if (!hit) {
            // earliest crossing of a moving vertex with an edge of the second body
            for (int vertA = 0; vertA < spriteA.layerCount; ++vertA) {
                Trig.copy(scratchA,
                        spriteA.transformedLayers[vertA]);
                Trig.add(scratchB,
                        spriteA.transformedLayers[vertA], velocity);
                for (int vertB = 0; vertB < spriteB.layerCount; ++vertB) {
                    // spriteB's edges are shifted into spriteA's frame, with the last vertex
                    // joining back to the first.
                    Trig.add(scratchC, scratchF,
                            spriteB.transformedLayers[vertB]);
                    Trig.add(
                            scratchD,
                            scratchF,
                            spriteB.transformedLayers[vertB + 1 < spriteB.layerCount ? vertB + 1
                                    : 0]);
                    // scratchI[0] is checked as the fraction along the move and scratchI[1] as the
                    // fraction along the edge. Keeping only times earlier than result.time leaves
                    // the earliest crossing.
                    if (!Trig
                            .intersect(scratchI, scratchA,
                                    scratchB, scratchC, scratchD)
                            || scratchI[0] < 0
                            || scratchI[0] > TileMap.FIXED_ONE
                            || scratchI[1] < 0
                            || scratchI[1] > TileMap.FIXED_ONE
                            || scratchI[0] >= result.time) {
                        continue;
                    }
                    hit = true;
                    result.time = scratchI[0];
                    Trig.subtract(scratchG, scratchB, scratchA);
                    result.point[0] = spriteA.position[0]
                            + scratchA[0]
                            + (scratchI[0] * velocity[0] >> 10);
                    result.point[1] = spriteA.position[1]
                            + scratchA[1]
                            + (scratchI[0] * velocity[1] >> 10);
                    // The normal here is the direction of the crossed edge, not its perpendicular.
                    Trig.subtract(result.normal, scratchD,
                            scratchC);
                }
            }
        }
        return hit;
    }

    /**
     * Finds the first tile along direction that body collides with. foundCount[0] must hold the
     * capacity passed as traceSweepBounded's maxResults, and it is replaced with the number of
     * cells found. Cells are tested in recorded order, and the first hit stores its column and row
     * in result.
     */
    public final boolean sweepBody(final Sprite body,
            final int layerIndex, final int[] direction, final boolean useVertices,
            final int[][] foundCells, final int[] foundCount,
            final CollisionResult result) {
        boolean collided = false;
        final int directionLength;
        if ((directionLength = Trig.length(direction)) <= 0) {
            return collided;
        }
        // sweep two parallel lines offset to both sides of the body
        Trig.divide(scratchE, direction,
                directionLength);
        // The sweep is lengthened by the body radius, so a tile just past the end of the move is
        // also gathered.
        Trig.scale(scratchJ, scratchE, directionLength
                + body.layer);
        Trig.copy(scratchA, body.position);
        Trig.copy(scratchB, body.position);
        Trig.scale(scratchG, scratchE, body.layer);
        // A radius-length perpendicular, so the two lines sit one radius to each side of the
        // centre.
        Trig.set(scratchG, -scratchG[1], scratchG[0]);
        Trig.add(scratchA, scratchA, scratchG);
        Trig.subtract(scratchB, scratchB, scratchG);
        foundCount[0] = this.traceSweepBounded(layerIndex, scratchA,
                scratchB, scratchJ, foundCells, foundCount[0], 0);
        for (int step = 0; step < foundCount[0]; ++step) {
            final int[] cellPos = foundCells[step];
            int tileIndex;
            // Ids of 0 or below are empty cells.
            if ((tileIndex = this.getTileIndex(cellPos)) <= 0) {
                continue;
            }
            // The probe polygon is rebuilt only when the tile id changes from the previous call;
            // builtId caches the id that was last built.
            if (-tileIndex != TileMap.probeBody.builtId) {
                final int bounciness = this.getLayerInfo(layerIndex)[15];
                final int tileForceCount = this.applyFlagForces(layerIndex,
                        tileIndex, TileMap.pathSlots);
                TileMap.probeBody.builtId = -tileIndex;
                TileMap.probeBody.serial = -tileIndex;
                TileMap.probeBody.setLayers(0,
                        tileForceCount > 0 ? bounciness : 0,
                                TileMap.pathSlots, tileForceCount);
            }
            // The probe is centred on the cell centre in fixed point.
            TileMap.probeBody.setPixelPosition(cellPos[0] << 10,
                    cellPos[1] << 10);
            if (body.layer > 0 && TileMap.probeBody.layer > 0) {
                if (useVertices && body.layerCount > 0
                        && TileMap.probeBody.layerCount > 0) {
                    collided = collideVertices(body, TileMap.probeBody, direction, directionLength,
                            result);
                } else {
                    collided = collideAxes(body, TileMap.probeBody, direction, directionLength,
                            result);
                }
            }
            if (collided) {
                result.cellX = cellPos[2];
                result.cellY = cellPos[3];
                break;
            }
        }
        return collided;
    }

    /**
     * Finds the vertex of sprite closest to point, then the nearer of its two neighbours, and
     * writes the unnormalized edge vector from that vertex to the neighbour. Only as many vertices
     * as vertexDists holds, 10, fit.
     */
    public static final void findEdgeNormal(final int[] normal,
            final int[] point, final Sprite sprite) {
        final int[] distances = vertexDists;
        final int[] diff = scratchG;
        final int[] vertex = scratchA;
        int minDist = 0;
        int minIndex = 0;
        for (int i = 0; i < sprite.layerCount; ++i) {
            Trig.add(vertex, sprite.position,
                    sprite.transformedLayers[i]);
            Trig.subtract(diff, point, vertex);
            distances[i] = Trig.length(diff);
            if (i == 0 || distances[i] < minDist) {
                minDist = distances[i];
                minIndex = i;
            }
        }
        int prevVertex = minIndex - 1;
        if (prevVertex < 0) {
            prevVertex = sprite.layerCount - 1;
        }
        int nextVertex = minIndex + 1;
        if (nextVertex >= sprite.layerCount) {
            nextVertex = 0;
        }
        if (distances[prevVertex] < distances[nextVertex]) {
            Trig.subtract(normal, sprite.transformedLayers[prevVertex],
                    sprite.transformedLayers[minIndex]);
        } else {
            Trig.subtract(normal, sprite.transformedLayers[nextVertex],
                    sprite.transformedLayers[minIndex]);
        }
    }

    /**
     * Drops every layer reference so the next addScaledLayer allocates fresh one-slot arrays; map
     * and view sizes and scroll stay as they were.
     */
    public final void clear() {
        this.propertyLayers = null;
        this.collisionLayers = null;
        this.tileLayers = null;
        this.layerInfo = null;
        this.propertyTables = null;
        this.tileImages = null;
    }
}
