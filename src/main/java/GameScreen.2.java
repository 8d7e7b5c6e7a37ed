import com.hellomoto.fullscreen.game.GAMECANVAS;

public class GameScreen extends GAMECANVAS implements Runnable {
    public static final String[] resourceNames = { "pack", "personajes", "f", "fa", "carap", "carta" };

    private static String[] stringCache;

    public static int screenHeight2;

    private static boolean paused = false;

    public static final int[] bitPatterns = { 0, 90, 24576, 24666, 8192, 8282, 16384, 16474 };
    public static final int[] bitOrder = { 0, 5, 3, 6, 2, 4, 1, 7 };

    private static int[] lookupTable;
    private static final String[] textTable;

    public static byte[] saveData;

    public static final int[] bitMasks;
    public static final int[] tileSortKeys;

    public static int viewX;
    public static int viewY;
    private static int frameCounter;
    private static boolean needsRepaint;
    private static int tickCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;

    public static byte[] cellData;

    public static int currentBlockId;
    public static int blockRowBytes;
    public static int tileHalfW;
    public static int tileHalfH;

    private static int cursorRow;
    private static int cursorCol;

    public static byte[] tileFrameIndex;
    public static byte[] tileOffsetX;

    public static short[] spriteIds;
    public static short[] spriteSlots;
    public static short[] posZ;
    private static short[] drawScreenX;
    private static short[] drawScreenY;

    private static int bufferIndex;
    private static int bufferStart;
    private static int bufferEnd;
    private static int bufferLength;

    private static boolean hasLeftStrip;
    private static int stripWidth;
    private static boolean hasRightStrip;
    private static boolean hasBottomStrip;

    public static int cursorX;
    public static int cursorY;
    public static int cursorZ;

    public static int animFrame;
    public static int animTimer;
    public static int[] frameOffsets;

    private static byte[] dataTable;
    private static byte[] charWidths;
    private static byte[] charHeights;
    private static byte[] animTable;
    private static byte[] frameTable;
    private static byte[] frameDelays;

    private static final byte[] keyMap;

    private static int menuX;
    private static int menuY;
    private static int itemTableOffset;
    private static int linkTableOffset;
    private static int labelOffset;
    private static int stringTableOffset;
    private static int scriptOffset;
    private static byte[] textData;
    private static int programCounter;
    /**
     * The VM call stack, 16 return addresses deep.
     */
    private static int[] pathLengths;
    private static int stackPointer;
    private static int argCount;
    /**
     * Holds the current opcode's decoded arguments, up to 16.
     */
    private static int[] comboSequence;
    private static int listSize;
    private static int[] listItems;
    private static int[] matchKeys;
    private static int prevRoom;
    private static int prevArea;
    private static int prevSub;
    private static int curRoom;
    private static int curArea;
    private static int curSub;
    private static byte[] byteBits;
    private static int[] varValues;
    private static int entryCount;
    private static int[] entryIds;
    private static int[] entryTileIds;
    private static int[] entryBlocks;
    private static byte[] entryTypes;
    private static int[] entryLinks;
    private static int[] entryTargetB;
    private static int[] entryCells;
    private static int[] entryParamA;
    private static int[] entryParamB;
    private static int[] byteIds;
    private static byte[] savedEntryIds;
    private static short[] savedParamA;
    private static short[] savedParamB;
    private static byte[] savedByteIds;
    private static byte[] savedFlags;
    private static int initialEntry;
    private static int swingCcwStep;
    private static int swingCwStep;
    private static Object[] objectPool;
    private static int dealAnimStep;
    private static int sequenceStep;
    private static int scrollUpStep;
    private static int scrollDownStep;
    private static int sceneStep;
    private static int neighborCount;
    private static int gameStartStep;
    private static int bonusCount;
    private static int scrollY;
    private static int charX;
    private static int activeEntry;
    private static int activeKind;
    private static int hoverCmd;
    private static int hitX;
    private static int hitRotation;
    private static int hitY;
    private static boolean inputLocked;
    private static int deletedCount;

    /** Conta bits ativos em {@code value} considerando os primeiros {@code bits} bits. */
    private static int countSetBits(int value, int bits) {
        // Only the low bits positions count. For example, value 11 (binary 1011) gives 2 with bits
        // 2 and 3 with bits 4.
        int count = 0;

        for (int i = 0; i < bits; i++) {
            if ((value & 1) > 0) {
                count++;
            }

            value >>= 1;
        }

        return count;
    }

    /** Lê um inteiro sem sinal de 16 bits em formato big-endian. */
    private static int readU16(byte[] bytes, int offset) {
        // For example, bytes 0x12 and 0x34 give 0x1234 = 4660. The masks stop bytes above 127 from
        // sign-extending.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /** Carrega o bytecode do jogo se ainda não estiver em memória. */
    private static void ensureVmCode() {
        // Resource 11 is loaded once. clearVmCode drops it so the next call loads it again.
        if (textData == null) {
            textData = loadTextData(11);
        }
    }

    /** Remove o bytecode carregado da memória. */
    private static void clearVmCode() {
        textData = null;
    }

    /** Lê o cabeçalho do bytecode e inicializa as entradas, as flags e as variáveis do VM. */
    private static void loadHeader() {
        // The header has seven 2-byte offsets at bytes 0-13, the entry count at 14, the flag count
        // at 15 and the tile pair count at 16. pos only tracks this layout and reaches 17 for the
        // pairs.
        int pos = 0;

        menuX = readUnsignedShort(0); // 0-1
        pos += 2;
        menuY = readUnsignedShort(2); // 2-3
        pos += 2;
        itemTableOffset = readUnsignedShort(4); // 4-5
        pos += 2;
        linkTableOffset = readUnsignedShort(6); // 6-7
        pos += 2;
        labelOffset = readUnsignedShort(8); // 8-9
        pos += 2;
        stringTableOffset = readUnsignedShort(10); // 10-11
        pos += 2;
        scriptOffset = readUnsignedShort(12); // 12-13
        pos += 2;
        pos++;
        entryCount = readUnsignedByte(14); // 14

        // With entryCount 0, no per-entry arrays are allocated.
        if (entryCount > 0) {
            entryIds = new int[entryCount];
            entryTileIds = new int[entryCount];
            entryBlocks = new int[entryCount];
            entryTypes = new byte[entryCount];
            entryLinks = new int[entryCount];
            entryTargetB = new int[entryCount];
            entryCells = new int[entryCount];
            entryParamA = new int[entryCount];
            entryParamB = new int[entryCount];
            byteIds = new int[entryCount];
            savedEntryIds = new byte[entryCount];
            savedParamA = new short[entryCount];
            savedParamB = new short[entryCount];
            savedByteIds = new byte[entryCount];
        }

        for (int entry = 0; entry < entryCount; entry++) {

            entryIds[entry] = 0;
            entryBlocks[entry] = findEntryIndex(entry, 0);
            entryTypes[entry] = (byte) findEntryType(entry, 0);
            // The -1 tile default must be set before the pairs below, which overwrite it for the
            // listed entries.
            entryTileIds[entry] = -1;
            entryLinks[entry] = -1;
            entryTargetB[entry] = -1;
            entryParamB[entry] = -1;
            entryParamA[entry] = -1;
            byteIds[entry] = -1;
        }

        pos++;
        int flagCount;

        if ((flagCount = readUnsignedByte(15)) > 0) { // 15
            // Flags are packed eight per byte, rounded up. For example, 10 flags take 2 bytes.
            byteBits = new byte[(flagCount >> 3) + (((flagCount & 7) > 0) ? 1 : 0)];
            savedFlags = new byte[byteBits.length];
        }

        pos++;
        int tileCount = readUnsignedByte(16); // 16

        // Pares {entrada, tile} a partir do byte 17.
        for (int i = 0; i < tileCount; i++) {
            entryTileIds[readUnsignedByte(pos)] = readUnsignedByte(pos + 1);
            pos += 2;
        }

        programCounter = -1;
        comboSequence = new int[16];
        pathLengths = new int[16];
        varValues = new int[16];
        matchKeys = new int[16];
        listItems = new int[16];
        stackPointer = 0;

        int scriptPos;

        // A zero first script byte means there is no initial script: initialEntry is -1 and no
        // state or flag is preset.
        if (readUnsignedByte(scriptPos = scriptOffset) != 0) {
            initialEntry = readUnsignedByte(scriptPos + 1);

            scriptPos += 2;

            // Records run until 255. Type 0 is {0, entry, state} and sets the entry's state,
            // recomputing its block and type. Any other type byte is {type, flag} and sets that
            // flag.
            while (readUnsignedByte(scriptPos) != 255) { // FF, fim.
                if (readUnsignedByte(scriptPos) == 0) {
                    int entry = readUnsignedByte(scriptPos + 1);
                    entryIds[entry] = readUnsignedByte(scriptPos + 2);
                    entryBlocks[entry] = findEntryIndex(entry, entryIds[entry]);
                    entryTypes[entry] = (byte) findEntryType(entry, entryIds[entry]);
                    scriptPos += 3;
                    continue;
                }
                setFlag(readUnsignedByte(scriptPos + 1), true);
                scriptPos += 2;
            }
        } else {
            initialEntry = -1;
        }

        // Var 4 starts at 1, and copyTables runs after every initial value is in place.
        setVar(4, 1);
        copyTables();
    }

    /** Restaura do save o estado das entradas e das flags. */
    private static void readState(int offset) {
        int pos = offset;

        // Each entry takes 6 bytes: state, byteIds, paramB with the high byte first, then paramA
        // with the high byte first. The flag bytes follow. For example, 10 entries with 2 flag
        // bytes use 62 bytes.
        for (int entry = 0; entry < entryCount; entry++) {

            entryIds[entry] = saveData[pos++] & 0xFF;
            // byteIds is read as a signed byte, so -1 survives a save and load. The state byte is
            // masked to 0-255.
            byteIds[entry] = saveData[pos++];
            entryParamB[entry] = combineShort(saveData[pos], saveData[pos + 1]);
            pos += 2;
            entryParamA[entry] = combineShort(saveData[pos], saveData[pos + 1]);
            pos += 2;
            entryBlocks[entry] = findEntryIndex(entry, entryIds[entry]);
            entryTypes[entry] = (byte) findEntryType(entry, entryIds[entry]);
        }

        for (int i = 0; i < byteBits.length; i++) {

            byteBits[i] = saveData[pos++];
        }

        copyTables();
    }

    /** Serializa no save a cópia do estado das entradas e das flags. */
    private static void writeState(int offset) {
        // This writes the saved* arrays and savedFlags, not the live ones, in the layout readState
        // expects.
        for (int entry = 0; entry < entryCount; entry++) {
            saveData[offset++] = savedEntryIds[entry];
            saveData[offset++] = savedByteIds[entry];
            saveData[offset++] = (byte) (savedParamB[entry] >> 8);
            saveData[offset++] = (byte) (savedParamB[entry] & 0xFF);
            saveData[offset++] = (byte) (savedParamA[entry] >> 8);
            saveData[offset++] = (byte) (savedParamA[entry] & 0xFF);
        }

        for (int i = 0; i < byteBits.length; i++) {

            saveData[offset++] = savedFlags[i];
        }
    }

    /** Associa as entradas às células do mapa e sorteia quais entradas aleatórias (tipo 3) permanecem. */
    private static void resolveEntries() {
        int tile;
        int remaining;
        int kept;
        int limit;

        for (int i = 0; i < entryCount; i++) {

            entryLinks[i] = -1;
            entryTargetB[i] = -1;

            // Only type-3 entries lose their cell here. Other entries keep entryCells until their
            // tile is found again.
            if (entryTypes[i] == 3) {

                entryCells[i] = -1;
            }
        }

        int totalCounter = 0;

        for (int i = 0; i < cellData.length; i++) {

            tile = cellData[i] & 0xFF;

            for (int j = 0; j < entryCount; j++) {

                if (tile == entryTileIds[j]) {
                    if (entryTypes[j] == 3) {

                        // A type-3 entry whose tile appears in several cells keeps only one. Each
                        // later match either replaces the kept cell, which is then rewritten, or
                        // is rewritten itself, depending on randomBelow(0, 1).
                        if (entryCells[j] < 0) {

                            entryCells[j] = i;
                            // totalCounter counts type-3 entries that received a cell, not
                            // matching cells.
                            totalCounter++;
                        } else if (randomBelow(0, 1) == 0) {

                            setCellFromIndex(entryCells[j]);
                            fillTiles(cursorX, cursorY, cursorZ, tileAt(tile), 255);
                            entryCells[j] = i;
                        } else {

                            setCellFromIndex(i);
                            fillTiles(cursorX, cursorY, cursorZ, tileAt(tile), 255);
                        }

                    } else if (entryBlocks[j] == currentBlockId) {

                        // For entries of the current block, the cell is recorded and an entity is
                        // linked only when hasSortKey accepts the tile.
                        entryCells[j] = i;

                        if (hasSortKey(tile)) {

                            entryLinks[j] = spawnEntity(tile, i);
                        }
                    } else {

                        // Entries of another block still record the cell, which is then rewritten
                        // through fillTiles.
                        entryCells[j] = i;
                        setCellFromIndex(i);
                        fillTiles(cursorX, cursorY, cursorZ, tileAt(entryTileIds[j]), 255);
                    }
                }
            }
        }

        // At most 8 type-3 entries are kept, and kept is drawn from limit >> 1 up to limit. For
        // example, 5 placed entries give limit 5 and a draw of randomBelow(2, 5).
        limit = Math.min(8, totalCounter);

        kept = randomBelow(limit >> 1, limit);

        // With one placed entry, limit >> 1 is 0, so a draw of 0 is raised to 1 so that at least
        // one survives.
        if (kept == 0 && totalCounter > 0) {

            kept = 1;
        }

        remaining = totalCounter - kept;

        while (remaining > 0) {

            // pick counts down over type-3 entries that still have a cell. A removed entry gets
            // cell -1 and is skipped from then on.
            int pick = randomBelow(0, totalCounter - 1);

            for (int i = 0; i < entryCount; i++) {

                if (entryTypes[i] == 3 && entryCells[i] >= 0 && --pick <= 0) {

                    // Decrementing totalCounter keeps the next draw within the entries still
                    // holding a cell.
                    totalCounter--;
                    remaining--;
                    setCellFromIndex(entryCells[i]);
                    fillTiles(cursorX, cursorY, cursorZ, tileAt(entryTileIds[i]), 255);

                    entryBlocks[i] = -1;
                    entryCells[i] = -1;
                    break;
                }
            }
        }

        deletedCount = 0;

        // Survivors move into the current block and get an entity and their tile. deletedCount
        // ends as the number of survivors.
        for (int i = 0; i < entryCount; i++) {

            if (entryTypes[i] == 3) {

                if (entryCells[i] >= 0) {

                    entryBlocks[i] = currentBlockId;
                    entryLinks[i] = spawnEntity(entryTileIds[i], entryCells[i]);
                    applyEntry(entryLinks[i], false);
                    setCellFromIndex(entryCells[i]);
                    fillTiles(cursorX, cursorY, cursorZ, 1, entryTileIds[i]);

                    deletedCount++;
                }
            }
        }

        // Var 1 holds the current block id for scripts.
        setVar(1, currentBlockId);

        hoverCmd = -1;
    }

    /** Ativa a entrada informada executando o script do seu estado atual. */
    private static void activateEntry(int entryId) {
        jumpTo(entryId, entryIds[entryId], 0, 0);
    }

    /** Executa o script do intervalo indicado procurando um evento específico. */
    private static void jumpTo(int room, int area, int sub, int event) {
        int aux1;

        // The lookup goes entry table by room and area, then sub, then event. Any miss returns
        // without touching programCounter or the stack.
        if ((aux1 = findEntry(room, area)) < 0) { // Entrada não prevista.

            return;
        }
        if ((aux1 = findSubEntry(aux1, sub)) < 0) {

            return;
        }
        if ((aux1 = findLinkEntry(aux1, event)) < 0) {

            return;
        }

        curRoom = room;
        curArea = area;
        curSub = sub;
        programCounter = aux1;
        // Resetting the stack discards return addresses left by an earlier script.
        stackPointer = 0;

        runVm();
    }

    /** Interpreta opcodes do script até encerrar, aguardar input ou trocar de fluxo. */
    private static void runVm() {
        if (programCounter < 0) {
            return;
        }

        while (true) {
            switch (readByte(programCounter++)) {
            case -10:
                parseOpArgs("bW");
                openIconSlide(comboSequence[0], comboSequence[1]);
                return;

            case -9:
                // Retorno de sub-rotina; com a pilha vazia o script termina.
                if (isStackEmpty()) {
                    // When the stack is empty, programCounter -1 ends the script and makes
                    // isRunning false.
                    hoverCmd = -1;
                    programCounter = -1;
                    copyTables();
                    return;
                }
                programCounter = popValue();
                break;

            case -3:
                parseOpArgs("W");
                programCounter = textOffset(comboSequence[0]);
                break;

            case -2:
                // Desvio condicional: pula o endereço se a condição for verdadeira.
                if (evalCondition()) {
                    programCounter += 2;
                    break;
                }
                programCounter = textOffset(readUnsignedShort(programCounter));
                break;

            case -1:
                parseOpArgs("W");
                // The pushed return address is the byte after the call's operand, so opcode -9
                // resumes right after the call.
                pushValue(programCounter);
                programCounter = textOffset(comboSequence[0]);
                break;

            case 0: {
                parseOpArgs("BB");
                int entry = comboSequence[0];
                // Membership in the current block is read before the state changes, so the two
                // checks below can tell leaving the block from entering it.
                int wasInBlock = (entryBlocks[entry] == currentBlockId) ? 1 : 0;
                entryIds[entry] = comboSequence[1];
                entryBlocks[entry] = findEntryIndex(entry, comboSequence[1]);
                entryTypes[entry] = (byte) findEntryType(entry, comboSequence[1]);
                // On leaving the current block, a linked entity is released; otherwise the placed
                // tile is rewritten through fillTiles.
                if (wasInBlock != 0 && entryBlocks[entry] != currentBlockId) {
                    if (entryLinks[entry] >= 0) {
                        clearEntryTargets(entry);
                    } else if (entryTileIds[entry] >= 0) {
                        setCellFromIndex(entryCells[entry]);
                        fillTiles(cursorX, cursorY, cursorZ, tileAt(entryTileIds[entry]), 255);
                        finishEntry();
                    }
                    updateEntities(false);
                    break;
                }
                // On entering the current block, the tile is placed, and an entity is spawned only
                // when hasSortKey accepts the tile.
                if (wasInBlock == 0 && entryBlocks[entry] == currentBlockId) {
                    setCellFromIndex(entryCells[entry]);
                    setTileAt(entryTileIds[entry], cursorX, cursorY, cursorZ);
                    if (hasSortKey(entryTileIds[entry])) {
                        entryLinks[entry] = spawnEntity(entryTileIds[entry], entryCells[entry]);
                    }
                    finishEntry();
                    updateEntities(false);
                }
                break;
            }

            case 1:
                parseOpArgs("B");
                setFlag(comboSequence[0], true);
                break;

            case 2:
                parseOpArgs("B");
                setFlag(comboSequence[0], false);
                break;

            case 3:
                // Opcodes 3 and 4 end the script with programCounter -1. The picked item later
                // resumes through enterMatch or enterMatchWith, which use the prev* values saved
                // while collecting.
                collectMatches();
                startScrollDown();
                hoverCmd = -1;
                programCounter = -1;
                return;

            case 4:
                parseOpArgs("B.B");
                collectMatchesByKeys();
                startScrollUp();
                hoverCmd = -1;
                programCounter = -1;
                return;

            case 5:
                parseOpArgs("Bw");
                setVar(comboSequence[0], comboSequence[1]);
                break;

            case 7:
                // Opcodes that return without clearing programCounter leave isRunning true, and
                // execution continues only when runVm is called again.
                startSwingCw();
                return;

            case 8:
                startSwingCcw();
                return;

            case 9:
                initSlot(activeKind, charX, 3, 0, false);
                break;

            case 10:
                parseOpArgs("BWb");
                entryParamA[comboSequence[0]] = comboSequence[1];
                byteIds[comboSequence[0]] = comboSequence[2];
                break;

            case 11:
                parseOpArgs("BW");
                entryParamB[comboSequence[0]] = comboSequence[1];
                break;

            case 12:
                parseOpArgs("BW");
                scrollY = comboSequence[0];
                bonusCount = comboSequence[1];
                return;

            case 13:
                parseOpArgs("B");
                drawSlotAlt(comboSequence[0]);
                break;

            case 14:
                startSequence();
                return;

            case 15: {
                // With "W.W", argCount is 1 plus the count byte, and the random pick includes the
                // first word. For example, a count of 2 picks among three words.
                parseOpArgs("W.W");
                int choice = randomBelow(0, argCount - 1);
                openIconSlide(0, comboSequence[choice]);
                return;
            }

            case 16:
                parseOpArgs("BB.B");
                startGame();
                return;

            case 17:
                parseOpArgs("B");
                if (comboSequence[0] == 1) {
                    setPanelFlag(1, true);
                    break;
                }
                if (comboSequence[0] == 2) {
                    setPanelFlag(2, true);
                }
                break;

            case 18:
                parseOpArgs("B");
                startEvent(comboSequence[0]);
                return;

            case 19:
                parseOpArgs("BBB");
                hitY = -1;
                hitRotation = -1;
                hitX = comboSequence[0];
                updateScene();
                spriteIds[activeEntry] = (short) (toPixel(comboSequence[1]) + 32);
                spriteSlots[activeEntry] = (short) (toPixel(comboSequence[2]) + 32);
                updateSpriteScreen(activeEntry);
                scanNeighbors();
                inputLocked = false;
                break;

            case 20:
                applyEntry(activeEntry, false);
                break;

            case 21:
                applyEntry(activeEntry, true);
                break;

            case 22:
                startDealAnim();
                return;

            // An unknown opcode is skipped as a single byte with no operands.
            default:
                break;
            }
        }
    }

    /** Informa se o VM está executando um script. */
    private static boolean isRunning() {
        if (programCounter >= 0) {
            return true;
        }
        return false;
    }

    /** Avalia uma condição booleana do roteiro para decidir o próximo desvio de execução. */
    private static boolean evalCondition() {
        boolean left;
        boolean right;

        switch (readByte(programCounter++)) {

        // Conditions are prefix trees. -8 is OR and -7 is AND of the two conditions that follow,
        // and -6 negates the next one.
        case -8:
            // Both operands are always evaluated, with no short-circuit, because each call moves
            // programCounter past its operand. Skipping one would make the next read start in the
            // middle of an expression.
            left = evalCondition();
            right = evalCondition();

            if (!left && !right) {
                return false;
            }

            return true;

        case -7:
            left = evalCondition();
            right = evalCondition();

            if (left && right) {
                return true;
            }

            return false;

        case -6:
            left = evalCondition();

            if (!left) {
                return true;
            }

            return false;

        case -5:
            parseOpArgs("B");
            return isFlagSet(comboSequence[0]);

        case -4:
            parseOpArgs("BB");

            if (entryIds[comboSequence[0]] == comboSequence[1]) {
                return true;
            }

            return false;

        case 6:
            parseOpArgs("Bw");

            if (getVar(comboSequence[0]) == comboSequence[1]) {
                return true;
            }

            return false;

        // An unknown condition byte reads no operands and yields false.
        default:
            System.out.println("vmEvalExpr fatal error");
        }

        return false;
    }

    /** Lê uma variável numérica usada pelo interpretador VM. */
    private static int getVar(int index) {
        return varValues[index];
    }

    /** Define uma variável numérica usada pelo interpretador VM. */
    private static void setVar(int index, int value) {
        varValues[index] = value;
    }

    /** Lê um bit lógico do estado do jogo. */
    private static boolean isFlagSet(int index) {
        // Flag n lives in byte n >> 3 at bit n & 7. For example, flag 13 is bit 5 of byte 1, mask
        // 32. Bit 7 also tests correctly because the byte is widened to int before masking.
        if ((byteBits[index >> 3] & 1 << (index & 7)) > 0) {
            return true;
        }

        return false;
    }

    /** Altera um bit lógico do estado do jogo. */
    private static void setFlag(int index, boolean value) {
        int aux1 = index >> 3;
        int aux2 = 1 << (index & 7);

        if (value == true) {
            byteBits[aux1] |= aux2;
        } else {
            byteBits[aux1] &= ~aux2;
        }
    }

    /** Procura o começo de uma entrada lógica do interpretador VM na tabela de entradas. */
    private static int findEntry(int room, int area) {
        // The table at menuX holds 6-byte records {entry, state, block, type, 2-byte offset} and
        // ends with 255. findEntryIndex and findEntryType scan the same records.
        int pos = menuX;

        while (readUnsignedByte(pos) != 255) /* FF, fim. */
        {
            if (readUnsignedByte(pos) == room && readUnsignedByte(pos + 1) == area) {
                return offsetX(readUnsignedShort(pos + 4));
            }

            pos += 6;
        }

        return -1;
    }

    /** Procura uma sub-entrada lógica do interpretador VM. */
    private static int findSubEntry(int aux1, int key) {
        // Sub-entry and link tables use 5-byte records: a key, a 2-byte value and a 2-byte offset,
        // ending with 255.
        while (readUnsignedByte(aux1) != 255) {

            if (readUnsignedByte(aux1) == key) {
                return offsetY(readUnsignedShort(aux1 + 3));
            }

            aux1 += 5;
        }

        return -1;
    }

    /** Procura o início do script ligado ao evento informado. */
    private static int findLinkEntry(int aux1, int key) {
        while (readUnsignedByte(aux1) != 255) {

            if (readUnsignedByte(aux1) == key) {
                return textOffset(readUnsignedShort(aux1 + 3));
            }

            aux1 += 5;
        }

        return -1;
    }

    /** Procura o valor associado a um rótulo de quatro caracteres. */
    private static int findLabelOffset(String aux1) {
        int pos = labelOffset;
        char c0 = aux1.charAt(0);
        char c1 = aux1.charAt(1);
        char c2 = aux1.charAt(2);
        char c3 = aux1.charAt(3);

        // Label records are 6 bytes: four characters and a signed 2-byte value. The scan returns
        // -1 at a record starting with a space. The label needs at least four characters.
        while (readUnsignedByte(pos) != c0 || readUnsignedByte(pos + 1) != c1 || readUnsignedByte(pos + 2) != c2 || readUnsignedByte(pos + 3) != c3) {
            if (readUnsignedByte(pos) == 32) {
                return -1;
            }

            pos += 6;
        }

        return readShort2(pos + 4);
    }

    /** Empilha um valor no topo da pilha lógica do VM. */
    private static void pushValue(int aux1) {
        // The stack holds 16 return addresses. After the overflow message, the store below indexes
        // past the array and throws ArrayIndexOutOfBoundsException.
        if (stackPointer == pathLengths.length) {
            System.out.println("* vm stack overflow");
        }

        pathLengths[stackPointer++] = aux1;
    }

    /** Remove e retorna o valor do topo da pilha lógica do VM. */
    private static int popValue() {
        // After the underflow message, the read below uses index -1 and throws
        // ArrayIndexOutOfBoundsException.
        if (stackPointer == 0) {
            System.out.println("* vm stack underflow");
        }

        return pathLengths[--stackPointer];
    }

    /** Informa se a pilha lógica do VM está vazia. */
    private static boolean isStackEmpty() {
        if (stackPointer == 0) {
            return true;
        }

        return false;
    }

    /**
     * Decodifica a lista de argumentos do opcode atual a partir do bytecode.
     * Um '.' indica que um byte de contagem repete o último tipo de argumento.
     */
    private static void parseOpArgs(String aux) {
        int repeat = 0;
        int index;

        for (index = 0; index < aux.length(); index++) {
            char kind;

            if ((kind = aux.charAt(index)) == '.') {
                repeat = readUnsignedByte(programCounter++);
                break;
            }

            readOpArg(kind, index);
        }

        // Only the last character of the spec is repeated, so anything between '.' and the end is
        // ignored. For example, "B.B" with a count of 3 fills indices 0 to 3 and sets argCount to
        // 4.
        if (repeat > 0) {
            char kind = aux.charAt(aux.length() - 1);

            while (repeat-- > 0) {
                readOpArg(kind, index++);
            }
        }

        // comboSequence has 16 slots, so an opcode can carry at most 16 arguments.
        argCount = index;
    }

    /** Lê um argumento fixo do script VM. */
    private static void readOpArg(char kind, int index) {
        // Uppercase kinds use the unsigned readers and lowercase kinds the signed ones. W and w
        // consume two bytes, B and b one.
        switch (kind) {
        case 'B':
            comboSequence[index] = readUnsignedByte(programCounter++);
            break;

        case 'W':
            comboSequence[index] = readUnsignedShort(programCounter);
            programCounter += 2;
            break;

        case 'b':
            comboSequence[index] = readByte(programCounter++);
            break;

        case 'w':
            comboSequence[index] = readShort2(programCounter);
            programCounter += 2;
            break;

        default:
            System.out.println(new StringBuffer().append("error fatal vmArg(").append(kind).append(")").toString());
            break;
        }
    }

    /** Coleta as opções da entrada atual cujas flags estão ativas. */
    private static void collectMatches() {
        prevRoom = curRoom;
        prevArea = curArea;
        listSize = 0;
        int offset;

        if ((offset = findEntry(curRoom, curArea)) < 0) { // Entrada não prevista.

            return;
        }

        while (readUnsignedByte(offset) != 255) {
            // Key 0 is never listed. A record also needs its flag set and a non-negative signed
            // value at +1. At most 16 records may qualify, since matchKeys and listItems hold 16.
            if (readUnsignedByte(offset) != 0 && isFlagSet(readUnsignedByte(offset)) && readShort2((offset + 1)) >= 0) {
                matchKeys[listSize] = readUnsignedByte(offset);
                listItems[listSize] = readUnsignedShort((offset + 1));
                listSize++;
            }

            offset += 5;
        }
    }

    /** Coleta as opções da sub-entrada atual indicadas pelos argumentos do opcode. */
    private static void collectMatchesByKeys() {
        prevRoom = curRoom;
        prevArea = curArea;
        prevSub = curSub;
        listSize = 0;
        int offset;

        if ((offset = findEntry(curRoom, curArea)) < 0) { // Entrada não prevista.
            return;
        }

        if ((offset = findSubEntry(offset, curSub)) < 0) {
            return;
        }

        // Items follow the argument order. Only the first record with a key counts, and a missing
        // key or a value of -1 is skipped.
        for (int i = 0; i < argCount; i++) {
            int aux = comboSequence[i];
            int pos = offset;

            while (readUnsignedByte(pos) != 255 && readUnsignedByte(pos) != aux) {
                pos += 5;
            }

            if (readUnsignedByte(pos) == 255) {
                continue;
            }

            if (readShort2(pos + 1) == -1) {
                continue;
            }

            matchKeys[listSize] = readUnsignedByte(pos);
            listItems[listSize] = readUnsignedShort(pos + 1);
            listSize++;
        }
    }

    /** Seleciona uma opção previamente coletada em uma lista VM. */
    private static void enterMatch(int index) {
        // The chosen key becomes the sub and the event is 0, matching collectMatches.
        // enterMatchWith keeps the stored sub and uses the key as the event, matching
        // collectMatchesByKeys.
        jumpTo(prevRoom, prevArea, matchKeys[index], 0);
    }

    /** Seleciona uma opção previamente coletada usando a sub-entrada guardada. */
    private static void enterMatchWith(int index) {
        jumpTo(prevRoom, prevArea, prevSub, matchKeys[index]);
    }

    /** Retorna o bloco associado ao estado da entrada, ou -1. */
    private static int findEntryIndex(int entry, int value) {
        int pos = menuX;

        while (readUnsignedByte(pos) != 255) { // FF, fim.
            if (readUnsignedByte(pos) == entry && readUnsignedByte(pos + 1) == value) {

                // A state of 255 maps to no block even when it is listed.
                if (readUnsignedByte(pos + 1) == 255) {
                    return -1;
                }

                return readUnsignedByte(pos + 2);
            }

            pos += 6;
        }

        return -1;
    }

    /** Retorna o tipo associado ao estado da entrada, ou 0. */
    private static int findEntryType(int entry, int value) {
        int pos = menuX;

        while (readUnsignedByte(pos) != 255) { // FF, fim.
            if (readUnsignedByte(pos) == entry && readUnsignedByte(pos + 1) == value) {
                return readUnsignedByte(pos + 3);
            }

            pos += 6;
        }

        return 0;
    }

    /** Remove vínculos de entidade associados à entrada lógica do VM. */
    private static void clearEntryTargets(int entry) {
        // Both links are reset to -1, so a repeated call releases nothing twice.
        if (entryTargetB[entry] >= 0) {
            freeSlot(entryTargetB[entry]);
            entryTargetB[entry] = -1;
        }

        if (entryLinks[entry] >= 0) {
            clearSprite(entryLinks[entry]);
            entryLinks[entry] = -1;
        }
    }

}
