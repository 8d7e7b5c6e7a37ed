import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the start: glyph codes, text line offsets, the settings record. */
public class StartRulesTest {

    @BeforeClass
    public static void started() throws Exception {
        Phone.start();
        Phone.awaitState(3);
    }

    @Test
    public void encodeTextGivesEachCharacterClassItsCode() throws Exception {
        // ! % ' ( ) digits, capitals, small letters, '+' to ':', < > ?, the accented table from 76,
        // anything else (a space) -1, and -2 ends the text
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 10, 19, 24, 49, 50, 75, 5, 8, 20, 21, 22, 23, 76, (byte) 182, -1, -2},
                (byte[]) Phone.call("encodeText", "!%'()09AZaz+.:<>?\u00c1\u00ff "));
    }

    @Test
    public void textOffsetsStartEachLineAfterTheEndMarker() throws Exception {
        Phone.call("loadTextData", "b");
        int[] offsets = (int[]) Phone.get("textOffsets");
        byte[] text = (byte[]) Phone.get("textFile");
        // offsets has one entry per line plus the file length.
        assertEquals("55 lines and the end", 56, offsets.length);
        assertEquals(0, offsets[0]);
        assertEquals(text.length, offsets[55]);
        // line 1 is "Continue" and its end marker
        assertArrayEquals((byte[]) Phone.call("encodeText", "Continue"), Arrays.copyOfRange(text, offsets[1], offsets[2]));
    }

    @Test
    public void settingsRecordIsCreatedWithMinusOneThenReadBack() throws Exception {
        RecordStore store = RecordStore.openRecordStore("House", false);
        byte[] first = store.getRecord(1);
        // The settings record is 512 bytes, and byte 0 is -1 when it is first created.
        assertEquals(512, first.length);
        assertEquals(-1, first[0]);
        byte[] settings = (byte[]) Phone.get("saveData");
        settings[1] = 1;
        // The changed byte is written and read back, so 1 must come from the stored record.
        Phone.call("writeRecord");
        Phone.call("openRecords");
        assertEquals(1, ((byte[]) Phone.get("saveData"))[1]);
    }
}
