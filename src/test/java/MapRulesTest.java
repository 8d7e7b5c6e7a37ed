/*
 * Tests the map code through reflective calls, with three tile types set up before each test. Map
 * records are loaded from a byte stream, then cells are read and checked for blocking both inside
 * and outside the map. Sprite 0 is then probed and slid against a wall built on layer 1. Cell
 * values 253, 254 and 255 are the bytes -3, -2 and -1 read unsigned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Before;
import org.junit.Test;

/** Map rules under the room: map records, cell look-ups, and movement against walls. */
public class MapRulesTest {

    static final int FLOOR = 0, PILLAR = 1, RAISED = 2;

    @Before
    public void tiles() throws Exception {
        // 0 floor: solid, height 1; 1 pillar: solid, height 2; 2 raised (0x20), height 1
        Phone.call("initSprites");
        Phone.set("tileFlags", new byte[] {0x11, 0x12, 0x21});
        Phone.set("tileSheet", new byte[] {0, 0, 0});
    }

    /**
     * Casts each int to a byte, so values up to 255 can be written as they read, with 255 stored
     * as -1.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    static int cell(int x, int y, int z) throws Exception {
        return (Integer) Phone.call("getTile", x, y, z);
    }

    @Test
    public void mapRecordsAreFoundByIdUnpackedByBlockAndEmptyColumnsMarked() throws Exception {
        byte[] data = bytes(
            0, 3, 5, 0x11, 2,                                     // map 5 (skipped by its size)
            0, 12, 2, 0x12, 4,                                    // map 2: 2 x 1 blocks, 2 layers
            1, PILLAR, 1, 1 | 1 << 3,                             // block (0,0): pillar at (1,1,0)
            1, RAISED, 1, 2 | 1 << 6,                             // block (1,0): raised at (8+2,0,1)
            0, 0);
        // Map 5 comes first and is passed over, so finding id 2 shows that records are skipped by
        // their size.
        assertTrue((Boolean) Phone.call("loadMapFrom", 2, new DataInputStream(new ByteArrayInputStream(data))));
        assertEquals(2, Phone.get("mapId"));
        // Two blocks across and one down give 16 x 8 cells, so each block covers 8 x 8 cells.
        assertEquals(16, Phone.get("mapCols"));
        assertEquals(8, Phone.get("mapRows"));
        assertEquals(PILLAR, cell(1, 1, 0));
        // The pillar's height 2 marks the cell above it 254. The raised tile in turn leaves the
        // cell beneath it 255.
        assertEquals("a solid tile of height 2 fills the cell above", 254, cell(1, 1, 1));
        assertEquals(RAISED, cell(10, 0, 1));
        assertEquals("under a tile stays empty", 255, cell(10, 0, 0));
        assertEquals("an empty column is -3", 253, cell(0, 0, 0));
        assertEquals(253, cell(0, 0, 1));
        assertFalse("absent map id", (Boolean) Phone.call("loadMapFrom", 7, new DataInputStream(new ByteArrayInputStream(data))));
    }

    @Test
    public void blockedAndGetTileAtTheEdges() throws Exception {
        Phone.call("createMap", 1, 1, 2);
        Phone.call("setTileAt", FLOOR, 0, 0, 0);
        Phone.call("setTileAt", PILLAR, 7, 7, 0);
        // Cells outside the map read 253, whether x is -1, y is 8 or the layer is 2 on a two-layer
        // map.
        assertEquals(253, cell(-1, 0, 0));
        assertEquals(253, cell(0, 8, 0));
        assertEquals(253, cell(0, 0, 2));
        // isBlocked counts positions left of, right of and below the map as blocked. Heights above
        // the map read the top layer instead, so a pillar still blocks at height 5.
        assertTrue((Boolean) Phone.call("isBlocked", -1, 0, 0));
        assertTrue((Boolean) Phone.call("isBlocked", 8, 0, 0));
        assertTrue((Boolean) Phone.call("isBlocked", 0, 0, -1));
        assertTrue("solid floor", (Boolean) Phone.call("isBlocked", 0, 0, 0));
        assertFalse("open above the floor", (Boolean) Phone.call("isBlocked", 0, 0, 1));
        assertTrue("254 above the pillar", (Boolean) Phone.call("isBlocked", 7, 7, 1));
        assertTrue("heights above the map read the top layer", (Boolean) Phone.call("isBlocked", 7, 7, 5));
    }

    /** An 8 x 8 floor with the player's 24 x 24 footprint at cell (2, 3) on layer 1 and walls on layer 1. */
    static void room(int... wallYs) throws Exception {
        // Cells are 64 units across: the wall column 4 starts at x 256, and posZ 64 is layer 1.
        Phone.call("createMap", 1, 1, 2);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                Phone.call("setTileAt", FLOOR, x, y, 0);
            }
        }
        for (int y : wallYs) {
            Phone.call("setTileAt", FLOOR, 4, y, 1);
        }
        ((short[]) Phone.get("posX"))[0] = 160;
        ((short[]) Phone.get("posY"))[0] = 224;
        ((short[]) Phone.get("posZ"))[0] = 64;
        ((short[]) Phone.get("spriteWidth"))[0] = 24;
        ((short[]) Phone.get("spriteDepth"))[0] = 24;
        ((byte[]) Phone.get("spriteHeight"))[0] = 1;
    }

    static int x() throws Exception {
        return ((short[]) Phone.get("posX"))[0];
    }

    static int y() throws Exception {
        return ((short[]) Phone.get("posY"))[0];
    }

    @Test
    public void probeMoveCountsTheStepsBeforeAWallOrTheMapEdge() throws Exception {
        room(3);
        // box right edge 173 (exclusive) reaches the wall's cell at 256 after 83 steps
        assertEquals(82, Phone.call("probeMove", 0, 2, 100, false));
        // A count shorter than the free run comes back whole.
        assertEquals(10, Phone.call("probeMove", 0, 2, 10, false));
        // Going backwards along direction 6 is +x, so the same 82 free steps come back as -82.
        assertEquals("a negative count probes backwards and keeps its sign", -82, Phone.call("probeMove", 0, 6, -100, false));
        // Direction 6 moves along -x with no wall that way. The box's left edge at 160 - 12 = 148
        // allows 148 steps before the map edge.
        assertEquals("to the map's left edge", 148, Phone.call("probeMove", 0, 6, 200, false));
    }

    @Test
    public void slideMoveGoesAroundTheNearerEndOfAWall() throws Exception {
        room(3);
        ((short[]) Phone.get("posX"))[0] = 242;
        Phone.call("slideMove", 0, 2, 8, 8);
        assertEquals(242, x());
        // For a one-cell wall, y goes from 224 to 232, the 8 units of the move on the +y side.
        assertEquals("a one-cell wall: the side with the smaller offset (+y)", 232, y());

        room(2, 3, 4, 5);
        ((short[]) Phone.get("posX"))[0] = 242;
        Phone.call("slideMove", 0, 2, 8, 8);
        // With the wall on cells 2 to 5, y goes from 224 to 216, sliding 8 toward the nearer end.
        assertEquals("the wall ends one cell up, two down: slide up", 216, y());

        room(2, 3, 4, 5);
        ((short[]) Phone.get("posX"))[0] = 242;
        Phone.call("slideMove", 0, 1, 4, 4);
        assertEquals("a blocked diagonal takes the open neighbour direction", 242, x());
        // Direction 1 with 4, 4 leaves x at 242 and moves y by -4, from 224 to 220.
        assertEquals(220, y());
    }
}
