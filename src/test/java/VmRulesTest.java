/*
 * Tests the script VM's parts one at a time: each test writes a short byte program with code(),
 * calls a single VM method by reflection and reads its fields back. Before each test the script
 * code and header are loaded again. The last test round-trips entry and flag data through saveData
 * with writeState and readState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Script VM rules under interaction and the save record under save/continue. */
public class VmRulesTest {

    @Before
    public void loadScript() throws Exception {
        Phone.call("clearVmCode");
        Phone.call("ensureVmCode");
        Phone.call("loadHeader");
    }

    /**
     * Zeroing the counter, code base and label offset puts the call targets written in a test (8,
     * 17) at those indices of the array.
     */
    static void code(int... v) throws Exception {
        Phone.set("vmCode", MapRulesTest.bytes(v));
        Phone.set("programCounter", 0);
        Phone.set("codeBase", 0);
        Phone.set("labelOffset", 0);
    }

    static boolean eval() throws Exception {
        return (Boolean) Phone.call("evalCondition");
    }

    @Test
    public void conditionsCombineFlagsVarsAndEntryStatesAndReadEveryOperand() throws Exception {
        // flag 3 OR (NOT var 5 == 7 AND entry 0 in state 1)
        int[] expr = {-8, -5, 3, -7, -6, 6, 5, 0, 7, -4, 0, 1};
        // The program is reset before every eval, because eval leaves programCounter at the end.
        // Trace: no flag and entry 0 not in state 1 gives false; entry 0 set to state 1 with var 5
        // not 7 gives true; var 5 = 7 gives false; flag 3 set gives true.
        code(expr);
        assertFalse(eval());
        assertEquals(expr.length, Phone.get("programCounter"));
        ((int[]) Phone.get("entryStates"))[0] = 1;
        code(expr);
        assertTrue(eval());
        Phone.call("setVar", 5, 7);
        code(expr);
        assertFalse(eval());
        Phone.call("setFlag", 3, true);
        code(expr);
        assertTrue(eval());
        assertEquals("the second operand is read even when the first decides", expr.length, Phone.get("programCounter"));
        Phone.call("setVar", 5, -2);
        // The word FF FE reads as -2, so it equals the var set to -2.
        code(6, 5, 0xFF, 0xFE);
        assertTrue("var values are signed words", eval());
    }

    @Test
    public void callsNestAndReturnInOrderAndAReturnOnAnEmptyStackEndsTheScript() throws Exception {
        // Trace: call 8 pushes 3; var 1 = 1; call 17 pushes 15; var 2 = 9; return to 15, return to
        // 3; var 1 = 2 overwrites the 1; the return at 7 finds the stack empty. The 0 at 16 is
        // never run.
        code(-1, 0, 8,          // 0: call 8
             5, 1, 0, 2,        // 3: var 1 = 2
             -9,                // 7: return with an empty stack: end
             5, 1, 0, 1,        // 8: var 1 = 1
             -1, 0, 17,         // 12: call 17
             -9,                // 15: return to 3
             0,
             5, 2, 0, 9,        // 17: var 2 = 9
             -9);               // 21: return to 15
        Phone.call("runVm");
        assertEquals(2, Phone.call("getVar", 1));
        assertEquals(9, Phone.call("getVar", 2));
        // A finished script leaves programCounter at -1 and the stack pointer at 0.
        assertEquals(-1, Phone.get("programCounter"));
        assertEquals(0, Phone.get("stackPointer"));
        assertFalse((Boolean) Phone.call("isRunning"));
    }

    /**
     * Copies only the argCount entries parseOpArgs filled, so the comparison ignores the rest of
     * vmArgs.
     */
    static int[] args() throws Exception {
        int n = (Integer) Phone.get("argCount");
        int[] a = new int[n];
        System.arraycopy((int[]) Phone.get("vmArgs"), 0, a, 0, n);
        return a;
    }

    @Test
    public void opArgsRepeatTheLastKindByTheCountByte() throws Exception {
        // "B.B" reads 5, then a count byte of 2, then two bytes 10 and 20; the counter ends at 4.
        // In "W.w", bytes 1 2 give 258 and the signed words give -2 and 3; a count of 0 yields the
        // first value only.
        code(5, 2, 10, 20);
        Phone.call("parseOpArgs", "B.B");
        assertArrayEquals(new int[] {5, 10, 20}, args());
        assertEquals(4, Phone.get("programCounter"));
        code(1, 2, 2, 0xFF, 0xFE, 0, 3);
        Phone.call("parseOpArgs", "W.w");
        assertArrayEquals(new int[] {258, -2, 3}, args());
        code(9, 0);
        Phone.call("parseOpArgs", "B.B");
        assertArrayEquals(new int[] {9}, args());
        assertEquals(2, Phone.get("programCounter"));
    }

    @Test
    public void labelsAreFoundByAllFourCharactersUpToTheSpaceRecord() throws Exception {
        // Records are four characters and a word: "abcd" gives 5, "abce" gives FF FE as -2, and
        // "abcf" gives -1 once the search reaches the four-space record.
        code('a', 'b', 'c', 'd', 0, 5, 'a', 'b', 'c', 'e', 0xFF, 0xFE, ' ', ' ', ' ', ' ', 0, 0);
        assertEquals(5, Phone.call("findLabelOffset", "abcd"));
        assertEquals(-2, Phone.call("findLabelOffset", "abce"));
        assertEquals(-1, Phone.call("findLabelOffset", "abcf"));
    }

    @Test
    public void stateRecordRoundTripKeepsSignsWhereTheyMatter() throws Exception {
        Phone.set("saveData", new byte[512]);
        ((byte[]) Phone.get("savedEntryStates"))[0] = (byte) 200;
        ((byte[]) Phone.get("savedSpeakerIds"))[0] = -1;
        ((short[]) Phone.get("savedIdleAnims"))[0] = -300;
        ((short[]) Phone.get("savedTalkAnims"))[0] = 32767;
        ((byte[]) Phone.get("savedFlags"))[0] = (byte) 0x81;
        // With base 10, the first flags byte lands at index 16 of saveData.
        Phone.call("writeState", 10);
        assertEquals((byte) 0x81, ((byte[]) Phone.get("saveData"))[16]);
        Phone.call("loadHeader");
        Phone.call("readState", 10);
        // The byte 200 reads back as 200, not -56, while the speaker's -1 stays -1. Flags byte
        // 0x81 has bits 0 and 7 set, so flags 0 and 7 are on and flag 3 is off.
        assertEquals("state is unsigned", 200, ((int[]) Phone.get("entryStates"))[0]);
        assertEquals("entrySpeakerIds keep -1", -1, ((int[]) Phone.get("entrySpeakerIds"))[0]);
        assertEquals(-300, ((int[]) Phone.get("entryIdleAnims"))[0]);
        assertEquals(32767, ((int[]) Phone.get("entryTalkAnims"))[0]);
        assertTrue((Boolean) Phone.call("isFlagSet", 7));
        assertTrue((Boolean) Phone.call("isFlagSet", 0));
        assertFalse((Boolean) Phone.call("isFlagSet", 3));
    }
}
