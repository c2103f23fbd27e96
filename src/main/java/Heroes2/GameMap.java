package Heroes2;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import sony20.ByteReader;
import sony20.Display2;

/**
 * Static map state shared by all callers: loads one map's layers and tile stacks, caches tile and
 * object images, and draws the isometric view. initialize must be called once before use.
 */
public final class GameMap {

    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------
    /** Column and row margins of the visible tile range around the camera. */
    private static final int VIEW_TILES_X = 7;
    private static final int VIEW_TILES_Y = 8;

    // ------------------------------------------------------------------
    // System references
    // ------------------------------------------------------------------
    /** 中文：资源读取器。 English: Resource reader. */
    private static ByteReader gameCanvas;

    /** 中文：精灵资源包缓存。 English: Sprite image cache. */
    private static ImageBank spriteBank;

    /** 中文：英雄状态表。 English: Hero state table. */
    private static EntityState[] heroes;

    /** 中文：画布图形绘制器。 English: Canvas graphics painter. */
    private static Display2 painter;

    /** 中文：单位状态数组。 English: Unit state array. */
    private static Unit[] units;

    // ------------------------------------------------------------------
    // Map metadata (loaded from header + bitstreams)
    // ------------------------------------------------------------------
    /** 中文：当前加载地图编号。 English: Current map id. */
    public static int mapId;

    /** 中文：地形素材包编号。 English: Tile pack id. */
    public static byte tilePakId;

    /** 中文：装饰物素材包编号。 English: Object pack id. */
    public static byte objectPakId;

    /** 中文：对象编号基数。 English: Base subtracted from object ids to get the image slot. */
    public static int objectIdBase = 128;

    /** 中文：地图宽度（格）。 English: Map width in tiles. */
    public static int mapWidth;

    /** 中文：地图高度（格）。 English: Map height in tiles. */
    public static int mapHeight;

    /** 中文：瓦块宽度（像素）。 English: Tile width in pixels. */
    public static int tileWidth;

    /** 中文：瓦块高度（像素）。 English: Tile height in pixels. */
    public static int tileHeight;

    /** 中文：层级抬升像素。 English: Layer lift in pixels. */
    public static int layerLift;

    // ------------------------------------------------------------------
    // Loaded bitstream data
    // ------------------------------------------------------------------
    private static byte[] tilePakData; // PAK entry for objects
    private static byte[] tileImagePakData; // PAK entry for tiles
    private static Image[] tileImages = new Image[128];
    private static Image[] objectImages = new Image[128];
    private static int[] objectDx = new int[128];
    private static int[] objectDy = new int[128];
    private static byte[] tileHalfWidths; // half-width per tile
    private static byte[] tileHeightPx; // height per tile
    /**
     * For each view row, drawMap walks columns from viewLeftCol + spanRight[row] down to
     * viewLeftCol + spanLeft[row]. After initialize, row 0 covers offsets 15 down to 2.
     */
    private static byte[] spanLeft = new byte[]{
            12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18};
    private static byte[] spanRight = new byte[]{
            12, 13, 14, 15, 16, 17, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7,
            6, 5, 4, 3, 2, 2, 3, 4, 5, 6, 7};

    // ------------------------------------------------------------------
    // Raw map layers (flat arrays, [row * mapWidth + col])
    // ------------------------------------------------------------------

    /** 英雄层（英雄编号+1）。 English: Hero layer (hero index + 1). */
    private static byte[] layer0;

    /** 英雄层，按格定位。 English: Hero layer positioned per tile. */
    private static byte[] layer1;

    /** 标记位层。 English: Tile flag layer (icons and marker). */
    private static byte[] layer2;

    /** 单位层。 English: Unit layer (unit index + 1). */
    private static byte[] layer3;

    /** 单位层。 English: Unit layer (unit index + 1). */
    private static byte[] layer4;

    private static byte[] layer5;

    /** 英雄层，按保存的网格位置绘制。 English: Hero layer drawn at the stored grid position. */
    private static byte[] layer6;

    /** 英雄层，按格定位。 English: Hero layer positioned per tile. */
    private static byte[] layer7;

    /** 图标层。 English: Icon layer. */
    private static byte[] layer8;

    /** 每格堆叠图块数。 English: Per-tile count of stacked graphic entries. */
    private static byte[] frameCounts;

    /** 每格高度数据。 English: Per-tile height data (read unsigned). */
    public static byte[] tileHeights;

    /** RLE-encoded object stream (contains drawing instructions per tile). */
    private static byte[] objectStream;
    /** Tile stream offsets, [row * mapWidth + col]. */
    private static int[] tileStreamIndex;
    /** Start offset of each row in the layer arrays. */
    private static short[] rowStart;
    /** Vertical lift per stacked entry (layerLift * n). */
    private static int[] liftOffsets;

    // ------------------------------------------------------------------
    // Scroll and view state
    // ------------------------------------------------------------------
    /** View copies of the map and tile dimensions. */
    public static int viewMapWidth;
    public static int viewMapHeight;
    public static int viewTileWidth;
    public static int viewTileHeight;

    public static int scrollX;
    public static int scrollY;

    /** Cached diamond-grid screen tables. */
    public static int[] screenXTable;
    public static int[] screenYTable;
    public static int cacheOffsetX;
    public static int cacheOffsetY;

    /** First/last tile indices visible in the iso view. */
    public static int viewLeftCol;
    public static int viewTopRow;
    public static int viewBottomRow;
    public static int cameraCol;
    public static int cameraRow;

    /** Fine-grained scroll fractions within a tile. */
    public static int fineOffsetX;
    public static int coarseOffsetX;
    public static int fineOffsetY;
    public static int coarseOffsetY;

    // ------------------------------------------------------------------
    // Half-tile dimensions
    // ------------------------------------------------------------------
    public static int halfTileWidth;

    public static int halfTileHeight;

    /** 中文：瓦块 1 动画开关。 English: Animates tile 1 by alternating it with tile 2. */
    public static boolean tileFlagEnabled = false;

    /** 中文：地图加载完成标记。 English: Set once a map load has finished. */
    private static boolean mapReady;

    // ------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------

    /**
     * 初始化地图加载与渲染系统。
     * English: Initialize map load and rendering system.
     *
     * @param gameCanvas 中文：资源读取器 English: Resource reader
     * @param spriteBank 中文：精灵图片包 English: Sprite image bank
     * @param heroes     中文：英雄状态 English: Hero state table
     * @param painter    中文：绘图器 English: Graphics painter
     * @param units      中文：单位状态数组 English: Unit state array
     */
    public static void initialize(ByteReader gameCanvas,
                                  ImageBank spriteBank,
                                  EntityState[] heroes,
                                  Display2 painter,
                                  Unit[] units) {
        GameMap.gameCanvas = gameCanvas;
        GameMap.spriteBank = spriteBank;
        GameMap.heroes = heroes;
        GameMap.painter = painter;
        GameMap.units = units;

        // Widen the per-row column spans
        for (int i = 0; i < spanLeft.length; i++) {
            spanLeft[i] -= 10;
            spanRight[i] += 3;
        }
        reset();
    }

    /**
     * 释放地图资源。
     * English: Release map resources.
     */
    public static void reset() {
        // drawMap draws nothing after this until the next loadMap. Pack buffers, cached tile
        // sizes, tileStreamIndex and liftOffsets keep their values.
        mapReady = false;

        mapId = 0;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        layerLift = 0;
        tilePakId = 0;
        objectPakId = 0;

        objectStream = null;

        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;
        layer4 = null;
        layer5 = null;
        layer6 = null;
        layer7 = null;
        layer8 = null;
        frameCounts = null;
        tileHeights = null;

        rowStart = null;

        clearTileImages();
        clearObjectImages();

        screenXTable = null;
        screenYTable = null;

        viewLeftCol = 0;
        viewTopRow = 0;
        viewBottomRow = 0;
        cameraCol = 0;
        cameraRow = 0;
    }

    private static void clearObjectImages() {
        for (int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
            objectDx[i] = 0;
            objectDy[i] = 0;
        }
    }

    private static void clearTileImages() {
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
    }

    // ------------------------------------------------------------------
    // Layer getters
    // ------------------------------------------------------------------

    /**
     * 读取第 0 层。
     * English: Read layer 0.
     *
     * @param col 中文：瓦块列 English: Tile column
     * @param row 中文：瓦块行 English: Tile row
     * @return 中文：层值，越界返回 0 English: Layer value, or 0 if out of bounds
     */
    public static int getLayer0(int col, int row) {
        // Reads return 0 before any map is loaded, since mapWidth and mapHeight are then 0. Values
        // come back as signed bytes, so a stored 200 reads back as -56.
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : layer0[rowStart[row] + col];
    }

    /**
     * 读取第 1 层。
     * English: Read layer 1.
     *
     * @param col 中文：瓦块列 English: Tile column
     * @param row 中文：瓦块行 English: Tile row
     * @return 中文：层值，越界返回 0 English: Layer value, or 0 if out of bounds
     */
    public static int getLayer1(int col, int row) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : layer1[rowStart[row] + col];
    }

    /**
     * 读取第 2 层。
     * English: Read layer 2.
     *
     * @param col 中文：瓦块列 English: Tile column
     * @param row 中文：瓦块行 English: Tile row
     * @return 中文：层值，越界返回 0 English: Layer value, or 0 if out of bounds
     */
    public static int getLayer2(int col, int row) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : layer2[rowStart[row] + col];
    }

    /**
     * 读取第 5 层。
     * English: Read layer 5.
     *
     * @param col 中文：瓦块列 English: Tile column
     * @param row 中文：瓦块行 English: Tile row
     * @return 中文：层值，越界返回 0 English: Layer value, or 0 if out of bounds
     */
    public static int getLayer5(int col, int row) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : layer5[rowStart[row] + col];
    }

    /**
     * 读取第 7 层。
     * English: Read layer 7.
     *
     * @param col 中文：瓦块列 English: Tile column
     * @param row 中文：瓦块行 English: Tile row
     * @return 中文：层值，越界返回 0 English: Layer value, or 0 if out of bounds
     */
    public static int getLayer7(int col, int row) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : layer7[rowStart[row] + col];
    }

    public static int getFrameCount(int col, int row) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? 0
                : frameCounts[rowStart[row] + col];
    }

    public static int getTileHeight(int col, int row) {
        // + binds tighter than &, so (256 + b) & 255 is b read unsigned: b = -1 gives 255. Cells
        // outside the view-size bounds also read 255.
        return col < 0 || row < 0 || col >= viewMapWidth || row >= viewMapHeight
                ? 255
                : 256 + tileHeights[rowStart[row] + col] & 255;
    }

    // ------------------------------------------------------------------
    // Image loading
    // ------------------------------------------------------------------

    /**
     * 懒加载对象图片。
     * English: Lazily load object image.
     *
     * @param pakId    中文：素材包编号 English: Object pack id
     * @param objectId 中文：对象编号 English: Object id
     * @return 中文：图片或 null English: Image or null
     */
    private static Image loadObjectImage(int pakId, int objectId) {
        // Object ids are unsigned bytes, so ids 128 to 255 map to slots 0 to 127 of the 128-entry
        // arrays, and slot 0 or below yields null. For example, id 200 uses slot 72, whose offset
        // sits at byte 144.
        int idx = objectId - objectIdBase;
        if (idx <= 0) return null;
        if (objectImages[idx] != null) return objectImages[idx];
        // The pack is loaded once and kept until loadMap clears it. Later calls reuse it whatever
        // pakId they pass.
        if (tilePakData == null) {
            tilePakData = gameCanvas.loadResource("/pak/" + pakId + ".obj");
        }
        // The pack starts with a 512-byte table of 256 unsigned 16-bit offsets, where 65535 means
        // no image. Each entry, at offset + 512, holds a 2-byte length, signed 2-byte x and y draw
        // offsets, and then the encoded image bytes.
        int rel = ByteReader.unsignedShort(ByteReader.readShort(tilePakData, idx << 1));
        if (rel == 65535) {
            objectImages[idx] = null;
            return objectImages[idx];
        }
        int pos = rel + 512;
        int len = ByteReader.unsignedShort(ByteReader.readShort(tilePakData, pos));
        pos += 2;
        objectDx[idx] = ByteReader.readShort(tilePakData, pos);
        pos += 2;
        objectDy[idx] = ByteReader.readShort(tilePakData, pos);
        pos += 2;
        byte[] imgBuf = new byte[len];
        System.arraycopy(tilePakData, pos, imgBuf, 0, len);
        objectImages[idx] = Image.createImage(imgBuf, 0, len);
        return objectImages[idx];
    }

    /**
     * 懒加载地形瓦块图片。
     * English: Lazily load tile image.
     *
     * @param pakId  中文：素材包编号 English: Tile pack id
     * @param tileId 中文：瓦块编号 English: Tile id
     * @return 中文：图片或 null English: Image or null
     */
    private static Image loadTileImage(int pakId, int tileId) {
        if (tileId <= 0) return null;
        if (tileImages[tileId] != null) return tileImages[tileId];
        // The pack is loaded once and kept until loadMap clears it, whatever pakId later calls
        // pass.
        if (tileImagePakData == null) {
            tileImagePakData = gameCanvas.loadResource("/pak/" + pakId + ".til");
        }
        // Same table layout as the object pack, but entries carry only the length before the image
        // bytes.
        int rel = ByteReader.unsignedShort(ByteReader.readShort(tileImagePakData, tileId << 1));
        if (rel == 65535) {
            tileImages[tileId] = null;
            return tileImages[tileId];
        }
        int pos = rel + 512;
        int len = ByteReader.unsignedShort(ByteReader.readShort(tileImagePakData, pos));
        pos += 2;
        byte[] imgBuf = new byte[len];
        System.arraycopy(tileImagePakData, pos, imgBuf, 0, len);
        tileImages[tileId] = Image.createImage(imgBuf, 0, len);
        // Half width and height are cached for drawMap, which centres the tile on the cell's x and
        // rests its bottom edge on the cell's y.
        tileHalfWidths[tileId] = (byte) (tileImages[tileId].getWidth() / 2);
        tileHeightPx[tileId] = (byte) tileImages[tileId].getHeight();
        return tileImages[tileId];
    }

    // ------------------------------------------------------------------
    // Map loading
    // ------------------------------------------------------------------

    /**
     * 按地图编号切换并加载地图资源。
     * English: Switch and load map resources by map id.
     *
     * @param newMapId 中文：目标地图 ID English: Target map ID
     */
    public static void loadMap(int newMapId) {
        // After reset mapId is 0, so the previously loaded map can be loaded again.
        if (mapId == newMapId || newMapId == 0) return;

        byte[] headerBytes = new byte[22];
        byte[] streamHeader = new byte[8];
        byte[] statsHeader = new byte[4];

        // drawMap returns at once while this is false. Old references are dropped and the
        // collector is asked to run, with a short pause, before the new map's buffers are
        // allocated.
        mapReady = false;

        // Free old resources
        objectStream = null;
        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;
        layer4 = null;
        layer5 = null;
        layer6 = null;
        layer7 = null;
        layer8 = null;
        frameCounts = null;
        tileHeights = null;
        // mapId is set before loading, so after a failed load a second call with the same id
        // returns at once.
        mapId = newMapId;

        InputStream mapStream = null;
        try {
            clearTileImages();
            clearObjectImages();
            tileImagePakData = null;
            tilePakData = null;
            System.gc();
            Thread.sleep(50);

            mapStream = gameCanvas.getClass().
                getResourceAsStream("/map/" + newMapId + ".map");

            // read file header
            ByteReader.readFully(mapStream, headerBytes);
            // Only bytes 2 to 8 of the 22-byte header are used here, and they are read as signed
            // bytes.
            tilePakId = headerBytes[2];
            objectPakId = headerBytes[3];
            mapWidth = headerBytes[4];
            mapHeight = headerBytes[5];
            tileWidth = headerBytes[6];
            tileHeight = headerBytes[7];
            layerLift = headerBytes[8];
            viewMapWidth = mapWidth;
            viewMapHeight = mapHeight;
            viewTileWidth = tileWidth;
            viewTileHeight = tileHeight;

            // read layer data header
            ByteReader.readFully(mapStream, streamHeader);
            // The first int sizes both the decompression buffer and every layer array. The second
            // is the number of compressed bytes that follow.
            int tileCount = ByteReader.readInt(streamHeader, 0);
            int compressedBitstreamSize = ByteReader.readInt(streamHeader, 4);

            // Read and decompress bitstream
            byte[] compressedBuf = new byte[compressedBitstreamSize];
            ByteReader.readFully(mapStream, compressedBuf);
            byte[] decompressBuf = new byte[tileCount];
            int decompressedSize = ByteReader.decompress(compressedBuf,
                    compressedBitstreamSize, decompressBuf);
            System.gc();

            // Separate row-pointer section from bitstream
            tileStreamIndex = new int[mapWidth * mapHeight];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    tileStreamIndex[row * mapWidth + col] = ByteReader.readShort(
                            decompressBuf, row * mapWidth * 2 + col * 2);
                }
            }
            int bitstreamSize = decompressedSize - mapWidth * mapHeight * 2;

            objectStream = new byte[bitstreamSize];
            System.arraycopy(decompressBuf, mapWidth * mapHeight * 2,
                    objectStream, 0, bitstreamSize);
            System.gc();

            // Allocate layer buffers
            tileHalfWidths = new byte[128];
            tileHeightPx = new byte[128];
            layer0 = new byte[tileCount];
            layer1 = new byte[tileCount];
            layer2 = new byte[tileCount];
            layer3 = new byte[tileCount];
            layer4 = new byte[tileCount];
            layer5 = new byte[tileCount];
            layer6 = new byte[tileCount];
            layer7 = new byte[tileCount];
            layer8 = new byte[tileCount];

            // Read tile stats
            ByteReader.readFully(mapStream, statsHeader);
            // Both values are unsigned 16-bit. tileHeights and frameCounts are both sized by the
            // first.
            int statsCount = ByteReader.unsignedShort(ByteReader.readShort(statsHeader, 0));
            int statsCompSize = ByteReader.unsignedShort(ByteReader.readShort(statsHeader, 2));
            byte[] statsComp = new byte[statsCompSize];
            ByteReader.readFully(mapStream, statsComp);
            // decompress tile stats
            tileHeights = new byte[statsCount];
            ByteReader.decompress(statsComp, statsCompSize, tileHeights);

            int layer0Offset = 0;
            int layer1Offset = 0;
            int layer2Offset = 0;
            int layer5Offset = 0;
            int layer7Offset = 0;
            frameCounts = new byte[statsCount];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    int r = tileStreamIndex[row * mapWidth + col];
                    // Each tile entry in objectStream starts with a stack count, followed by (run
                    // length, id) byte pairs whose run lengths add up to that count. If the pair
                    // that uses up the count has a negative id (an object image), the stored count
                    // is lowered by one. For example, count 3 with pairs (2, 5) and (1, -70) is
                    // stored as 2.
                    int count = objectStream[r++];
                    // An object entry that closes the run is not counted
                    for (int n = count; n > 0; ) {
                        int runLength = objectStream[r++];
                        int id = objectStream[r++];
                        n -= runLength;
                        if (id < 0 && n <= 0) count--;
                    }
                    frameCounts[row * mapWidth + col] = (byte) count;
                }
            }
            mapStream.close();

            // setTileSize must run first. It builds rowStart for the layer accessors, the
            // half-tile sizes that initScrollTables multiplies by, and the view tile sizes that
            // updateCamera divides by.
            setTileSize(tileWidth, tileHeight);
            initScrollTables(Display2.offsetX, Display2.offsetY, 240, 290);
            updateCamera(0, 0);
            mapReady = true;
        } catch (Exception e) {
            // A map that failed to load stays not ready, so drawMap draws nothing of it.
            mapReady = false;
            try {
                if (mapStream != null) mapStream.close();
            } catch (Exception closeError) {
            }
        }

        // Allocated once and refilled on every load with this map's lift steps. With layerLift 8
        // the entries are 0, 8, 16 … 152, and stack levels must stay below 20.
        if (liftOffsets == null) {
            liftOffsets = new int[20];
        }
        for (int level = 0; level < 20; level++) {
            liftOffsets[level] = layerLift * level;
        }
    }

    // ------------------------------------------------------------------
    // Camera
    // ------------------------------------------------------------------

    /**
     * 更新地图摄像机位置。
     * English: Update map camera position.
     *
     * @param screenX 中文：相机像素 X English: Camera pixel X
     * @param screenY 中文：相机像素 Y English: Camera pixel Y
     * @return 中文：总是 true English: Always true
     */
    public static boolean updateCamera(int screenX, int screenY) {
        // Needs a loaded tile size, since it divides by viewTileWidth and viewTileHeight. With 32
        // × 16 tiles and point (70, 40): camera tile (2, 2), fineOffsetX 3, fineOffsetY 8,
        // coarseOffsetX 1, coarseOffsetY 4.
        cameraCol = screenX / viewTileWidth;
        cameraRow = screenY / viewTileHeight;
        fineOffsetX = screenX % viewTileWidth / 2;
        fineOffsetY = screenY % (viewTileWidth / 2);
        coarseOffsetX = fineOffsetX / 2;
        coarseOffsetY = screenY % viewTileHeight / 2;
        // The view covers rows cameraRow − 9 up to cameraRow + 12, which is 22 rows. That stays
        // inside the 28-entry span tables indexed by view row.
        viewLeftCol = cameraCol - VIEW_TILES_X;
        viewTopRow = cameraRow - VIEW_TILES_Y - 1;
        viewBottomRow = cameraRow + 12 + 1;
        return true;
    }

    // ------------------------------------------------------------------
    // Layer setters
    // ------------------------------------------------------------------

    /**
     * 写入第 0 层。
     * English: Write layer 0.
     *
     * @param col   中文：图块列 English: Tile column
     * @param row   中文：图块行 English: Tile row
     * @param value 中文：新值 English: New value
     */
    public static void setLayer0(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        // Only the low eight bits are stored, and coordinates outside the map are ignored without
        // error.
        layer0[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer1(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer1[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer2(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer2[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer3(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer3[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer4(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer4[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer5(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer5[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer6(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer6[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer7(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer7[rowStart[row] + col] = (byte) (value & 255);
    }

    public static void setLayer8(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return;
        layer8[rowStart[row] + col] = (byte) (value & 255);
    }

    // ------------------------------------------------------------------
    // Tile size and scroll tables
    // ------------------------------------------------------------------

    /**
     * 设置瓦块尺寸。
     * English: Set tile size.
     *
     * @param width  中文：宽度 English: Width
     * @param height 中文：高度 English: Height
     */
    public static void setTileSize(int width, int height) {
        tileWidth = width;
        tileHeight = height;
        halfTileWidth = width / 2;
        halfTileHeight = height / 2;
        viewMapWidth = mapWidth;
        viewMapHeight = mapHeight;
        viewTileWidth = tileWidth;
        viewTileHeight = tileHeight;
        rowStart = null;
        rowStart = new short[viewMapHeight];
        for (int row = 0; row < viewMapHeight; row++) {
            rowStart[row] = (short) (viewMapWidth * row);
        }
    }

    /**
     * 生成等距坐标缓存表。
     * English: Build isometric coordinate cache tables.
     *
     * @param mapLeft    中文：未使用 English: Unused
     * @param mapTop     中文：未使用 English: Unused
     * @param viewWidth  中文：可视宽度 English: View width
     * @param viewHeight 中文：可视高度 English: View height
     */
    private static void initScrollTables(int mapLeft, int mapTop, int viewWidth,
                                         int viewHeight) {
        // With a 240 px view and 32 px tiles, scrollX is -(7 × 2) = -14. With 290 px and 16 px
        // tiles, scrollY is 18 + 1 = 19.
        scrollX = -(viewWidth / tileWidth * 2);
        scrollY = viewHeight / tileHeight + 1;
        cacheOffsetX = scrollX + 128;
        cacheOffsetY = scrollY + 128;

        int tableSize = 256 + mapWidth + mapHeight;
        screenXTable = null;
        screenYTable = null;
        screenXTable = new int[tableSize];
        screenYTable = new int[tableSize];
        // Every entry written at index k holds (k − 128) × halfTileWidth in the X table and (k −
        // 128) × halfTileHeight in the Y table. The 128 bias lets negative sums index the array,
        // so cacheOffsetX + s yields (scrollX + s) × halfTileWidth. With scrollX -14 and
        // halfTileWidth 16, s = 20 reads index 134 and gives 96.
        for (int row = -15; row < mapHeight + 16; row++) {
            for (int col = -15; col < mapWidth + 16; col++) {
                screenXTable[scrollX + col + row + 128] =
                        (scrollX + col + row) * halfTileWidth;
                screenYTable[scrollY - col + row + 128] =
                        (scrollY - col + row) * halfTileHeight;
            }
        }
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    /**
     * 绘制地图全部可见层。
     * English: Draw all visible map layers.
     *
     * @param px        中文：绘制偏移 X English: X offset
     * @param py        中文：绘制偏移 Y English: Y offset
     * @param drawTiles 中文：是否绘制瓦块堆叠 English: Draw the stacked tile entries
     */
    public static void drawMap(int px, int py, boolean drawTiles) {
        if (!mapReady) return;

        Image prefetchObj = null;
        int[] localDiamondCacheX = screenXTable;
        int[] localDiamondCacheY = screenYTable;
        byte[] localSpanLeft = spanLeft;
        byte[] localSpanRight = spanRight;
        byte[] localObjectStreamRef = objectStream;
        byte[] localLayer0 = layer0;
        byte[] localLayer1 = layer1;
        byte[] localLayer2 = layer2;
        // These hold, in order, layer3 (unit index + 1), layer4 (unit index + 1), layer6 (hero
        // index + 1 at the stored grid position), layer7 (hero index + 1 per cell) and layer8
        // (icon flag).
        byte[] localLayer3 = layer3;
        byte[] localLayer4 = layer4;
        byte[] localLayer6 = layer6;
        byte[] localLayer7 = layer7;
        byte[] localLayer8 = layer8;
        int localObjectStreamLength = objectStream.length;
        byte heroAboveLayer0 = 0;

        // The sub-tile scroll fractions shift the whole grid.
        int scrOffsetX2 = -fineOffsetX - fineOffsetY;
        int scrOffsetY2 = coarseOffsetX - coarseOffsetY;
        int originX = px + scrOffsetX2;
        int originY = py + scrOffsetY2;

        int line = viewTopRow * mapWidth;
        int lspan = viewTopRow;
        int viewRow = 0;
        // Rows advance top to bottom and columns right to left. In this projection both directions
        // move down the screen, so nearer tiles and sprites paint over farther ones.
        while (lspan < viewBottomRow) {
            int pix = localSpanLeft[viewRow];
            int col = viewLeftCol + localSpanRight[viewRow];
            int viewCol = localSpanRight[viewRow];

            while (col >= viewLeftCol + pix) {
                // Rows above the map give line + col below 0 and rows below it give an index past
                // the end. Both are skipped, along with columns outside the map.
                if (col < mapWidth && col >= 0 && line + col < tileStreamIndex.length &&
                        line + col >= 0) {
                    int objectSlot = 0;
                    int tileIndex = line + col;
                    int blockoffset = tileStreamIndex[tileIndex];
                    int stackCount = localObjectStreamRef[blockoffset++];
                    // The position comes from the view-relative viewCol and viewRow, not from the
                    // map row and column. x grows with their sum and y with viewRow − viewCol,
                    // which forms the diamond grid.
                    int cellX = originX + localDiamondCacheX[cacheOffsetX + viewCol + viewRow];
                    int cellY = originY + localDiamondCacheY[cacheOffsetY - viewCol + viewRow];
                    int layerOffset = 0;
                    int i = stackCount;
                    // Each pair is a run length and an id, and id 0 skips that many stack levels
                    // without drawing. When drawTiles is false the stack is skipped and topLift
                    // below uses the full count.
                    while (i > 0 && drawTiles) {
                        byte runLength = localObjectStreamRef[blockoffset++];
                        int tileId;
                        if ((tileId = localObjectStreamRef[blockoffset++]) == 0) {
                            layerOffset += runLength;
                            i -= runLength;
                            continue;
                        }
                        // With tileFlagEnabled, id 1 becomes 2 whenever bit 2 of
                        // GameCanvas.frameBits is set.
                        if (tileFlagEnabled && tileId - 1 == 0) {
                            tileId += (GameCanvas.frameBits & 4) >> 2;
                        }
                        int remaining = runLength;
                        // A run draws the same id once per level, each lifted by one more
                        // liftOffsets step. A run of 3 from level 0 draws at lifts 0, L and 2L.
                        while (remaining > 0) {
                            if (tileId < 0) {
                                // 中文：负值为对象图。 English: Negative ids are object images.
                                int objectId = ByteReader.unsignedByte(localObjectStreamRef[blockoffset - 1]);
                                // An object in the last stack entry is not drawn here. It is kept
                                // in prefetchObj and objectSlot and drawn after the cell's icons.
                                prefetchObj = loadObjectImage(objectPakId, objectId);
                                objectSlot = tileId = objectId - objectIdBase;
                                if (i > 1) {
                                    int recpx = cellX + objectDx[objectSlot];
                                    int recpy = cellY - liftOffsets[layerOffset] + objectDy[objectSlot];
                                    painter.drawImage(prefetchObj, recpx, recpy);
                                }
                            } else {
                                // 中文：地形瓦块。 English: Terrain tile.
                                Image bitmap = loadTileImage(tilePakId, tileId);
                                int recpx = cellX - tileHalfWidths[tileId];
                                int recpy = cellY - liftOffsets[layerOffset] - tileHeightPx[tileId];
                                painter.drawImage(bitmap, recpx, recpy);
                            }
                            remaining--;
                            layerOffset++;
                            i--;
                        }
                    }

                    // When an object was found, the top lift for icons and sprites uses one level
                    // fewer.
                    if (objectSlot > 0 && stackCount > 0) {
                        --stackCount;
                    }
                    int topLift = liftOffsets[stackCount];

                    if (tileIndex < localObjectStreamLength) {
                        if (localLayer8[tileIndex] > 0) {
                            int iconX = cellX - halfTileWidth;
                            int iconY = cellY + halfTileHeight - topLift - 32;
                            Image icon = spriteBank.getImage(94);
                            painter.drawImage(icon, iconX, iconY);
                        }

                        int flagIcon;
                        // Only the values 1 to 6 of the low three bits have an entry in
                        // flagIconIds.
                        if ((flagIcon = localLayer2[tileIndex] & 7) > 0) {
                            int iconX = cellX - halfTileWidth;
                            int iconY = cellY + halfTileHeight - topLift - 32;
                            Image icon = spriteBank.getImage(flagIconIds[flagIcon]);
                            painter.drawImage(icon, iconX, iconY);
                        }

                        if ((localLayer2[tileIndex] & 0x40) > 0) {
                            int iconX = cellX - halfTileWidth;
                            int iconY = cellY + halfTileHeight - topLift - 32;
                            Image icon = spriteBank.getImage(94);
                            painter.drawImage(icon, iconX, iconY);
                        }

                        if ((localLayer2[tileIndex] & 8) > 0) {
                            int iconX = cellX - halfTileWidth;
                            int iconY = cellY + halfTileHeight - topLift - 32;
                            // The marker's centre, 16 px in from its corner, is stored in these
                            // GameCanvas fields.
                            GameCanvas.markerX = iconX + 16;
                            GameCanvas.markerY = iconY + 16;
                            Image icon = spriteBank.getImage(95);
                            painter.drawImage(icon, iconX, iconY);
                        }

                        if (objectSlot > 0) {
                            int objX = cellX + objectDx[objectSlot];
                            int objY = cellY - liftOffsets[stackCount] + objectDy[objectSlot];
                            painter.drawImage(prefetchObj, objX, objY);
                        }

                        int unitSlot;
                        if ((unitSlot = localLayer3[tileIndex]) > 0) {
                            unitSlot--;
                            Unit unit = units[unitSlot];
                            unit.screenX = cellX;
                            // The unit is drawn at its screen position only while targetX is 0 or
                            // less.
                            unit.screenY = cellY + tileHeight - topLift - 32;
                            if (unit.targetX <= 0) {
                                GameCanvas.drawSprite(unit.frame,
                                        unit.screenX, unit.screenY, 8,
                                        unit.spriteMode);
                            }
                        }

                        byte heroId;
                        // Heroes with flag 0x10000 are drawn after the whole map, above
                        // everything, and only the last one met is kept.
                        if ((heroId = localLayer0[tileIndex]) > 0) {
                            EntityState hero = heroes[heroId - 1];
                            if ((hero.stateFlags & 0x10000) == 0) {
                                GameCanvas.drawSprite(hero.shape,
                                        hero.screenX, hero.screenY, 8, hero.spriteMode);
                            } else {
                                // Drawn after all tiles
                                heroAboveLayer0 = heroId;
                            }
                        }

                        byte gridHeroId;
                        if ((gridHeroId = localLayer6[tileIndex]) > 0) {
                            EntityState hero = heroes[gridHeroId - 1];
                            // Placed from the view position and height offset stored by the layer1
                            // branch, not from this cell.
                            int heroX = originX + localDiamondCacheX[cacheOffsetX + hero.viewCol + hero.viewRow];
                            int heroY = originY + localDiamondCacheY[cacheOffsetY - hero.viewCol + hero.viewRow]
                                    + tileHeight - hero.heightOffset - 32;
                            hero.screenX = heroX;
                            hero.screenY = heroY;
                            GameCanvas.drawSprite(hero.shape,
                                    hero.screenX + hero.drawOffsetX, hero.screenY + hero.drawOffsetY, 8,
                                    hero.spriteMode);
                        }

                        int tileHeroSlot;
                        if ((tileHeroSlot = localLayer7[tileIndex]) > 0 && heroes[tileHeroSlot - 1] != null) {
                            tileHeroSlot--;
                            EntityState hero = heroes[tileHeroSlot];
                            hero.screenX = cellX;
                            hero.screenY = cellY + tileHeight - topLift - 32;
                            GameCanvas.drawSprite(hero.shape,
                                    hero.screenX, hero.screenY, 8, hero.spriteMode);
                        }

                        int heroSlot;
                        // Flag 0x10 leaves the hero unplaced and undrawn. Flag 0x20000 updates the
                        // screen position but skips drawing and leaves the stored grid position
                        // unchanged.
                        if ((heroSlot = localLayer1[tileIndex]) > 0 && heroes[heroSlot - 1] != null) {
                            heroSlot--;
                            EntityState hero = heroes[heroSlot];
                            int heroX = cellX;
                            int heroY = cellY + tileHeight - topLift - 32;
                            if ((hero.stateFlags & 0x10) == 0) {
                                hero.screenX = heroX;
                                hero.screenY = heroY;
                                if ((hero.stateFlags & 0x20000) == 0) {
                                    hero.viewCol = viewCol;
                                    hero.viewRow = viewRow;
                                    hero.heightOffset = topLift;
                                    GameCanvas.drawSprite(hero.shape,
                                            hero.screenX + hero.drawOffsetX, hero.screenY + hero.drawOffsetY, 8,
                                            hero.spriteMode);
                                    drawHero(hero);
                                    // Flag 0x1000000 adds marker image 98, 40 px above the hero.
                                    if ((hero.stateFlags & 0x1000000) != 0) {
                                        Image marker = spriteBank.getImage(98);
                                        painter.drawImage(marker, heroX, heroY - 40);
                                    }
                                }
                            }
                        }

                        int secondUnitSlot;
                        if ((secondUnitSlot = localLayer4[tileIndex]) > 0) {
                            secondUnitSlot--;
                            Unit unit = units[secondUnitSlot];
                            unit.screenX = cellX;
                            unit.screenY = cellY + tileHeight - topLift - 32;
                            if (unit.targetX <= 0) {
                                GameCanvas.drawSprite(unit.frame,
                                        unit.screenX, unit.screenY, 8,
                                        unit.spriteMode);
                            }
                        }

                        // The menu sprite moves by one pixel with bit 1 of frameBits, and it is
                        // raised 40 px when a layer1 hero stands on the cell.
                        if ((localLayer2[tileIndex] & 8) > 0) {
                            int side = cellX;
                            int offy = cellY - topLift - 32;
                            if (localLayer1[tileIndex] > 0) {
                                offy -= 40;
                            }
                            GameCanvas.renderer.runActNoActor(GameCanvas.menu);
                            GameCanvas.drawSpriteAt(GameCanvas.menu,
                                    side, offy + ((GameCanvas.frameBits & 2) >> 1));
                        }
                    }
                }

                col--;
                viewCol--;
            }

            ++lspan;
            ++viewRow;
            line += mapWidth;
        }

        if (heroAboveLayer0 > 0) {
            EntityState hero = heroes[heroAboveLayer0 - 1];
            GameCanvas.drawSprite(hero.shape, hero.screenX, hero.screenY, 8,
                    hero.spriteMode);
            drawHero(hero);
        }

    }

    public static void drawMapDefault(int px, int py) {
        drawMap(px, py, true);
    }

    /**
     * 绘制英雄状态效果。
     * English: Draw the status effect overlay of a hero.
     *
     * @param hero 中文：英雄对象 English: Hero entity
     */
    private static void drawHero(EntityState hero) {
        // 42 covers bits 2, 8 and 32. When several are set, 2 takes precedence over 8, and 8 over
        // 32.
        if ((hero.effectFlags & 42) != 0) {
            if ((hero.effectFlags & 2) != 0) {
                hero.altShape.actId = 618;
                hero.altShape.animationId = 6;
            } else if ((hero.effectFlags & 8) != 0) {
                hero.altShape.actId = 618;
                hero.altShape.animationId = 8;
            } else if ((hero.effectFlags & 32) != 0) {
                hero.altShape.actId = 615;
                hero.altShape.animationId = 6;
            }

            GameCanvas.renderer.runActNoActor(hero.altShape);
            GameCanvas.drawSprite(hero.altShape,
                    hero.screenX + hero.drawOffsetX, hero.screenY + hero.drawOffsetY, 0, 0);
        }
    }

    // Icon ids, indexed by the low three flag bits of layer 2
    static int[] flagIconIds = new int[]{0, 93, 92, 94, 97, 97, 97};
}
