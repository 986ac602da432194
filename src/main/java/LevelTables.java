/**
 * Constant data tables.
 */
public interface LevelTables {

    int[] TILE_COUNTS = { 4, 4, 2, 2, 3 };

    /**
     * Interface fields are implicitly static final, so buildTileLayout runs once when LevelTables
     * is initialized and yields exactly one row of four values.
     */
    int[][] TILE_LAYOUT = buildTileLayout();

    // Builds TILE_LAYOUT; the local arrays are not used.
    static int[][] buildTileLayout() {

        int[] sizes = { 1, 1, 2, 2, 2 };

        int[] keys = {
            0x30, 0x31, 0x32, 0x33,
            0x34, 0x35, 0x36, 0x37,
            0x38, 0x39,
            -0x01, -0x02, -0x03, -0x04, -0x05, -0x06, -0x07
        };

        // Holds 17 entries, as many as keys, so each index has a counterpart there.
        int[] bits = {
            1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304,
            512, 1024, 2048, 4096, 8192, 16384, 32768, 65536
        };

        return new int[][] {
            { 6000, 512, 128, 512 },
        };
    }
}
