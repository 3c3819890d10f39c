/*
 * Runs the in-level part of the game: it loads one level's section of the bundled data files,
 * executes that level's byte script, turns key codes into player actions and menu moves, advances
 * entities and the camera each frame, draws the screen for the current state, and saves or
 * restores progress in the record store named "al". Everything turns on screenState: update runs
 * the script while it is 0 and steps the world in 1 and 2, handleKey treats it as a menu state
 * machine, and render draws the matching screen. A level is set up by init and then loadResources,
 * whose tables loadMonsterData, loadItemNames, initCamera and loadIcons read; releaseGame and
 * resetGame tear it down. A save slot spans four consecutive records that saveGame writes and
 * loadSave, restoreEntities and restoreScriptPatches read back, so their byte layouts must stay in
 * step.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas2 {
    /**
     * Bit set filled during level setup by init (bit 14), loadResources, loadMonsterData (each
     * kept record's first byte) and markSkillSprites. update clears it when the pause panel opens;
     * while the panel is open it gathers the effect bytes of skill shortcuts that were replaced
     * (state 25). It is null after releaseGame.
     */
    public static BitSet spriteFlags;
    /**
     * Filled by loadResources with one bit per icon byte; loadIcons walks its set bits in
     * ascending order to pick the icon images. Like spriteFlags it is cleared when the pause panel
     * opens, and it then gathers the effect bytes of newly bound skill shortcuts.
     */
    public static BitSet itemFlags;
    /**
     * Marks which of the 64 p.dat records loadMonsterData keeps: one bit per distinct value found
     * in the middle byte of the spawn rows. Created only when the level section has spawn rows.
     */
    private static BitSet loadFlags;

    /**
     * Saved and loaded with a slot: saveGame writes words[0] to words[7] as 32 big-endian bytes
     * and loadSave rebuilds the set from those eight ints. resetGame clears it; releaseGame keeps
     * it.
     */
    public static BitSet visitedMaps = new BitSet(8);

    /**
     * Labels of the six in-game menu rows drawn by drawMainMenu; cursor 0 to 5 in state 33 selects
     * them in this order (save, shop, map, music, help, back to the main menu). Row 1 is drawn in
     * red unless selected, and row 3 gets the music on or off text beside it.
     */
    private final String[] menuLabels = {"Lưu tiến bộ", "Props cửa hàng", "Bản đồ", "Âm nhạc", "Trợ giúp",
                                         "Quay lại menu chính"};

    /**
     * Three bytes per spawn row from s.dat. loadResources replaces the middle byte with the rank
     * of its value among the distinct values, so it indexes 26-byte records in monsterData; bytes
     * 0 and 2 stay as read.
     */
    public static byte[] spawnTable;

    /**
     * Three bytes per reward row, indexed by an Npc's rewardRow. Byte 1 is an item count (0 means
     * gold) and byte 2 is the gold amount or a lootTable row; byte 0 is not read here.
     */
    public static byte[] rewardTable;

    /**
     * Outside a shop, three bytes per loot row: [0] the item id from s.dat, then [1] (added to
     * stat 14 once per item) and [2] (non-zero gives the items unidentified), both filled from
     * gs.dat by loadItemNames. While a shop is open it holds 5-byte rows instead, as script op 31
     * builds them.
     */
    private static byte[] lootTable;

    /**
     * One name per loot row outside a shop; two strings per item (name, then description) while a
     * shop is open.
     */
    private static String[] lootNames;

    // The level's 3-byte loot rows and names, kept aside while a shop uses lootTable and lootNames.
    private static byte[] levelLootTable;

    private static String[] levelLootNames;

    /**
     * Kept p.dat records, 26 bytes each, in ascending order of their p.dat index; a spawn row of
     * rank r uses bytes r * 26 to r * 26 + 25. loadResources sizes it and loadMonsterData fills
     * it.
     */
    public static byte[] monsterData;

    /**
     * Timer and position of the centred message: positive values count down while render draws the
     * text at y 137 + messageOffset, so it rises over 20 frames; negative values count up while it
     * stays at y 87. render drops message when the count reaches 0.
     */
    public static int messageOffset;

    /**
     * Frames left to show toastText in the top-left corner; the load warnings set it to 20 and
     * render counts it down.
     */
    private static int toastTimer;

    /**
     * All entity slots of the level, allocated by script op 16 or by restoreEntities. Slots may be
     * null, and update steps every non-null slot, not just the first entityCount.
     */
    public static Entity[] entities;

    /**
     * Number of active entities at the front of entities. Script ops 9, 22, 29 and 34 and the kind
     * 7 check in update raise it; compactEntities lowers it by moving kind 5 entities past it.
     */
    public static int entityCount;

    /**
     * Current screen. 0 runs the script, 1 and 2 step the world (1 also takes play keys), 7 and 41
     * show text pages, 9 to 29 are the pause panel and inventory, 33 to 40 the in-game menu and
     * saving, 42 to 50 a shop, 59 the map and 60 a quest detail.
     */
    public static int screenState;

    /**
     * Set by script op 35, saved with the slot, and passed to camera.loadLevelInfo when the map
     * screen opens.
     */
    private byte worldMapId;

    /**
     * 32 two-bit progress values, four per byte with entry i in bits (i % 4) * 2 and up; read by
     * getQuestProgress and written by script op 21. The quest list shows entries whose value is 1
     * or 2.
     */
    private static byte[] progressBits = new byte[8];

    /**
     * 16 one-bit flags, eight per byte; read by getFlagBit and written by script op 26.
     */
    private static byte[] flagBits = new byte[2];

    /**
     * Remaining count before update takes a new anchor; script op 3 sets it together with
     * spawnsPerArea, and update resets it to spawnsPerArea once the player leaves the anchor area.
     */
    public static int spawnsLeft;

    /**
     * Default for spawnsLeft, from script op 3.
     */
    private static int spawnsPerArea;

    /**
     * Map view created by initCamera; releaseGame releases and drops it, so initCamera has to run
     * again before the next level is drawn.
     */
    private TileMapView camera;

    /**
     * Read from s.dat and passed to the TileMapView constructor.
     */
    private boolean isWide;

    /**
     * Read from s.dat and forced true by script op 18. When set, key 7 talks instead of attacking
     * or collecting, skill shortcuts and markSkillSprites do nothing, spriteFlags bit 16 is not
     * set, and update runs step on the active entities without applying its result.
     */
    private boolean isPeaceful;

    /**
     * The level's byte program, executed by runScript from scriptPos; operands follow their opcode
     * inline and 16-bit values are big-endian.
     */
    private byte[] script;

    /**
     * A second byte stream from s.dat, separate from script. saveGame walks it opcode by opcode
     * and stores the byte after each opcode 14; restoreScriptPatches writes those bytes back.
     * readWord reads 16-bit values from it.
     */
    public static byte[] opcodes;

    /**
     * UTF strings of the level, indexed by script ops 19, 25 and 30.
     */
    private String[] strings;

    /**
     * Shared by two uses: wrapped lines of a script text page (states 7 and 41, paged two at a
     * time by cursor), or title and detail pairs of the quest list (states 9 and 13, pair i at 2i
     * and 2i + 1). update rebuilds the quest list when it finds this null in state 13.
     */
    private String[] textLines;

    /**
     * Detail of the quest at cursor wrapped to 128 pixels; state 60 shows it six lines at a time.
     */
    private String[] popupLines;

    /**
     * Index into icons drawn beside a text page; a negative value shows no icon.
     */
    private int iconIndex;

    /**
     * Two strings per itemData row: the name at 2j and the description at 2j + 1.
     */
    private String[] itemNames;

    /**
     * One row per referenced item, built by buildItemTable: [0] count of effect triples, [1] count
     * of requirement triples, [2] weight, [3] a byte from gs.dat, [4] item type, [5] and [6] the
     * 16-bit price, [7] icon index, then from [8] the effect triples followed by the requirement
     * triples, each a stat byte and a 16-bit value.
     */
    private byte[][] itemData;

    /**
     * Per equipment slot, the itemData row plus 1, or 0 for an empty slot.
     */
    private byte[] equippedRows;

    /**
     * Per inventory stack, its itemData row, 0-based.
     */
    private byte[] stackRows;

    /**
     * Four shortcut slots, two per page, each null or a byte array. Type 0 (item): [0]=0,
     * [1]=stack index + 1, [2]=item id, [3]=weight, [4]=0, [5]=icon, [6]=effect count, triples
     * from [7]. Type 1 (skill): [0]=1, [1]=stack index + 1, [2]=skill index + 1, [3]=item id,
     * [4]=weight, [5]=0, [6]=icon. releaseGame keeps them; resetGame clears them.
     */
    public static byte[][] shortcuts = new byte[4][];

    /**
     * Per shortcut slot, the itemData row of its item, used for drawing its icon.
     */
    private byte[] shortcutRows;

    /**
     * 0 shows slots 0 and 1 on the HUD and makes keys 8 and 9 use them; 1 does the same with slots
     * 2 and 3.
     */
    private byte shortcutPage;

    /**
     * Frame counters per shortcut slot: update adds 1 each play frame to slots holding a skill, a
     * successful cast resets every skill shortcut on the same stack to 0, and drawHud compares the
     * count with the skill's table entry for the bar. init replaces the array, so loadSave must
     * run after init.
     */
    private int[] cooldowns;

    /**
     * Length of whatever list cursor moves in: lines of a text page, quests, the 5 equipment cells
     * plus the stacks, or the rows of a shop amount menu.
     */
    private int listSize;

    /**
     * Position in the current list. In the inventory grids 0 to 4 are equipment cells and cursor -
     * 5 is a stack index; in the pause panel it is the tab; in state 33 the menu row; on text
     * pages the first line shown.
     */
    private int cursor;

    /**
     * First visible entry: a quest index in the quest list, a stack index that is a multiple of 5
     * in the inventory grids (two rows of five are shown), or an item index in the shop.
     */
    private int scrollTop;

    /**
     * Selected entry of options; state 60 reuses it as the first detail line shown.
     */
    private int optionIndex;

    /**
     * Number of selectable entries in options. drawDialogBox may show options[optionCount] as a
     * title row.
     */
    private int optionCount;

    private String[] options;

    /**
     * Selected row of subOptions, a shortcut slot 0 to 3 in state 25, a save slot in state 39, or
     * the item index in the shop grid.
     */
    private int subCursor;

    private int subOptionCount;

    private String[] subOptions;

    /**
     * Amount chosen in an amount menu: 1 up to maxQuantity for discarding and selling, 0 upward
     * when buying.
     */
    private int quantity;

    /**
     * Upper bound for quantity when discarding or selling (the stack size). When buying it holds
     * the running total price plus 1 instead: it starts at 1 and each quantity step adds or
     * removes the unit price, so the cost shown and charged is maxQuantity - 1.
     */
    private int maxQuantity;

    /**
     * Read position in script; runScript advances it over each opcode and its operands, and
     * resetState puts it back to 0.
     */
    public static int scriptPos;

    /**
     * loadResources first uses it to count distinct spawn values, then overwrites it with the map
     * number read later in the same section; initCamera passes that number to loadMap.
     */
    private int startLevel;

    /**
     * Which section of s.dat loadResources reads. init(true) sets it to 0, loadSave restores it,
     * and script op 18 sets it.
     */
    private int levelIndex;

    /**
     * Points added to each of the five attributes since the attribute tab was entered; only these
     * can be taken back with key 2.
     */
    private byte[] addedPoints;

    /**
     * Position where the current spawn area started; 0 in anchorX means no anchor.
     */
    private int anchorX;

    private int anchorY;

    /**
     * Text drawn under the control of messageOffset; set by script op 25 and by reward pickups.
     */
    public static String message;

    private static String toastText;

    /**
     * Text of the current message box (states 23, 29, 38, 45, 46 and 50). saveGame sets it to the
     * save result, and leaving those states clears it.
     */
    private static String dialogText;

    /**
     * Image 75: the HUD strip drawn along the bottom edge and the frame pieces of the in-game
     * menu.
     */
    private Image hudImage;

    /**
     * 88 by 22 off-screen image holding the four shortcut icons side by side; drawHud copies slot
     * s from x s * 22. init keeps an existing one, so it survives levels until resetGame drops it.
     */
    private Image iconBuffer;

    /**
     * Image 76: 6 by 8 digit glyphs, digit d at x d * 6, and at x 60 the glyph drawn between two
     * numbers.
     */
    private Image fontImage;

    /**
     * Images 77 to 82 for the panels. A shop loads only [0] and [5], which are the only ones the
     * shop screens draw.
     */
    private Image[] sheets;

    /**
     * One image per icon byte of the level section, loaded by loadIcons.
     */
    private Image[] icons;

    /**
     * Entity the camera follows in state 2 and in snapCamera; script op 7 sets it, and
     * restoreEntities points it at the player when there is one.
     */
    public static Entity focusEntity;

    public static Player2 player;

    public static SkillCaster skillCaster;

    public static Npc npc;

    /**
     * Time base in milliseconds; saveGame stores the difference to the current time in the slot
     * header.
     */
    public long startTime;

    /**
     * Saved and loaded with the slot as one byte.
     */
    public static boolean hasBonus = false;

    /**
     * Names for stats 0 to 4, used in checkRequirements' failure text, so requirement stat bytes
     * must stay in that range.
     */
    private final String[] statNames = {"Hiến pháp", "Sức mạnh", "Nhanh nhẹn", "Số lượng", "Kiến thức"};

    /**
     * Closes a record store that a failed read or write left open (null when it never opened).
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Restores the main record of slot (record id 4 * slot + 2) into the fields. It returns false
     * with nothing changed when the store holds fewer than 4 * (slot + 1) records or the read
     * fails. The layout must match chunks[1] in saveGame. Example: slot 1 needs at least 8 records
     * and reads record 6.
     */
    public final boolean loadSave(int slot) {
        byte[] record;
        int offset;
        int i;
        RecordStore store = null;
        try {
            // Shift binds looser than addition, so this compares with (slot + 1) << 2: the four
            // records of every slot up to and including this one.
            if ((store = RecordStore.openRecordStore("al", true)).getNumRecords() < slot + 1 << 2) {
                store.closeRecordStore();
                return false;
            }

            // Record ids start at 1, so slot s owns ids 4s + 1 to 4s + 4 and the main block is the
            // second of them.
            record = store.getRecord(2 + (slot << 2));
            store.closeRecordStore();
            offset = 0;
            i = 0;
        } catch (Exception ex) {
            closeStore(store);
            return false;
        }

        // Bytes 0 and 1 are the 16 one-bit flags read by getFlagBit.
        for (; i < 2; i++) {
            flagBits[i] = record[offset++];
        }

        // offset still advances past the two fixed-position bytes read next, so the shortcut loop
        // starts at byte 4.
        offset++;

        spawnsLeft = record[2];

        offset++;

        spawnsPerArea = record[3];

        // Each shortcut is a length byte followed by that many bytes. A length of 0 restores
        // the slot as empty.
        for (i = 0; i < shortcuts.length; i++) {
            shortcuts[i] = null;

            byte count;
            if ((count = record[offset++]) > 0) {
                shortcuts[i] = new byte[count];

                for (int j = 0; j < count; j++) {
                    shortcuts[i][j] = record[offset++];
                }
            }
        }

        // entityCount follows the shortcut contents, so its position depends on their lengths.
        entityCount = record[offset++];

        for (i = 0; i < 8; i++) {
            progressBits[i] = record[offset++];
        }

        // Spawn anchor; update treats an anchorX of 0 as no anchor.
        anchorX = BinUtil.readShort(record, offset);
        offset += 2;
        anchorY = BinUtil.readShort(record, offset);
        offset += 2;

        // cooldowns must already exist, so init has to run before this.
        for (i = 0; i < 4; i++) {
            cooldowns[i] = BinUtil.readShort(record, offset);
            offset += 2;
        }

        shortcutPage = record[offset++];
        // Restoring levelIndex makes the next loadResources read the saved level's section of
        // s.dat.
        levelIndex = BinUtil.readShort(record, offset);
        offset += 2;
        hasBonus = record[offset++] > 0;
        worldMapId = record[offset++];

        // Eight big-endian ints, 32 bytes in all, rebuild the 256-bit visitedMaps set that
        // saveGame wrote byte by byte.
        int[] words = new int[8];

        for (i = 0; i < 8; i++) {
            words[i] = BinUtil.readInt(record, offset);
            offset += 4;
        }

        visitedMaps = new BitSet(words);
        return true;
    }

    /**
     * Rebuilds entities from record 4 * slot + 3: a count byte, then per slot a kind tag (0 empty,
     * 1 Player2, 2 Npc, 3 Trigger, 4 SkillCaster) followed by that entity's own data, then four
     * index bytes. Each readFrom returns the offset after its data, so entries must be read in
     * order. A failed read returns quietly and leaves the previous entities in place.
     */
    public static void restoreEntities(int slot) {
        byte[] record;
        int offset = 0;
        int i;

        RecordStore store = null;
        try {
            record = (store = RecordStore.openRecordStore("al", true)).getRecord(3 + (slot << 2));
            store.closeRecordStore();
        } catch (Exception ex) {
            closeStore(store);
            return;
        }

        // Skips the count byte, which the next line reads by absolute index.
        offset++;
        entities = new Entity[record[0]];

        for (i = 0; i < entities.length; i++) {
            byte kind;
            if ((kind = record[offset++]) != 0) {
                if (kind == 1) {
                    entities[i] = new Player2(false);
                    offset = entities[i].readFrom(record, offset);
                } else if (kind == 2) {
                    entities[i] = new Npc(false);
                    offset = entities[i].readFrom(record, offset);
                } else if (kind == 3) {
                    entities[i] = new Trigger(false);
                    offset = entities[i].readFrom(record, offset);
                } else if (kind == 4) {
                    entities[i] = new SkillCaster();
                    offset = entities[i].readFrom(record, offset);
                }
            }
        }

        // These four bytes are indices for focus, player, skillCaster and npc. A stored -1 (0xFF) means
        // "none" and leaves the static untouched.
        byte t;
        if ((t = record[offset++]) >= 0) {
            focusEntity = entities[t];
        }

        if ((t = record[offset++]) >= 0) {
            player = (Player2) entities[t];

            // When a player index is stored the player becomes the focus, overriding the stored
            // focus index.
            if (focusEntity != player) {
                focusEntity = player;
            }
        }

        if ((t = record[offset++]) >= 0) {
            skillCaster = (SkillCaster) entities[t];
        }

        if ((t = record[offset]) >= 0) {
            npc = (Npc) entities[t];
        }
    }

    /**
     * Writes the saved operand bytes from record 4 * slot + 4 back into opcodes: a count byte,
     * then per patch a 16-bit opcode position and the byte to store right after it. loadResources
     * must have loaded opcodes for the level first.
     */
    public static void restoreScriptPatches(int slot) {
        byte[] record;
        int offset;
        int i;
        RecordStore store = null;
        try {
            record = (store = RecordStore.openRecordStore("al", true)).getRecord(4 + (slot << 2));
            store.closeRecordStore();
            i = 0;
            offset = 1;
        } catch (Exception ex) {
            closeStore(store);
            return;
        }

        while (i < record[0]) {
            // Example: the entry 0x01 0x2C 0x05 sets opcodes[301] to 5, the operand of the opcode
            // 14 saved at position 300.
            opcodes[BinUtil.readShort(record, offset) + 1] = record[offset + 2];
            offset += 3;
            i++;
        }
    }

    /**
     * Centres the view on the focus entity's midpoint: getY plus half its height.
     */
    public final void snapCamera() {
        camera.setViewCenter(focusEntity.getX(), focusEntity.getY() + focusEntity.getHeight() / 2);
    }

    /**
     * Builds the four records of a slot: [0] header, [1] main state, [2] entities, [3] script
     * operand patches. loadSave, restoreEntities and restoreScriptPatches must read exactly these layouts.
     */
    private boolean saveGame(int slot) {
        byte[][] chunks;
        (chunks = new byte[4][])[0] = new byte[9];
        // Header: byte 0 from stat 0, then the elapsed play time in milliseconds as 8 big-endian
        // bytes.
        chunks[0][0] = (byte) player.statValue(0);

        long elapsed = System.currentTimeMillis() - startTime;
        chunks[0][1] = (byte) (elapsed >> 56);
        chunks[0][2] = (byte) (elapsed >> 48);
        chunks[0][3] = (byte) (elapsed >> 40);
        chunks[0][4] = (byte) (elapsed >> 32);
        chunks[0][5] = (byte) (elapsed >> 24);
        chunks[0][6] = (byte) (elapsed >> 16);
        chunks[0][7] = (byte) (elapsed >> 8);
        chunks[0][8] = (byte) elapsed;
        // Besides going to GameCanvas.parseTimeRecord, the header is written to the store as
        // record 4 * slot + 1 with the other three.
        GameCanvas.parseTimeRecord(chunks[0], slot);

        // Fixed part of the main block: 2 flag bytes, 2 spawn count bytes, 4 shortcut length bytes,
        // entityCount, 8 progress bytes, two 2-byte anchors, 2 bytes per cooldown, shortcutPage,
        // 2-byte levelIndex, bonus, worldMapId, and 32 bytes of bits. With 4 cooldowns that is 66
        // bytes, plus the shortcut contents added below.
        int size =
                flagBits.length + 1 + 1 + shortcuts.length + 1 + progressBits.length + 2 + 2 + 2 * cooldowns.length + 1 +
                2 + 1 + 1 + 4 * 8;

        // Each present shortcut adds its content bytes; its length byte is already counted in the
        // fixed part.
        for (int i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] != null) {
                size += shortcuts[i].length;
            }
        }

        chunks[1] = new byte[size];

        int i;
        int pos = 0;
        int k;

        for (i = 0; i < flagBits.length; i++) {
            chunks[1][pos++] = flagBits[i];
        }

        chunks[1][pos++] = (byte) spawnsLeft;
        chunks[1][pos++] = (byte) spawnsPerArea;

        for (i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] == null) {
                chunks[1][pos++] = 0;
            } else {
                // The length is stored as one byte, so a shortcut entry must stay below 128
                // bytes for loadSave's signed read to treat it as present.
                chunks[1][pos++] = (byte) shortcuts[i].length;

                for (k = 0; k < shortcuts[i].length; k++) {
                    chunks[1][pos++] = shortcuts[i][k];
                }
            }
        }

        chunks[1][pos++] = (byte) entityCount;

        for (i = 0; i < progressBits.length; i++) {
            chunks[1][pos++] = progressBits[i];
        }

        chunks[1][pos++] = (byte) (anchorX >> 8);
        chunks[1][pos++] = (byte) anchorX;
        chunks[1][pos++] = (byte) (anchorY >> 8);
        chunks[1][pos++] = (byte) anchorY;

        for (i = 0; i < cooldowns.length; i++) {
            chunks[1][pos++] = (byte) (cooldowns[i] >> 8);
            chunks[1][pos++] = (byte) cooldowns[i];
        }

        chunks[1][pos++] = shortcutPage;
        chunks[1][pos++] = (byte) (levelIndex >> 8);
        chunks[1][pos++] = (byte) levelIndex;
        chunks[1][pos++] = (byte) (hasBonus ? 1 : 0);
        chunks[1][pos++] = worldMapId;

        // Byte i comes from word i / 4, most significant first: the shift is (3 - i % 4) * 8, so i
        // = 5 takes bits 16 to 23 of words[1].
        for (i = 0; i < 32; i++) {
            chunks[1][pos++] = (byte) (visitedMaps.words[i / 4] >> (3 - i % 4 << 3));
        }

        // Entity record size: one count byte, one tag byte per empty slot and dataSize() per
        // entity, plus the four index bytes added below. writeTo has to write exactly dataSize()
        // bytes for the index bytes to land at the end.
        i = 1;

        for (int j = 0; j < entities.length; j++) {
            if (entities[j] == null) {
                i++;
            } else {
                i += entities[j].dataSize();
            }
        }

        chunks[2] = new byte[i + 4];

        int j = 0;
        int focusIndex = -1;
        int playerIndex = -1;
        int casterIndex = -1;
        int npcIndex = -1;

        // An entity that is the skillCaster or the npc is never taken as focus or player, because those
        // checks sit in the else branch. Only the first match of each is kept.
        for (i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                if (casterIndex == -1 && entities[i] == skillCaster) {
                    casterIndex = i;
                } else if (npcIndex == -1 && entities[i] == npc) {
                    npcIndex = i;
                } else {
                    if (focusIndex == -1 && entities[i] == focusEntity) {
                        focusIndex = i;
                    }

                    if (playerIndex == -1 && entities[i] == player) {
                        playerIndex = i;
                    }
                }
            }
        }

        chunks[2][j++] = (byte) entities.length;

        for (i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                chunks[2][j++] = 0;
            } else {
                // writeTo returns the next free position in the entity record.
                j = entities[i].writeTo(chunks[2], j);
            }
        }

        // A -1 stored as a byte reads back as -1, which restoreEntities treats as none.
        chunks[2][j++] = (byte) focusIndex;
        chunks[2][j++] = (byte) playerIndex;
        chunks[2][j++] = (byte) casterIndex;
        chunks[2][j] = (byte) npcIndex;
        i = 0;

        // count the opcode 14 entries, stepping over each opcode's operands
        for (j = 0; j < opcodes.length; j++) {
            // Operand widths: opcode 0 takes 4 bytes; 1, 9, 19, 20 and 24 to 28 take 1; 5, 10, 16,
            // 17 and 31 take 2; 11, 23 and 29 take 3; 14 takes 1; all others none. The second walk
            // below uses the same table, and both must agree or the counted entries and the
            // written entries differ.
            switch (opcodes[j]) {
                case 0:
                    j += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    j++;
                    break;
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    j += 2;
                    break;
                case 11:
                case 23:
                case 29:
                    j += 3;
                    break;
                case 14:
                    i++;
                    j++;
                    break;
                default:
                    break;
            }
        }

        // Example: opcodes {14, 3, 0, 9, 9, 9, 9, 14, 7} hold two opcode 14s, at 0 and 7, so this
        // block is 7 bytes: 2, then 0 0 3, then 0 7 7.
        chunks[3] = new byte[1 + i * 3];
        chunks[3][0] = (byte) i;
        i = 1;

        for (j = 0; j < opcodes.length; j++) {
            switch (opcodes[j]) {
                case 0:
                    j += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    j++;
                    break;
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    j += 2;
                    break;
                case 11:
                case 23:
                case 29:
                    j += 3;
                    break;
                case 14:
                    // Each entry records the opcode 14 position as two big-endian bytes and its
                    // current operand byte. restoreScriptPatches writes that byte back at position + 1.
                    chunks[3][i++] = (byte) (j >> 8);
                    chunks[3][i++] = (byte) j;
                    chunks[3][i++] = opcodes[++j];
                    break;
                default:
                    break;
            }
        }

        RecordStore store = null;
        try {
            int numRecords;
            // Appending yields the next four record ids, which equal this slot's ids 4 * slot + 1
            // to 4 * slot + 4 only when the store holds exactly 4 * slot records.
            if ((numRecords = (store = RecordStore.openRecordStore("al", true)).getNumRecords()) <
                (slot + 1) * chunks.length) {
                for (i = 0; i < chunks.length; i++) {
                    store.addRecord(chunks[i], 0, chunks[i].length);
                }
            } else {
                for (i = 0; i < chunks.length; i++) {
                    // Overwrites in place; slot 1 rewrites records 5 to 8.
                    store.setRecord(slot * chunks.length + i + 1, chunks[i], 0, chunks[i].length);
                }
            }

            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            closeStore(store);
            // Only RecordStoreException is caught here; either way dialogText holds the message
            // that state 38 shows.
            dialogText = "Lưu thất bại";
            return false;
        }

        dialogText = "Lưu thành công";
        return true;
    }

    /**
     * Prepares for loading a level: fresh flag sets and cooldowns, the HUD and digit images, and
     * the shortcut icon buffer if none exists. It must run before loadResources, which sets bits
     * in both sets. With reset true levelIndex goes back to 0 so the first s.dat section loads;
     * otherwise the value from loadSave or script op 18 is kept.
     */
    public final void init(boolean reset) {
        spriteFlags = new BitSet(3);
        itemFlags = new BitSet(3);

        spriteFlags.set(14);

        hudImage = SpriteSheet.loadImage(75);
        fontImage = SpriteSheet.loadImage(76);

        if (iconBuffer == null) {
            iconBuffer = Image.createImage(88, 22);
        }

        cooldowns = new int[4];

        if (reset) {
            levelIndex = 0;
        }
    }

    public static int getQuestProgress(int index) {
        // Two bits per entry, four entries per byte. Example: index 6 reads byte 1 shifted right
        // by 4 and masked to 0..3.
        return progressBits[index / 4] >>> (index % 4 << 1) & 3;
    }

    public static int getFlagBit(int index) {
        // Example: index 10 reads bit 2 of byte 1.
        return flagBits[index / 8] >>> index % 8 & 1;
    }

    /**
     * Reads 26-byte records from p.dat, skipping its 36-byte head (the same 36 bytes loadAttributeTable
     * reads). Only the records whose index loadFlags marks, up to 64, are kept, in order, into
     * monsterData. The first byte of each kept record is also set in spriteFlags.
     */
    public final void loadMonsterData() {
        int i;
        int j;

        // spawnTable is only built when s.dat listed rows. Without it, loadFlags and monsterData were
        // never created.
        if (spawnTable == null) {
            return;
        }

        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass().getResourceAsStream("/p.dat"))).skip(36L);
            i = 0;

            // Records are walked in p.dat order, so monsterData ends up sorted by p.dat index,
            // which matches the ranks loadResources gave the spawn rows.
            for (j = 0; j < 64; j++) {
                if (loadFlags.get(j)) {
                    for (int k = 0; k < 26; k++) {
                        monsterData[i] = stream.readByte();

                        if (k == 0) {
                            spriteFlags.set(monsterData[i]);
                        }

                        i++;
                    }

                    // monsterData holds exactly one record per distinct level, so reading stops once
                    // it is full.
                    if (i == monsterData.length) {
                        stream.close();
                        return;
                    }
                } else {
                    stream.skip(26L);
                }
            }

            stream.close();
            // Reached only when all 64 records were walked without filling monsterData; the early
            // return above keeps loadFlags.
            loadFlags = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads section levelIndex of s.dat. In order: bytes set in spriteFlags, icon bytes set in
     * itemFlags, spawn rows, loot ids, reward rows, the map number, the music file number, isWide,
     * isPeaceful, one ignored byte, the script, the opcode stream and the string table. A read
     * error is printed and leaves the remaining fields as they were. loadMonsterData,
     * loadItemNames, initCamera and loadIcons depend on what this fills.
     */
    public final void loadResources() {
        int i;

        try {
            DataInputStream stream;
            int count;
            // s.dat starts with a table of 16-bit section lengths. The sections before levelIndex
            // are skipped by their lengths to reach the selected one.
            int[] offsets = new int[count = BinUtil.readCount(
                    stream = new DataInputStream(getClass().getResourceAsStream("/s.dat")))];

            for (i = 0; i < count; i++) {
                offsets[i] = BinUtil.readShort(stream);
            }

            for (i = 0; i < levelIndex; i++) {
                stream.skip(offsets[i]);
            }

            byte achCount = stream.readByte();

            for (i = 0; i < achCount; i++) {
                spriteFlags.set(stream.readByte());
            }

            byte iconCount = stream.readByte();

            // Only the count sizes icons here; loadIcons loads the images later from the itemFlags
            // bits.
            icons = new Image[iconCount];

            for (i = 0; i < iconCount; i++) {
                itemFlags.set(stream.readByte());
            }

            byte rowCount;
            int j;

            if ((rowCount = stream.readByte()) > 0) {
                spawnTable = new byte[rowCount * 3];

                // pairs of (level, row index); the last pair is swap space for the sort
                int[] order = new int[rowCount + 1 << 1];

                // Row bytes are read as 0, the value to rank, and 2; the value goes into order
                // with its row index, and the middle byte is filled with the rank below.
                for (i = 0; i < rowCount; i++) {
                    spawnTable[i * 3] = stream.readByte();
                    order[i << 1] = stream.readByte();
                    order[(i << 1) + 1] = i;
                    spawnTable[i * 3 + 2] = stream.readByte();
                }

                // Bubble sort on the value that swaps only on strictly smaller, so equal values
                // keep row order.
                for (i = 0; i < rowCount; i++) {
                    for (j = rowCount - 1; j > i; j--) {
                        if (order[j << 1] < order[j - 1 << 1]) {

                            order[rowCount << 1] = order[j << 1];
                            order[(rowCount << 1) + 1] = order[(j << 1) + 1];

                            order[j << 1] = order[j - 1 << 1];
                            order[(j << 1) + 1] = order[(j - 1 << 1) + 1];

                            order[j - 1 << 1] = order[rowCount << 1];
                            order[(j - 1 << 1) + 1] = order[(rowCount << 1) + 1];
                        }
                    }
                }

                // Ranks are dense: each new distinct value in sorted order gets the next rank and
                // equal values share one. Example: values 5, 2, 5, 9 in rows 0 to 3 sort to 2, 5,
                // 5, 9, giving ranks 1, 0, 1, 2 for rows 0 to 3, loadFlags bits 2, 5 and 9, and a
                // monsterData of 3 * 26 = 78 bytes.
                startLevel = 0;
                (loadFlags = new BitSet(2)).set(order[0]);
                // The middle byte of each 3-byte spawnTable row is filled with that rank. It
                // indexes 26-byte records in monsterData.
                spawnTable[order[1] * 3 + 1] = (byte) startLevel;

                for (i = 1; i < rowCount; i++) {
                    if (order[i << 1] != order[i - 1 << 1]) {
                        loadFlags.set(order[i << 1]);
                        startLevel++;
                    }

                    spawnTable[order[(i << 1) + 1] * 3 + 1] = (byte) startLevel;
                }

                // startLevel now holds the highest rank, so this allocates one 26-byte record per
                // distinct value.
                monsterData = new byte[(startLevel + 1) * 26];
            }

            byte lootCount;

            if ((lootCount = stream.readByte()) > 0) {
                // Only the ids come from s.dat; loadItemNames fills bytes 1 and 2 and the names
                // from gs.dat.
                lootTable = new byte[lootCount * 3];
                lootNames = new String[lootCount];

                for (i = 0; i < lootCount; i++) {
                    lootTable[i * 3] = stream.readByte();
                }
            }

            byte rewardCount;

            if ((rewardCount = stream.readByte()) > 0) {
                rewardTable = new byte[rewardCount * 3];

                for (i = 0; i < rewardCount * 3; i++) {
                    rewardTable[i] = stream.readByte();
                }
            }

            // startLevel is reused: from here on it is the map number that initCamera loads.
            startLevel = stream.readByte() & 255;
            // The music file name is the signed byte in decimal, so a byte of 3 gives /3.mid.
            GameCanvas.musicPath = new StringBuffer().append("/").append(stream.readByte()).append(".mid")
                                                      .toString();
            isWide = stream.readBoolean();
            isPeaceful = stream.readBoolean();
            stream.readByte();
            // script and opcodes are each a 4-byte length followed by the bytes; the string table
            // is a 4-byte count followed by UTF strings.
            script = new byte[stream.readInt()];
            stream.readFully(script);
            opcodes = new byte[i = stream.readInt()];
            stream.readFully(opcodes);
            i = stream.readInt();
            strings = new String[i];

            for (j = 0; j < i; j++) {
                strings[j] = stream.readUTF();
            }

            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This runs even after a failed read, so isPeaceful keeps its earlier value in that
        // case.
        if (!isPeaceful) {
            spriteFlags.set(16);
        }
    }

    /**
     * Sets in spriteFlags the effect byte of each skill shortcut's skill from its
     * SkillCaster.table entry, so the shortcuts must already be in place, as loadSave restores
     * them.
     */
    public final void markSkillSprites() {
        if (isPeaceful) {
            return;
        }

        for (int i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] != null && shortcuts[i][0] == 1) {
                // For a skill shortcut, byte [2] is the 1-based skill id. Each SkillCaster.table entry
                // is 13 bytes, and byte 10 is the flag set here.
                spriteFlags.set(SkillCaster.table[(shortcuts[i][2] - 1) * 13 + 10]);
            }
        }
    }

    /**
     * Fills bytes 1 and 2 and the name of each loot row by walking gs.dat entries in id order and
     * matching them against the row ids in turn, so the row ids must be ascending without repeats;
     * a row whose id is passed over stays unfilled. Each gs.dat entry is 5 bytes followed by two
     * length-prefixed UTF strings, which the skip branch passes over by their 16-bit lengths.
     */
    public final void loadItemNames() {
        int i;

        int j;

        if (lootTable == null) {
            return;
        }

        try {
            DataInputStream stream =
                    new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
            int count = stream.readByte() & 255;

            j = 0;

            for (i = 0; i < count; i++) {
                if (i == (lootTable[j * 3] & 255)) {
                    // The first entry byte goes to row byte 1 (weight) and the second to row byte
                    // 2; the other three are skipped, and the description after the name is
                    // skipped by its length.
                    lootTable[j * 3 + 1] = stream.readByte();
                    lootTable[j * 3 + 2] = stream.readByte();
                    stream.skip(3L);
                    lootNames[j] = stream.readUTF();
                    stream.skip(stream.readShort());

                    if (++j == lootNames.length) {
                        break;
                    }
                } else {
                    stream.skip(5L);
                    stream.skip(stream.readShort());
                    stream.skip(stream.readShort());
                }
            }

            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs startLevel to hold the map number read by loadResources.
     */
    public final void initCamera() {
        camera = new TileMapView(isWide);
        camera.loadMap(startLevel);
    }

    /**
     * Icon i gets image 86 plus the i-th smallest set bit of itemFlags; for example bits 3 and 7
     * load images 89 and 93.
     */
    public final void loadIcons() {
        itemFlags.rewind();

        for (int i = 0; i < icons.length; i++) {
            icons[i] = SpriteSheet.loadImage(86 + itemFlags.nextSetBit());
        }

        SpriteSheet.loadAll();
    }

    /**
     * Puts the screen back to state 0 and the script at its start, so the next update runs the
     * level script from the top.
     */
    public final void resetState() {
        setState(0);
        scriptPos = 0;
    }

    private static void setState(int state) {
        if (state == screenState) {
            return;
        }

        screenState = state;
    }

    /**
     * Drops the level's images, tables, entities and camera between levels. The player object,
     * progressBits, flagBits, shortcuts, shortcutPage, visitedMaps and iconBuffer survive, so the
     * next level keeps the character; resetGame clears those as well. camera must exist, so
     * initCamera must have run.
     */
    public final void releaseGame() {
        if (player != null) {
            // Resetting and clearing the action leaves the kept player idle for the next level.
            player.reset();
            player.action = -1;
        }

        hudImage = null;
        fontImage = null;
        icons = null;
        SpriteSheet.reset();
        camera.release();
        camera = null;
        script = null;
        opcodes = null;
        strings = null;
        messageOffset = 0;
        message = null;
        toastTimer = 0;
        toastText = null;
        dialogText = null;
        anchorX = 0;
        spawnsLeft = 0;
        spriteFlags = null;
        itemFlags = null;
        entities = null;
        entityCount = 0;
        spawnTable = null;
        rewardTable = null;
        lootTable = null;
        lootNames = null;
        monsterData = null;
        focusEntity = null;
        skillCaster = null;
        npc = null;
        cooldowns = null;
        screenState = 0;
    }

    /**
     * Full reset for a new game: releaseGame plus everything it keeps across levels.
     */
    public final void resetGame() {
        releaseGame();

        player = null;
        shortcutPage = 0;
        iconBuffer = null;

        int i;
        for (i = 0; i < progressBits.length; i++) {
            progressBits[i] = 0;
        }

        for (i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }

        for (i = 0; i < 4; i++) {
            shortcuts[i] = null;
        }

        visitedMaps.clear();
    }

    /**
     * First moves every entity whose kind is not 5 to the front, keeping their order, and sets
     * entityCount to their number; kind 5 entities stay in the array past entityCount. Then it
     * bubble-sorts the active ones by ascending sortKey, swapping only on strictly smaller keys.
     * Example: kinds 0, 5, 3 become 0, 3, 5 with entityCount 2. Every slot below entityCount must
     * be non-null.
     */
    private static void compactEntities() {
        int write = 0;

        int i;
        int j;

        for (j = 0; j < entityCount; j++) {
            if (entities[j].kind != 5) {
                if (write != j) {
                    Entity tmp = entities[write];

                    entities[write] = entities[j];
                    entities[j] = tmp;
                }

                write++;
            }
        }

        entityCount = write;

        for (j = 0; j < entityCount; j++) {
            for (i = entityCount - 1; i > j; i--) {
                if (entities[i].sortKey() < entities[i - 1].sortKey()) {

                    Entity tmp = entities[i];

                    entities[i] = entities[i - 1];
                    entities[i - 1] = tmp;
                }
            }
        }
    }

    /**
     * slot indexes equippedRows, which holds a 1-based itemData index (0 = empty). The equipped
     * item goes back to the first identified inventory stack of the same id, or to a new stack at
     * the end. Its stat triples are then subtracted.
     */
    private void unequipSlot(int slot) {
        int id;
        if ((id = (equippedRows[slot] & 255) - 1) < 0) {
            return;
        }

        int i;
        for (i = 0; i < player.listCount; i++) {
            // equipped[slot] - 1 is the item id, while equippedRows[slot] - 1 above is its
            // itemData row.
            if (player.inventory[i * 3] == player.equipped[slot] - 1 && player.inventory[i * 3 + 2] > 0) {
                player.inventory[i * 3 + 1]++;
                break;
            }
        }

        // No identified stack of that id exists, so a new identified stack of one is appended.
        if (i == player.listCount) {
            player.listCount++;
            player.inventory[i * 3] = (byte) (player.equipped[slot] - 1);
            player.inventory[i * 3 + 1] = 1;
            player.inventory[i * 3 + 2] = 1;
        }

        player.equipped[slot] = 0;

        // Each effect triple is a stat byte and a 16-bit value, applied negated here. Example:
        // bytes 3, 0x01, 0x04 take 260 off stat 3.
        for (i = 0; i < itemData[id][0]; i++) {
            player.adjustStatRaw(itemData[id][8 + i * 3], -((itemData[id][8 + i * 3 + 1] & 255) << 8) -
                                                           (itemData[id][8 + i * 3 + 2] & 255));
        }
    }

    /**
     * Equips the stack at cursor - 5. The item type doubles as the equipment slot, so the item
     * already there is unequipped first (returned to the inventory, its effects removed) before
     * equipItem runs and the new item's effect triples are added.
     */
    private void useItem() {
        int idx = stackRows[cursor - 5] & 255;
        byte itemType = itemData[idx][4];

        unequipSlot(itemType);
        player.equipItem(cursor - 5, itemType);

        for (int i = 0; i < itemData[idx][0]; i++) {
            player.adjustStatRaw(itemData[idx][8 + i * 3], ((itemData[idx][8 + i * 3 + 1] & 255) << 8) +
                                                            (itemData[idx][8 + i * 3 + 2] & 255));
        }
    }

    /**
     * Removes count items from the selected stack and takes count times the item weight off stat
     * 14. Used both for consuming one item and for discarding a chosen amount.
     */
    private void consumeItems(int count) {
        int idx = stackRows[cursor - 5] & 255;
        int cost = itemData[idx][2] * count;

        player.takeFromStack(cursor - 5, count);
        player.adjustStat(14, -cost);
    }

    /**
     * Rebuilds the item tables after the inventory changed and clamps the cursor to the new list.
     * When the cursor falls above the visible window, the window moves up by one row of 5.
     */
    private void refreshList(int state) {
        itemData = null;
        itemNames = null;
        equippedRows = null;
        stackRows = null;
        shortcutRows = null;

        buildItemTable();
        setState(state);

        listSize = player.listCount + equippedRows.length;

        // Example: listSize dropping from 12 to 11 with cursor 11 puts cursor on 10; then cursor -
        // 5 = 5 lies below a scrollTop of 10, so scrollTop becomes 5.
        if (cursor > listSize - 1) {
            cursor = listSize - 1;
        }

        if (cursor - 5 < scrollTop) {
            scrollTop = Math.max(0, scrollTop - 5);
        }
    }

    /**
     * Opens the three-row amount menu (amount, confirm, back) for the selected stack, starting at
     * 1 and capped at the stack's count byte.
     */
    private void setupQuantityMenu() {
        subOptionCount = 3;
        subCursor = 0;
        subOptions = new String[] {"Số lượng", "Xác định", "Quay trở lại lần"};
        quantity = 1;
        maxQuantity = player.inventory[(cursor - 5) * 3 + 1];
    }

    /**
     * Type 0 shortcut: applies the stored effect triples and uses one charge from the inventory
     * stack at [1] - 1. Type 1 shortcut: casts skill [2] - 1 through skillCaster.useSkill and only pays
     * the cost when the cast succeeds. A [1] of 0 means the source stack is gone, and nothing
     * happens.
     */
    private void activateShortcut(int slot) {
        if (shortcuts[slot] != null) {
            byte type;
            int idx;
            int i;
            if ((type = shortcuts[slot][0]) == 0) {
                if ((idx = (shortcuts[slot][1] & 255) - 1) >= 0) {
                    // Effect 2 heals, effect 12 restores mana, and any other byte is a stat
                    // change, each with a 16-bit value.
                    for (i = 0; i < shortcuts[slot][6]; i++) {
                        byte effect;
                        if ((effect = shortcuts[slot][7 + i * 3]) == 2) {
                            player.heal(((shortcuts[slot][7 + i * 3 + 1] & 255) << 8) +
                                                (shortcuts[slot][7 + i * 3 + 2] & 255));
                        } else if (effect == 12) {
                            player.restoreMana(((shortcuts[slot][7 + i * 3 + 1] & 255) << 8) +
                                                 (shortcuts[slot][7 + i * 3 + 2] & 255));
                        } else {
                            player.adjustStatRaw(effect, ((shortcuts[slot][7 + i * 3 + 1] & 255) << 8) +
                                                          (shortcuts[slot][7 + i * 3 + 2] & 255));
                        }
                    }

                    // Byte [3] is the item weight, so using the item lightens the load.
                    player.adjustStat(14, -shortcuts[slot][3]);
                    player.takeFromStack(idx, 1);
                }
            } else if (type == 1 && !isPeaceful && skillCaster != null && (idx = (shortcuts[slot][1] & 255) - 1) >= 0) {
                // useSkill gets this slot's cooldown, the skill index, stat 0, the player position
                // and mana, and its result decides whether the cast and its costs happen.
                if (skillCaster.useSkill(cooldowns[slot], shortcuts[slot][2] - 1, player.statValue(0), player.posX,
                                    player.posY, player.getMana())) {
                    // Every skill shortcut bound to the same stack restarts its cooldown together
                    // with this one.
                    for (i = 0; i < 4; i++) {
                        if (shortcuts[i] != null && shortcuts[i][0] == 1 &&
                            shortcuts[i][1] == shortcuts[slot][1]) {
                            cooldowns[i] = 0;
                        }
                    }

                    player.setAction(-1);
                    // A cast takes the weight in [4] off stat 14 and uses one item of the stack.
                    player.adjustStat(14, -shortcuts[slot][4]);
                    player.takeFromStack(idx, 1);
                }
            }
        }
    }

    /**
     * Applies one key code according to screenState. Returns -1 when the key was used here and the
     * key itself otherwise; only states 1, 7 and 59 can return it, and key 7 in a peaceful level
     * returns 7 after player.talk.
     */
    public final int handleKey(int key) {
        int i;

        switch (screenState) {
            case 1: {
                // Key 4 opens the in-game menu (33) and key 5 the pause panel (13), but not while
                // the skill caster is busy; the key is used up either way.
                if (key == 4) {
                    if (skillCaster == null || !skillCaster.isBusy()) {
                        setState(33);
                        cursor = 0;
                        player.setAction(-1);
                    }

                    return -1;
                }

                if (key == 5) {
                    if (skillCaster == null || !skillCaster.isBusy()) {
                        setState(13);
                        cursor = 0;
                        player.setAction(-1);
                    }

                    return -1;
                }

                int action;

                // Keys 0 to 3 and 10 to 13 map to player actions 6, 2, 0, 4, 7, 5, 1 and 3.
                switch (key) {
                    case 0:
                        action = 6;
                        break;
                    case 1:
                        action = 2;
                        break;
                    case 2:
                        action = 0;
                        break;
                    case 3:
                        action = 4;
                        break;
                    case 6:
                        // shortcutPage picks which pair of the four shortcut slots is active: 0 →
                        // slots 0 and 1, 1 → slots 2 and 3. The switch happens only when the other
                        // pair holds something.
                        if (shortcuts[(shortcutPage ^ 1) << 1] != null ||
                            shortcuts[((shortcutPage ^ 1) << 1) + 1] != null) {
                            shortcutPage ^= 1;
                        }

                        return -1;
                    case 7:
                        if (!isPeaceful) {
                            if ((skillCaster == null || !skillCaster.isBusy()) && player.kind == 0) {
                                // Before attacking, the first entity other than the player of kind
                                // 15 or 16 that BinUtil.inRange places within 24 of the player,
                                // measured to getY() + size / 2 - 12, is collected: its
                                // pickupState is cleared and its reward row paid out. Only when
                                // none is in range does the player attack.
                                for (i = 0; i < entityCount; i++) {
                                    if (entities[i] != player && (entities[i].kind == 15 || entities[i].kind == 16) &&
                                        BinUtil.inRange(player.posX, player.posY, player.size, entities[i].getX(),
                                                        entities[i].getY() + entities[i].size / 2 - 12, 24)) {
                                        ((Npc) entities[i]).pickupState = 0;
                                        int rewardId = ((Npc) entities[i]).rewardRow;

                                        // A count byte of 0 makes the reward gold: the third byte
                                        // is the amount, multiplied by player.moneyMultiplier.
                                        // Otherwise the third byte is a lootTable row and the
                                        // count is the number of items given.
                                        if (rewardTable[rewardId * 3 + 1] == 0) {
                                            int amount = rewardTable[rewardId * 3 + 2] & 255;
                                            player.gold += amount * player.moneyMultiplier;
                                            message = new StringBuffer()
                                                    .append("Nhận").append(amount * player.moneyMultiplier)
                                                    .append("Cáp tệ").toString();
                                        } else {
                                            // Example: a count of 3 from loot row r adds 3 times
                                            // that row's weight to stat 14 before the load warning
                                            // is chosen.
                                            byte count = rewardTable[rewardId * 3 + 1];
                                            int lootIdx = rewardTable[rewardId * 3 + 2] & 255;
                                            int lootId = lootTable[lootIdx * 3] & 255;
                                            player.adjustStat(14, lootTable[lootIdx * 3 + 1] * count);

                                            // loadState 2 warns that the load is near the limit
                                            // and 0 that it is over; the items are given in both
                                            // cases.
                                            if (player.loadState == 2) {
                                                toastText = "Tải gần với giới hạn";
                                                toastTimer = 20;
                                            } else if (player.loadState == 0) {
                                                toastText = "Tải vượt quá giới hạn";
                                                toastTimer = 20;
                                            }

                                            if (lootTable[lootIdx * 3 + 2] > 0) {
                                                player.addItem(lootId, count, false);

                                                message = new StringBuffer()
                                                        .append("Nhận").append(count).append("Cái")
                                                        .append("Không xác định các mục").toString();
                                            } else {
                                                player.addItem(lootId, count, true);
                                                message = new StringBuffer()
                                                        .append("Nhận").append(count).append("Cái")
                                                        .append(lootNames[lootIdx]).toString();
                                            }
                                        }

                                        messageOffset = 20;
                                        return -1;
                                    }
                                }

                                player.attack();
                            }

                            action = -1;
                            break;
                        }

                        // In a peaceful level key 7 only talks, and the caller gets 7 back.
                        player.talk();
                        return 7;
                    case 8:
                        activateShortcut(shortcutPage << 1);
                        return -1;
                    case 9:
                        activateShortcut((shortcutPage << 1) + 1);
                        return -1;
                    case 10:
                        action = 7;
                        break;
                    case 11:
                        action = 5;
                        break;
                    case 12:
                        action = 1;
                        break;
                    case 13:
                        action = 3;
                        break;
                    default:
                        action = -1;
                        break;
                }

                // While the skill caster is busy, the player stays idle, and a movement key is forwarded
                // only when the skill caster takes command type 3.
                if (skillCaster != null && skillCaster.isBusy()) {
                    player.setAction(-1);

                    if (action != -1 && skillCaster.commandType == 3) {
                        skillCaster.steer(action);
                    }

                    break;
                }

                player.setAction(action);
                break;
            }
            case 7:
                if (key == 7) {
                    // Text pages show two lines; key 7 moves to the next pair, and after the last
                    // pair play resumes and player.kind goes back to 0. Example: with 5 lines
                    // cursor goes 0, 2, 4, then the page closes.
                    if (cursor + 2 >= listSize) {
                        setState(1);
                        textLines = null;
                        player.kind = 0;
                    } else {
                        cursor += 2;
                    }

                    return -1;
                }
                break;
            case 9:
                // Quest list: keys 0 and 1 move through the quests and re-wrap the detail of the
                // new one, with five rows visible. Key 0 on the first quest returns to the quest
                // tab; confirm opens the detail (60) at its first line.
                if (GameCanvas.isBackKey(key)) {
                    screenState = 13;
                    cursor = 3;
                    scrollTop = 0;
                    optionIndex = 0;
                    popupLines = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    optionIndex = 0;
                    screenState = 60;
                } else if (key == 1) {
                    if (listSize > 0) {
                        cursor = Math.min(cursor + 1, listSize - 1);

                        if (cursor > scrollTop + 4) {
                            scrollTop++;
                        }

                        popupLines = GameCanvas.wrapColoredText("$" + textLines[(cursor << 1) + 1], 128);
                    }
                } else if (key == 0) {
                    if (--cursor < 0) {
                        setState(13);
                        cursor = 3;
                        popupLines = null;
                    } else {
                        if (cursor < scrollTop) {
                            scrollTop--;
                        }

                        popupLines = GameCanvas.wrapColoredText("$" + textLines[(cursor << 1) + 1], 128);
                    }
                }

                return -1;
            case 11:
                if (GameCanvas.isBackKey(key)) {
                    screenState = 13;
                    cursor = 0;
                }

                return -1;
            case 13:
                // Tabs: 0 stats, 1 inventory, 2 attributes, 3 quests, as render shows them. Keys 2
                // and 3 cycle with wrap-around, and leaving the attribute tab zeroes addedPoints,
                // so points added there can no longer be taken back. Key 1 enters tab 1, 2 or 3,
                // the quest tab only when the list is not empty.
                if (key == 2) {
                    if (cursor == 2) {
                        for (i = 0; i < 5; i++) {
                            addedPoints[i] = 0;
                        }
                    }

                    // (cursor + 3) % 4 steps back with wrap-around, from 0 to 3.
                    cursor = (cursor + 4 - 1) % 4;
                } else if (key == 3) {
                    if (cursor == 2) {
                        for (i = 0; i < 5; i++) {
                            addedPoints[i] = 0;
                        }
                    }

                    cursor = (cursor + 1) % 4;
                } else if (key == 1) {
                    if (cursor != 0) {
                        if (cursor == 3 && textLines.length > 0) {
                            setState(9);
                            cursor = 0;
                            listSize = textLines.length / 2;

                            popupLines = GameCanvas.wrapColoredText("$" + textLines[(cursor << 1) + 1], 128);
                        } else if (cursor == 2) {
                            setState(15);
                            cursor = 0;
                        } else if (cursor == 1) {
                            setState(17);
                            cursor = 0;
                            scrollTop = 0;
                            listSize = player.listCount + equippedRows.length;
                        }
                    }
                } else if (GameCanvas.isBackKey(key)) {
                    // Leaving the pause panel drops the menu tables. The shortcut icons are
                    // rendered into iconBuffer before itemData and shortcutRows are cleared, because
                    // renderShortcutIcons reads both.
                    setState(1);
                    textLines = null;
                    addedPoints = null;
                    Player2.attributeTable = null;
                    popupLines = null;
                    equippedRows = null;
                    stackRows = null;
                    renderShortcutIcons();
                    itemData = null;
                    itemNames = null;
                    sheets = null;
                    shortcutRows = null;
                    scrollTop = 0;

                    if (!isPeaceful) {
                        SpriteSheet.refreshDirty();
                    }

                    // If the shown shortcut page ended up empty while the other page has a
                    // shortcut, the HUD switches to the other page.
                    if (shortcuts[shortcutPage << 1] == null &&
                        shortcuts[(shortcutPage << 1) + 1] == null) {
                        if (shortcuts[(shortcutPage ^ 1) << 1] != null ||
                            shortcuts[((shortcutPage ^ 1) << 1) + 1] != null) {
                            shortcutPage ^= 1;
                        }
                    }
                }

                return -1;
            case 15:
                // Attribute tab: cursor picks one of five attributes. Key 3 raises it when
                // player.raiseAttribute allows and counts the point; key 2 lowers it only while
                // this visit added points to it.
                if (GameCanvas.isBackKey(key)) {
                    screenState = 13;
                    cursor = 2;
                } else if (key == 1) {
                    cursor = Math.min(cursor + 1, 4);
                } else if (key == 0) {
                    if (cursor <= 0) {
                        screenState = 13;
                        cursor = 2;
                    } else {
                        cursor--;
                    }
                } else if (key == 2) {
                    // addedPoints[i] counts the points added to attribute i in this visit. Only
                    // those can be taken back.
                    if (addedPoints[cursor] > 0) {
                        player.lowerAttribute(cursor);
                        addedPoints[cursor]--;
                    }
                } else if (key == 3 && player.raiseAttribute(cursor)) {
                    addedPoints[cursor]++;
                }

                return -1;
            case 17:
                // Inventory grid. Cells 0 and 1 sit in the top row, 2 to 4 in the row below, and
                // stacks follow in rows of five, ten shown from scrollTop.
                if (GameCanvas.isBackKey(key)) {
                    screenState = 13;
                    cursor = 1;
                    scrollTop = 0;
                } else if (key == 1) {
                    // Key 1 from cells 0 and 1 goes to cells 3 and 4; from cells 2 to 4 it goes to
                    // the stack with the same number (cursor + 5), clamped to the last stack, and
                    // only when stacks exist.
                    if (cursor < 2) {
                        cursor += 3;
                    } else if (cursor < 5) {
                        if (listSize > 5) {
                            cursor = Math.min(listSize - 1, cursor + 5);
                        }
                    } else if ((cursor - 5) / 5 + 1 <
                                (listSize - 5) / 5 + ((listSize - 5) % 5 == 0 ? 0 : 1)) {
                        cursor = Math.min(cursor + 5, listSize - 1);

                        // Ten stacks are visible, so moving past the second visible row scrolls
                        // down one row.
                        if (cursor - 5 > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (key == 0) {
                    // Key 0 from the top row returns to the tab; cells 2 and 3 go up to 0 and cell
                    // 4 to 1; a stack goes five back, and from the first stack row to cell max(2,
                    // stack index).
                    if (cursor <= 1) {
                        setState(13);
                        cursor = 1;
                    } else if (cursor < 5) {
                        cursor = Math.max(0, cursor - 3);
                    } else {
                        cursor = Math.max(2, cursor - 5);

                        if (scrollTop > 0 && cursor - 5 < scrollTop) {
                            scrollTop -= 5;
                        }
                    }
                } else if (key == 2) {
                    // Key 2 steps back one index, crossing rows, except at cell 0 and the first
                    // stack; from cell 2 it reaches cell 1.
                    if (cursor != 0 && cursor != 5) {
                        cursor--;

                        if (scrollTop > 0 && cursor - 5 < scrollTop) {
                            scrollTop -= 5;
                        }
                    }
                } else if (key == 3) {
                    // Key 3 steps forward one index except at cell 4 and the last stack.
                    if (cursor != 4 && cursor != listSize - 1) {
                        cursor++;

                        if (cursor - 5 > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (GameCanvas.isConfirmKey(key)) {
                    // Confirm picks the option list: an equipment cell offers unequip and back; an
                    // identified stack depends on its item type (0 to 4 use, discard, back; 5 use,
                    // make shortcut, discard, back; 6 make shortcut, discard, back; 8 nothing); an
                    // unidentified stack offers discard and back.
                    if (cursor < 5) {
                        // An empty equipment cell (equippedRows 0) opens no menu.
                        if ((equippedRows[cursor] & 255) <= 0) {
                            return -1;
                        }

                        optionCount = 2;
                        optionIndex = 0;
                        options = new String[] {"Dưới đây bán buôn", "Quay trở lại lần"};
                    } else {
                        int idx = stackRows[cursor - 5] & 255;

                        if (isIdentified(cursor - 5)) {
                            switch (itemData[idx][4]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    optionCount = 3;
                                    optionIndex = 0;
                                    options = new String[] {"Sử dụng", "Hủy", "Quay trở lại lần"};
                                    break;
                                case 5:
                                    optionCount = 4;
                                    optionIndex = 0;
                                    options = new String[] {"Sử dụng", "Làm cho các phím tắt", "Hủy",
                                                            "Quay trở lại lần"};
                                    break;
                                case 6:
                                    optionCount = 3;
                                    optionIndex = 0;
                                    options = new String[] {"Làm cho các phím tắt", "Hủy", "Quay trở lại lần"};
                                    break;
                                case 8:
                                    return -1;
                                default:
                                    break;
                            }
                        } else {
                            optionCount = 2;
                            optionIndex = 0;
                            options = new String[] {"Hủy", "Quay trở lại lần"};
                        }
                    }

                    screenState = 19;
                }

                return -1;
            case 19:
                // The last option of each list built in state 17 is back. The handling below
                // repeats the type and identified checks that built the list, so optionIndex means
                // the same entry here.
                if (key == 0) {
                    optionIndex = (optionIndex + optionCount - 1) % optionCount;
                } else if (key == 1) {
                    optionIndex = (optionIndex + 1) % optionCount;
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 17;
                    options = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (optionIndex == optionCount - 1) {
                        screenState = 17;
                        options = null;
                    } else if (cursor < 5) {
                        unequipSlot(cursor);
                        refreshList(17);
                    } else {
                        int idx = stackRows[cursor - 5] & 255;

                        if (isIdentified(cursor - 5)) {
                            switch (itemData[idx][4]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Types 0 to 4 are equipment: option 0 equips when
                                    // checkRequirements passes and otherwise shows its text in
                                    // state 23; option 1 opens the discard amount menu.
                                    if (optionIndex == 0) {
                                        if (checkRequirements(idx)) {
                                            useItem();
                                            refreshList(17);
                                        } else {
                                            screenState = 23;
                                        }
                                    } else {
                                        setupQuantityMenu();
                                        screenState = 21;
                                    }
                                    break;
                                case 5:
                                    // Type 5 is a consumable: option 0 applies its effect triples
                                    // and uses one, option 1 binds it to a shortcut slot (25),
                                    // option 2 discards. Requirement failures show in state 23 or
                                    // 29.
                                    if (optionIndex == 0) {
                                        if (checkRequirements(idx)) {
                                            for (i = 0; i < itemData[idx][0]; i++) {
                                                byte effect;
                                                if ((effect = itemData[idx][8 + i * 3]) == 2) {
                                                    player.heal(((itemData[idx][8 + i * 3 + 1] & 255) << 8) +
                                                                        (itemData[idx][8 + i * 3 + 2] & 255));
                                                } else if (effect == 12) {
                                                    player.restoreMana(((itemData[idx][8 + i * 3 + 1] & 255) << 8) +
                                                                         (itemData[idx][8 + i * 3 + 2] & 255));
                                                } else {
                                                    player.adjustStatRaw(effect,
                                                                         ((itemData[idx][8 + i * 3 + 1] & 255) << 8) +
                                                                         (itemData[idx][8 + i * 3 + 2] & 255));
                                                }
                                            }

                                            consumeItems(1);
                                            refreshList(17);
                                        } else {
                                            screenState = 23;
                                        }
                                    } else if (optionIndex == 1) {
                                        if (checkRequirements(idx)) {
                                            subOptionCount = 4;
                                            subCursor = 0;
                                            screenState = 25;
                                        } else {
                                            screenState = 29;
                                        }
                                    } else {
                                        setupQuantityMenu();
                                        screenState = 21;
                                    }
                                    break;
                                case 6:
                                    if (optionIndex == 0) {
                                        if (checkRequirements(idx)) {
                                            subOptionCount = 4;
                                            subCursor = 0;
                                            screenState = 25;
                                        } else {
                                            screenState = 29;
                                        }
                                    } else {
                                        setupQuantityMenu();
                                        screenState = 21;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            setupQuantityMenu();
                            screenState = 21;
                        }
                    }
                }

                return -1;
            case 21:
                // Discard amount menu: row 0 changes the amount between 1 and the stack size, row
                // 1 discards that many and rebuilds the list, row 2 goes back.
                if (key == 1) {
                    subCursor = (subCursor + 1) % subOptionCount;
                } else if (key == 0) {
                    subCursor = (subCursor + subOptionCount - 1) % subOptionCount;
                } else if (key == 2) {
                    if (subCursor == 0 && quantity > 1) {
                        quantity--;
                    }
                } else if (key == 3) {
                    if (subCursor == 0 && quantity < maxQuantity) {
                        quantity++;
                    }
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 19;
                    subOptions = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (subCursor == 1) {
                        consumeItems(quantity);
                        refreshList(17);
                    } else if (subCursor == 2) {
                        screenState = 19;
                        subOptions = null;
                    }
                }

                return -1;
            case 23:
                // Any real key (not -1) closes the requirement message back to the option menu.
                if (key != -1) {
                    screenState = 19;
                    dialogText = null;
                }

                return -1;
            case 25:
                // Shortcut slot picker on a 2 by 2 grid, slot = row * 2 + column: XOR with 2 flips
                // the row and XOR with 1 the column. Example: slot 1 with key 0 goes to slot 3.
                if (GameCanvas.isBackKey(key)) {
                    screenState = 19;
                } else if (key == 0 || key == 1) {
                    subCursor ^= 2;
                } else if (key == 2 || key == 3) {
                    subCursor ^= 1;
                } else if (GameCanvas.isConfirmKey(key)) {
                    // While the pause panel is open both flag sets start empty, since update
                    // cleared them. Replacing a skill shortcut records its effect byte in
                    // spriteFlags unless another skill shortcut still uses it; binding a skill
                    // records its byte in itemFlags, or takes it out of spriteFlags when it was
                    // recorded there during this visit.
                    if (shortcuts[subCursor] != null && shortcuts[subCursor][0] != 0) {
                        byte oldEffectSprite = SkillCaster.table[(shortcuts[subCursor][2] - 1) * 13 + 10];

                        int dup = 0;

                        for (i = 0; i < 4; i++) {
                            if (i != subCursor && shortcuts[i] != null && shortcuts[i][0] == 1 &&
                                oldEffectSprite == SkillCaster.table[(shortcuts[i][2] - 1) * 13 + 10]) {
                                dup = 1;
                                break;
                            }
                        }

                        if (dup == 0) {
                            spriteFlags.set(oldEffectSprite);
                        }
                    }

                    int idx = stackRows[cursor - 5] & 255;
                    switch (itemData[idx][4]) {
                        // Item shortcut: the item's id, weight, icon and effect triples are copied
                        // in, so it can be used and drawn from the HUD without itemData.
                        case 5: {
                            shortcutRows[subCursor] = stackRows[cursor - 5];
                            byte effectCount = itemData[idx][0];
                            shortcuts[subCursor] = new byte[7 + effectCount * 3];
                            shortcuts[subCursor][0] = 0;
                            shortcuts[subCursor][1] = (byte) (cursor - 5 + 1);
                            shortcuts[subCursor][2] = player.inventory[(cursor - 5) * 3];
                            shortcuts[subCursor][3] = itemData[idx][2];
                            shortcuts[subCursor][4] = 0;
                            shortcuts[subCursor][5] = itemData[idx][7];
                            shortcuts[subCursor][6] = effectCount;

                            for (int j = 0; j < effectCount * 3; j++) {
                                shortcuts[subCursor][j + 7] = itemData[idx][j + 8];
                            }
                            break;
                        }
                        case 6: {
                            shortcutRows[subCursor] = stackRows[cursor - 5];

                            // A new skill shortcut takes the cooldown of the first skill shortcut
                            // bound to the same stack, so shortcuts on one stack stay in step;
                            // with none it starts at 0.
                            for (i = 0; i < 4; i++) {
                                if (shortcuts[i] != null && shortcuts[i][0] == 1 &&
                                    shortcuts[i][1] == (byte) (cursor - 5 + 1)) {

                                    cooldowns[subCursor] = cooldowns[i];
                                    break;
                                }

                                cooldowns[subCursor] = 0;
                            }

                            shortcuts[subCursor] = new byte[7];
                            shortcuts[subCursor][0] = 1;
                            shortcuts[subCursor][1] = (byte) (cursor - 5 + 1);
                            // The skill index is the 16-bit value of the item's first effect
                            // triple (bytes 9 and 10), stored plus 1, as activateShortcut and
                            // drawHud subtract 1.
                            shortcuts[subCursor][2] = (byte) (((itemData[idx][9] & 255) << 8) +
                                                               (itemData[idx][10] & 255) + 1);
                            shortcuts[subCursor][3] = player.inventory[(cursor - 5) * 3];
                            shortcuts[subCursor][4] = itemData[idx][2];
                            shortcuts[subCursor][5] = 0;
                            shortcuts[subCursor][6] = itemData[idx][7];
                            byte effectSprite = SkillCaster.table[(shortcuts[subCursor][2] - 1) * 13 + 10];

                            // When the skill's flag is already set in spriteFlags, that bit
                            // is cleared directly in the backing words. Otherwise the flag goes
                            // into itemFlags.
                            if (spriteFlags.get(effectSprite)) {
                                int word = effectSprite / 32;
                                int bit = effectSprite % 32;
                                spriteFlags.words[word] = spriteFlags.words[word] & ~(1 << bit);
                                break;
                            }

                            itemFlags.set(effectSprite);
                            break;
                        }
                        default:
                            break;
                    }
                }

                return -1;
            case 29:
                if (key != -1) {
                    screenState = 19;
                    dialogText = null;
                }

                return -1;
            case 33:
                // In-game menu over the HUD: six rows with wrap-around. Row 0 opens the save
                // slots, 1 state 56, 2 the map after loading its level info, 3 toggles music in
                // place, 4 state 34, and 5 the quit question with No preselected.
                if (key == 0) {
                    cursor = (cursor + 6 - 1) % 6;
                } else if (key == 1) {
                    cursor = (cursor + 1) % 6;
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 1;
                } else if (GameCanvas.isConfirmKey(key)) {
                    switch (cursor) {
                        case 0:
                            subCursor = 0;
                            screenState = 39;
                            break;
                        case 1:
                            screenState = 56;
                            break;
                        case 2:
                            screenState = 59;
                            camera.loadLevelInfo(worldMapId);
                            break;
                        case 3:
                            GameCanvas.toggleMusic();
                            break;
                        case 4:
                            screenState = 34;
                            break;
                        case 5:
                            // options[optionCount] is the question, which drawDialogBox shows as a
                            // title row.
                            options = new String[] {"Có", "Không", "Trong số các trò chơi?"};
                            optionCount = 2;
                            optionIndex = 1;
                            screenState = 35;
                            break;
                        default:
                            break;
                    }
                }

                return -1;
            case 35:
                if (key == 0) {
                    optionIndex = (optionIndex + optionCount - 1) % optionCount;
                } else if (key == 1) {
                    optionIndex = (optionIndex + 1) % optionCount;
                } else if (GameCanvas.isConfirmKey(key)) {
                    options = null;

                    // Option 1 (No) returns to the menu; option 0 goes to state 36.
                    if (optionIndex == 1) {
                        screenState = 33;
                    } else {
                        screenState = 36;
                    }
                }

                return -1;
            case 38:
                if (key != -1) {
                    screenState = 33;
                    dialogText = null;
                }

                return -1;
            case 39:
                // Two save slots; the cursor moves only when at least one save exists, so with no
                // saves it stays on slot 0. A slot below saveCount already holds a save and asks
                // before overwriting; a higher one is saved at once, which appends its four
                // records after the existing ones.
                if (key == 0 && GameCanvas.saveCount > 0) {
                    subCursor = (subCursor + 2 - 1) % 2;
                } else if (key == 1 && GameCanvas.saveCount > 0) {
                    subCursor = (subCursor + 1) % 2;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (subCursor < GameCanvas.saveCount) {
                        options = new String[] {"Có", "Không", "Bao gồm các tiến bộ?"};
                        optionCount = 2;
                        optionIndex = 1;
                        screenState = 40;
                    } else {
                        saveGame(subCursor);
                        screenState = 38;
                    }
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 33;
                }

                return -1;
            case 40:
                if (key == 0) {
                    optionIndex = (optionIndex + optionCount - 1) % optionCount;
                } else if (key == 1) {
                    optionIndex = (optionIndex + 1) % optionCount;
                } else if (GameCanvas.isConfirmKey(key)) {
                    options = null;

                    if (optionIndex == 1) {
                        screenState = 39;
                    } else {
                        saveGame(subCursor);
                        screenState = 38;
                    }
                }

                return -1;
            case 41:
                // Same paging as state 7, but the end returns to state 0, so the script resumes
                // after the opcode that opened the page.
                if (key == 7) {
                    if (cursor + 2 >= listSize) {
                        setState(0);
                        textLines = null;
                    } else {
                        cursor += 2;
                    }
                }

                return -1;
            case 42:
                // Shop menu: buy (43), sell and identify (both open the same sell grid, 47), and
                // leave. Back and leave put the level's 3-byte loot rows and names back in place
                // of the shop's 5-byte rows.
                if (key == 0) {
                    optionIndex = (optionIndex + optionCount - 1) % optionCount;
                } else if (key == 1) {
                    optionIndex = (optionIndex + 1) % optionCount;
                } else if (GameCanvas.isBackKey(key)) {
                    options = null;
                    lootTable = levelLootTable;
                    lootNames = levelLootNames;
                    sheets = null;
                    screenState = 1;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (optionIndex == 0) {
                        screenState = 43;
                        scrollTop = 0;
                        subCursor = 0;
                    } else if (optionIndex == 1) {
                        buildItemTable();
                        cursor = 0;
                        scrollTop = 0;
                        listSize = player.listCount + equippedRows.length;
                        screenState = 47;
                    } else if (optionIndex == 2) {
                        buildItemTable();
                        cursor = 0;
                        scrollTop = 0;
                        listSize = player.listCount + equippedRows.length;
                        screenState = 47;
                    } else if (optionIndex == 3) {
                        options = null;
                        lootTable = levelLootTable;
                        lootNames = levelLootNames;
                        sheets = null;
                        screenState = 1;
                    }
                }

                return -1;
            case 43:
                // Shop grid: subCursor is the item index, two rows of five shown from scrollTop,
                // lootNames.length / 2 items in all.
                if (key == 0) {
                    if (subCursor >= 5) {
                        subCursor -= 5;

                        if (subCursor < scrollTop) {
                            scrollTop -= 5;
                        }
                    }
                } else if (key == 1) {
                    // lootNames.length / 10 is the number of full rows of five items, plus one for
                    // a partial row. Example: 7 items give 2 rows, so moving down works only from
                    // the first.
                    if (subCursor / 5 + 1 <
                        lootNames.length / 10 + (lootNames.length / 2 % 5 == 0 ? 0 : 1)) {
                        subCursor = Math.min(subCursor + 5, lootNames.length / 2 - 1);

                        if (subCursor > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (key == 2) {
                    if (subCursor >= 1) {
                        subCursor--;

                        if (subCursor < scrollTop) {
                            scrollTop -= 5;
                        }
                    }
                } else if (key == 3) {
                    if (subCursor < lootNames.length / 2 - 1) {
                        subCursor++;

                        if (subCursor > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (GameCanvas.isConfirmKey(key)) {
                    // Confirm opens the buy amount menu with quantity 0 and a cost of 0
                    // (maxQuantity 1).
                    quantity = 0;
                    maxQuantity = 1;
                    cursor = 0;
                    listSize = 3;
                    subOptions = new String[] {"Số lượng", "Xác định", "Quay trở lại lần"};
                    screenState = 44;
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 42;
                }

                return -1;
            case 44:
                // Row 0 changes the amount with keys 2 and 3, each step adding or removing the
                // 16-bit unit price from the running total. Example: a unit price of 120 and 3
                // items make maxQuantity 361, a cost of 360.
                if (key == 2) {
                    if (cursor == 0 && quantity > 0) {
                        quantity--;
                        maxQuantity -= BinUtil.readShort(lootTable, subCursor * 5 + 2);
                    }
                } else if (cursor == 0 && key == 3) {
                    quantity++;
                    maxQuantity += BinUtil.readShort(lootTable, subCursor * 5 + 2);
                } else if (key == 0) {
                    cursor = (cursor + listSize - 1) % listSize;
                } else if (key == 1) {
                    cursor = (cursor + 1) % listSize;
                } else if (GameCanvas.isBackKey(key)) {
                    subOptions = null;
                    screenState = 43;
                } else if (GameCanvas.isConfirmKey(key)) {
                    // Buying needs an amount above 0 and gold of at least the cost. The weight is
                    // added first; if the load is then near or over the limit the purchase waits
                    // for confirmation in state 45, otherwise the items are added identified and
                    // the gold paid.
                    if (cursor == 1 && quantity > 0) {
                        if (maxQuantity - 1 > player.gold) {
                            dialogText = "Thiếu tiền！";
                            screenState = 46;
                        } else {
                            player.adjustStat(14, quantity * lootTable[subCursor * 5 + 1]);

                            if (player.loadState == 2) {
                                dialogText = "Tải gần với giới hạn";
                                cursor = 0;
                                listSize = 2;
                                screenState = 45;
                            } else if (player.loadState == 0) {
                                dialogText = "Tải vượt quá giới hạn";
                                cursor = 0;
                                listSize = 2;
                                screenState = 45;
                            } else {
                                player.addItem(lootTable[subCursor * 5], quantity, true);
                                player.gold -= maxQuantity - 1;
                                subOptions = null;
                                screenState = 43;
                            }
                        }
                    } else if (cursor == 2) {
                        subOptions = null;
                        screenState = 43;
                    }
                }

                return -1;
            case 45:
                // Row 0 buys despite the load warning; row 1 cancels and takes the added weight
                // back off. Both return to the three-row amount menu.
                if (key == 0 || key == 1) {
                    cursor = (cursor + 1) % 2;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (cursor == 0) {
                        player.addItem(lootTable[subCursor * 5], quantity, true);
                        player.gold -= maxQuantity - 1;
                        subOptions = null;
                        screenState = 43;
                    } else {
                        player.adjustStat(14, -quantity * lootTable[subCursor * 5 + 1]);
                        screenState = 44;
                    }

                    cursor = 0;
                    listSize = 3;
                    dialogText = null;
                }

                return -1;
            case 46:
                // Any real key closes the lack-of-gold message back to the amount menu.
                if (key != -1) {
                    screenState = 44;
                    dialogText = null;
                }

                return -1;
            case 47:
                // Sell grid: the same cells and moves as state 17, except that key 0 on the top
                // row does nothing.
                if (GameCanvas.isBackKey(key)) {
                    itemData = null;
                    itemNames = null;
                    equippedRows = null;
                    stackRows = null;
                    shortcutRows = null;
                    screenState = 42;
                } else if (key == 1) {
                    if (cursor < 2) {
                        cursor += 3;
                    } else if (cursor < 5) {
                        if (listSize > 5) {
                            cursor = Math.min(listSize - 1, cursor + 5);
                        }
                    } else if ((cursor - 5) / 5 + 1 <
                                (listSize - 5) / 5 + ((listSize - 5) % 5 == 0 ? 0 : 1)) {
                        cursor = Math.min(cursor + 5, listSize - 1);

                        if (cursor - 5 > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (key == 0) {
                    if (cursor > 1) {
                        if (cursor < 5) {
                            cursor = Math.max(0, cursor - 3);
                        } else {
                            cursor = Math.max(2, cursor - 5);

                            if (scrollTop > 0 && cursor - 5 < scrollTop) {
                                scrollTop -= 5;
                            }
                        }
                    }
                } else if (key == 2) {
                    if (cursor != 0 && cursor != 5) {
                        cursor--;

                        if (scrollTop > 0 && cursor - 5 < scrollTop) {
                            scrollTop -= 5;
                        }
                    }
                } else if (key == 3) {
                    if (cursor != 4 && cursor != listSize - 1) {
                        cursor++;

                        if (cursor - 5 > scrollTop + 9) {
                            scrollTop += 5;
                        }
                    }
                } else if (GameCanvas.isConfirmKey(key)) {
                    // Equipment cells offer unequip; identified stacks of types 0 to 6 offer sell;
                    // unidentified stacks also offer identification for 100 gold.
                    if (cursor < 5) {
                        if ((equippedRows[cursor] & 255) <= 0) {
                            return -1;
                        }

                        subOptionCount = 2;
                        subCursor = 0;
                        subOptions = new String[] {"Dưới đây bán buôn", "Quay trở lại lần"};
                    } else {
                        int idx = stackRows[cursor - 5] & 255;

                        if (isIdentified(cursor - 5)) {
                            switch (itemData[idx][4]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    subOptionCount = 2;
                                    subCursor = 0;
                                    subOptions = new String[] {"Bán", "Quay trở lại lần"};
                                    break;
                                case 8:
                                    return -1;
                                default:
                                    break;
                            }
                        } else {
                            subOptionCount = 3;
                            subCursor = 0;
                            subOptions = new String[] {"Xác định (100 cáp tiền tệ)", "Bán",
                                                       "Quay trở lại lần"};
                        }
                    }

                    screenState = 48;
                }

                return -1;
            case 48:
                if (key == 0) {
                    subCursor = (subCursor + subOptionCount - 1) % subOptionCount;
                } else if (key == 1) {
                    subCursor = (subCursor + 1) % subOptionCount;
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 47;
                    subOptions = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (subCursor == subOptionCount - 1) {
                        screenState = 47;
                        subOptions = null;
                    } else if (cursor < 5) {
                        unequipSlot(cursor);
                        refreshList(47);
                    } else {
                        int idx = stackRows[cursor - 5] & 255;

                        // Identified stacks: option 0 opens the sell amount menu. Unidentified
                        // stacks: option 0 identifies for 100 gold or shows the shortfall in state
                        // 50, option 1 opens the sell amount menu.
                        if (isIdentified(cursor - 5)) {
                            switch (itemData[idx][4]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    if (subCursor == 0) {
                                        setupQuantityMenu();
                                        screenState = 49;
                                    }
                                    break;
                                case 8:
                                    return -1;
                                default:
                                    break;
                            }
                        } else if (subCursor == 0) {
                            if (player.gold >= 100) {
                                player.gold -= 100;
                                player.identifyStack(cursor - 5);
                                refreshList(47);
                            } else {
                                dialogText = "Xác định ngày ít hơn";
                                screenState = 50;
                            }
                        } else {
                            setupQuantityMenu();
                            screenState = 49;
                        }
                    }
                }

                return -1;
            case 49:
                // Sell amount menu: rows and limits as in state 21, but row 1 sells instead of
                // discarding.
                if (key == 1) {
                    subCursor = (subCursor + 1) % subOptionCount;
                } else if (key == 0) {
                    subCursor = (subCursor + subOptionCount - 1) % subOptionCount;
                } else if (key == 2) {
                    if (subCursor == 0 && quantity > 1) {
                        quantity--;
                    }
                } else if (key == 3) {
                    if (subCursor == 0 && quantity < maxQuantity) {
                        quantity++;
                    }
                } else if (GameCanvas.isBackKey(key)) {
                    screenState = 47;
                    subOptions = null;
                } else if (GameCanvas.isConfirmKey(key)) {
                    if (subCursor == 1) {
                        // Example: 3 items priced 25 sell for 3 * 25 / 2 = 37, since the division
                        // comes after the multiplication; 3 unidentified items sell for 150.
                        int idx = stackRows[cursor - 5] & 255;
                        int weight = itemData[idx][2] * quantity;

                        // identified items sell for half their price, unidentified ones for 50 each
                        if (player.inventory[(cursor - 5) * 3 + 2] > 0) {
                            player.gold += quantity * BinUtil.readShort(itemData[idx], 5) / 2;
                        } else {
                            player.gold += quantity * 50;
                        }

                        player.takeFromStack(cursor - 5, quantity);
                        player.adjustStat(14, -weight);
                        refreshList(47);
                    } else if (subCursor == 2) {
                        screenState = 47;
                        subOptions = null;
                    }
                }

                return -1;
            case 50:
                if (key != -1) {
                    screenState = 48;
                    dialogText = null;
                }

                return -1;
            case 59:
                if (GameCanvas.isBackKey(key)) {
                    camera.releaseLabels();
                    screenState = 33;
                    return -1;
                }

                // The map overview can scroll only when the map is larger than the screen minus a
                // 50-pixel margin. The offset stays within -25 and size - (screen - 25): levelHeight
                // - 295 vertically and levelWidth - 215 horizontally.
                if (camera.levelHeight + 50 > 320) {
                    if (key == 0) {
                        camera.offsetY = Math.max(-25, camera.offsetY - 4);
                        break;
                    }

                    if (key == 1) {
                        camera.offsetY = Math.min(camera.levelHeight - 295, camera.offsetY + 4);
                        break;
                    }
                }

                if (camera.levelWidth + 50 > 240) {
                    if (key == 2) {
                        camera.offsetX = Math.max(-25, camera.offsetX - 6);
                        break;
                    }

                    if (key == 3) {
                        camera.offsetX = Math.min(camera.levelWidth - 215, camera.offsetX + 6);
                        break;
                    }
                }

                // Key 7 centres the view on camera.cursorX and cursorY within the same limits, or
                // centres a map that fits. Example: a 180-pixel-wide map gets offsetX (180 - 240)
                // / 2 = -30.
                if (key == 7) {
                    if (camera.levelWidth + 50 > 240) {
                        camera.offsetX = Math.min(camera.levelWidth - 215,
                                                  Math.max(-25, camera.cursorX - 120));
                    } else {
                        camera.offsetX = (camera.levelWidth - 240) / 2;
                    }

                    if (camera.levelHeight + 50 > 320) {
                        camera.offsetY = Math.min(camera.levelHeight - 295,
                                                  Math.max(-25, camera.cursorY - 160));
                    } else {
                        camera.offsetY = (camera.levelHeight - 320) / 2;
                    }

                    return -1;
                }
                break;
            case 60:
                // Detail popup: keys 0 and 1 scroll by six lines, the page size render shows; back
                // returns to the quest list.
                if (GameCanvas.isBackKey(key)) {
                    screenState = 9;
                }

                if (key == 0) {
                    if (optionIndex > 0) {
                        optionIndex -= 6;
                    }
                } else if (key == 1 && optionIndex + 6 < popupLines.length) {
                    optionIndex += 6;
                }

                return -1;
            default:
                return -1;
        }

        return key;
    }

    /**
     * Executes script opcodes from scriptPos until one of them moves screenState off 0; ops 8, 18,
     * 19 and 30 do that. Operands follow inline and are read with scriptPos++ or readShort, and
     * entity slot operands are signed bytes. Unknown opcodes take no operands and are passed over.
     */
    private void runScript() {
        int op;

        while (screenState == 0) {
            switch (op = script[scriptPos++] & 255) {
                case 1:
                    // Op 1 keeps an existing player, so one carried over from the previous level
                    // is reused.
                    if (player == null) {
                        player = new Player2(true);
                    }

                    entities[script[scriptPos++]] = player;
                    break;
                case 2:
                    entities[script[scriptPos++]] = new Npc(true);
                    break;
                case 3:
                    // Op 3 sets both the remaining and the default spawn count.
                    spawnsLeft = spawnsPerArea = script[scriptPos++];
                    break;
                case 7:
                    focusEntity = entities[script[scriptPos++]];
                    camera.setViewCenter(focusEntity.getX(),
                                         focusEntity.getY() + focusEntity.getHeight() / 2);
                    break;
                case 8:
                    // Op 8 sets screenState directly, so the loop ends unless the operand is 0.
                    screenState = script[scriptPos++];
                    break;
                case 9: {
                    // Op 9 positions and sets the sprite of entities[entityCount] and makes it
                    // active; once every slot is active the operands are still read and dropped.
                    int x = readShort();
                    int y = readShort();
                    byte sprite = script[scriptPos++];
                    byte anim = script[scriptPos++];

                    if (entityCount != entities.length) {
                        entities[entityCount].setPosition(x, y);
                        entities[entityCount++].setSprite(sprite, anim);
                    }
                    break;
                }
                case 12:
                    entities[script[scriptPos++]].value = readShort();
                    break;
                case 14:
                    entities[script[scriptPos++]] = new Trigger(true);
                    break;
                case 16:
                    // Op 16 replaces the entity array; slots stay null until other ops fill them.
                    entities = new Entity[script[scriptPos++]];
                    break;
                case 18:
                    // Op 18 switches level: levelIndex picks the s.dat section to load next,
                    // GameCanvas.state becomes 3 and the loop ends in state 1.
                    levelIndex = script[scriptPos++] & 255;
                    GameCanvas.state = 3;
                    setState(1);
                    isPeaceful = true;
                    break;
                case 19:
                    // Op 19 shows a string as a text page wrapped to 216 pixels with an icon
                    // (negative for none) and opens state 7, which closes into play rather than
                    // back into the script.
                    textLines = GameCanvas.wrapColoredText("$" + strings[script[scriptPos++] & 255], 216);
                    iconIndex = script[scriptPos++];
                    cursor = 0;
                    listSize = textLines.length;
                    setState(7);
                    break;
                case 20: {
                    Trigger trigger = new Trigger(true);
                    entities[script[scriptPos++]] = trigger;
                    trigger.posX = readShort();
                    trigger.posY = readShort();
                    // Op 20 places an area trigger of kind 10 at a 16-bit position; the size byte
                    // is multiplied by 16, so 3 gives 48.
                    trigger.size = script[scriptPos++] << 4;
                    trigger.kind = 10;
                    break;
                }
                case 21: {
                    // Op 21 example: quest 5 with progress 2 works on byte 1 at shift 2 with mask
                    // 12; OR-ing in the mask and subtracting it clears the old two bits, then 8 is
                    // added. progress must be 0 to 3 or it spills into the next entry.
                    byte quest = script[scriptPos++];

                    byte progress = script[scriptPos++];

                    // replace the 2-bit progress value at index quest with progress
                    progressBits[quest / 4] = (byte) ((progressBits[quest / 4] | 3 << (quest % 4 << 1)) -
                                                   (3 << (quest % 4 << 1)) + (progress << (quest % 4 << 1)));
                    break;
                }
                case 22: {
                    byte sprite = script[scriptPos++];

                    byte anim = script[scriptPos++];

                    // Op 22 sets only the sprite of the next inactive entity, rounding anim down
                    // to a multiple of 8 (13 becomes 8); a negative anim just activates it.
                    if (entityCount != entities.length) {
                        if (anim >= 0) {
                            entities[entityCount++].setSprite(sprite, anim / 8 << 3);
                        } else {
                            entityCount++;
                        }
                    }
                    break;
                }
                case 23:
                    player.posX = readShort();
                    player.posY = readShort();
                    break;
                case 24:
                    entities[script[scriptPos++]] = player;
                    break;
                case 25:
                    // Op 25: a negative messageOffset holds the message still near the top for 20
                    // rendered frames.
                    messageOffset = -20;
                    message = strings[script[scriptPos++]];
                    break;
                case 26: {
                    // Op 26: a value of 1 sets the flag, anything else clears it.
                    int flag = script[scriptPos++] & 255;
                    byte val = script[scriptPos++];

                    if (val == 1) {
                        flagBits[flag / 8] |= 1 << flag % 8;
                    } else {
                        flagBits[flag / 8] &= ~(1 << flag % 8);
                    }
                    break;
                }
                case 27: {
                    // Op 27: a count of 0 adds the 16-bit operand as gold; otherwise the operand
                    // is a loot row given count times, with the same load warnings and identified
                    // rule as a reward pickup.
                    byte count = script[scriptPos++];
                    int operand = readShort();

                    if (count == 0) {
                        player.gold += operand;
                    } else {
                        player.adjustStat(14, lootTable[operand * 3 + 1] * count);

                        int itemId = lootTable[operand * 3] & 255;

                        if (player.loadState == 2) {
                            toastText = "Tải gần với giới hạn";
                            toastTimer = 20;
                        } else if (player.loadState == 0) {
                            toastText = "Tải vượt quá giới hạn";
                            toastTimer = 20;
                        }

                        if (lootTable[operand * 3 + 2] > 0) {
                            player.addItem(itemId, count, false);
                        } else {
                            player.addItem(itemId, count, true);
                        }
                    }
                    break;
                }
                case 28: {
                    // Op 28 takes count items of the loot row's id from the player.
                    byte count = script[scriptPos++];
                    int lootRow = script[scriptPos++] & 255;

                    // Weight is removed only when takeItem reports that the items were taken.
                    if (player.takeItem(lootTable[lootRow * 3] & 255, count)) {
                        player.adjustStat(14, -lootTable[lootRow * 3 + 1] * count);
                    }
                    break;
                }
                case 29:
                    // Op 29 creates the shared skillCaster, stores it in the given slot and raises
                    // entityCount by one.
                    skillCaster = new SkillCaster(true);
                    entities[script[scriptPos++]] = skillCaster;
                    entityCount++;
                    break;
                case 30:
                    // Op 30 works like op 19 but stops the player first and opens state 41, which
                    // returns to state 0 so the script goes on.
                    textLines = GameCanvas.wrapColoredText("$" + strings[script[scriptPos++] & 255], 216);
                    iconIndex = script[scriptPos++];
                    cursor = 0;
                    listSize = textLines.length;

                    if (player != null) {
                        player.reset();
                        player.setAction(-1);
                    }

                    setState(41);
                    break;
                case 31: {
                    byte count;

                    // The shop uses a 5-byte lootTable row: [0] id, [1] weight, [2] and [3] the
                    // 16-bit price, [4] icon. lootNames holds two strings per item. These stand in
                    // for the 3-byte rows read by loadItemNames until the shop closes.
                    levelLootTable = lootTable;
                    levelLootNames = lootNames;
                    lootTable = new byte[(count = script[scriptPos++]) * 5];
                    lootNames = new String[count << 1];

                    // The shop's item ids come inline from the script; they must be ascending for
                    // the gs.dat walk below to fill every row.
                    for (int i = 0; i < count; i++) {
                        lootTable[i * 5] = script[scriptPos++];
                    }

                    player.kind = 0;

                    try {
                        DataInputStream stream;
                        int total = (stream = new DataInputStream(getClass().getResourceAsStream("/gs.dat")))
                                .readByte() & 255;

                        int j = 0;

                        for (int k = 0; k < total; k++) {
                            if (k == (lootTable[j * 5] & 255)) {
                                // Shop rows take the first gs.dat byte as weight, skip the second,
                                // and keep the price bytes, the icon and both strings.
                                lootTable[j * 5 + 1] = stream.readByte();
                                stream.skip(1L);
                                lootTable[j * 5 + 2] = stream.readByte();
                                lootTable[j * 5 + 3] = stream.readByte();
                                lootTable[j * 5 + 4] = stream.readByte();
                                lootNames[j << 1] = stream.readUTF();
                                lootNames[(j << 1) + 1] = stream.readUTF();

                                if (++j == lootNames.length / 2) {
                                    break;
                                }
                            } else {
                                stream.skip(5L);
                                stream.skip(stream.readShort());
                                stream.skip(stream.readShort());
                            }
                        }

                        stream.close();
                        System.gc();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Only sheets [0] and [5] are loaded; the shop screens draw no other sheet.
                    sheets = new Image[6];
                    sheets[0] = SpriteSheet.loadImage(77);
                    sheets[5] = SpriteSheet.loadImage(82);
                    options = new String[] {"Mua", "Bán", "Xác định", "Để lại"};
                    optionCount = 4;
                    optionIndex = 0;
                    break;
                }
                case 33:
                    // Op 33 creates the npc: slot, reward row, stat 0 as a 16-bit value, then a
                    // 16-bit position; kind 20 is set last.
                    npc = new Npc(false);
                    entities[script[scriptPos++]] = npc;
                    npc.rewardRow = script[scriptPos++];
                    npc.setStat(0, readShort());
                    npc.setPosition(readShort(), readShort());
                    npc.kind = 20;
                    break;
                case 34:
                    entities[script[scriptPos++]] = new SkillCaster(false);
                    entityCount++;
                    break;
                case 35:
                    worldMapId = script[scriptPos++];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the big-endian unsigned 16-bit value at scriptPos and moves past it. Example: bytes
     * 0x01 0x2C give 300.
     */
    private int readShort() {
        return ((script[scriptPos++] & 255) << 8) + (script[scriptPos++] & 255);
    }

    /**
     * Same reading from opcodes at a given index, without moving any position.
     */
    public static int readWord(int index) {
        return ((opcodes[index++] & 255) << 8) + (opcodes[index] & 255);
    }

    /**
     * Loads the six panel images 77 to 82 into sheets 0 to 5 for the pause panel.
     */
    private void loadSpriteSheets() {
        int i;

        sheets = new Image[6];

        for (i = 0; i < 6; i++) {
            sheets[i] = SpriteSheet.loadImage(i + 77);
        }
    }

    /**
     * Reads the 36-byte head of p.dat into Player2.attributeTable for the attribute tab; leaving
     * the pause panel drops it again.
     */
    private void loadAttributeTable() {
        try {
            DataInputStream stream =
                    new DataInputStream(getClass().getResourceAsStream("/p.dat"));

            Player2.attributeTable = new byte[36];

            for (int i = 0; i < 36; i++) {
                Player2.attributeTable[i] = stream.readByte();
            }

            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects every item id referenced by the inventory, the equipped slots and the shortcuts.
     * Only those items are loaded from g.dat and gs.dat. itemData row j belongs to the j-th
     * smallest id, and equippedRows, stackRows and shortcutRows map back into those rows.
     */
    private void buildItemTable() {
        byte[] invIds = player.inventory;
        int invCount = player.listCount;
        byte[] slotRefs = player.equipped;

        BitSet seen = new BitSet(8);
        int total = 0;

        int i;
        int id;
        int j;
        // Gathers the ids used by stacks, equipment (stored plus 1, 0 for empty) and shortcuts;
        // seen removes duplicates and total counts the distinct ids.
        for (j = 0; j < invCount; j++) {
            id = invIds[j * 3] & 255;
            if (!seen.get(id)) {
                seen.set(id);
                total++;
            }
        }

        for (i = 0; i < slotRefs.length; i++) {
            if ((id = (slotRefs[i] & 255) - 1) >= 0 && !seen.get(id)) {
                seen.set(id);
                total++;
            }
        }

        for (i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] != null) {
                if (shortcuts[i][0] == 0) {
                    id = shortcuts[i][2] & 255;
                    if (!seen.get(id)) {
                        seen.set(id);
                        total++;
                    }
                } else if (shortcuts[i][0] == 1) {
                    id = shortcuts[i][3] & 255;
                    if (!seen.get(id)) {
                        seen.set(id);
                        total++;
                    }
                }
            }
        }

        itemData = new byte[total][];
        itemNames = new String[total << 1];

        byte[] ids = new byte[total];
        int itemTotal;
        int slot;

        try {
            DataInputStream stream;
            // g.dat: a count byte, then per item two count bytes, a type byte and (first count +
            // second count) * 3 triple bytes. Rows fill in id order, so row j holds the j-th
            // smallest id.
            itemTotal = (stream = new DataInputStream(getClass().getResourceAsStream("/g.dat")))
                        .readByte() & 255;
            slot = 0;

            int nameLen;
            byte cnt;
            for (i = 0; i < itemTotal; i++) {
                nameLen = stream.readByte();
                cnt = stream.readByte();

                if (seen.get(i)) {
                    ids[slot] = (byte) i;
                    itemData[slot] = new byte[(nameLen + cnt) * 3 + 8];
                    itemData[slot][0] = (byte) nameLen;
                    itemData[slot][1] = cnt;
                    itemData[slot][4] = stream.readByte();

                    for (j = 0; j < (nameLen + cnt) * 3; j++) {
                        itemData[slot][j + 8] = stream.readByte();
                    }

                    if (++slot == itemData.length) {
                        break;
                    }
                } else {
                    // A skipped entry is its type byte plus its triples; the two count bytes were
                    // already read.
                    stream.skip((nameLen + cnt) * 3 + 1);
                }
            }

            stream.close();
            System.gc();

            DataInputStream stream1;
            (stream1 = new DataInputStream(getClass().getResourceAsStream("/gs.dat"))).skip(1L);
            int nameIdx = 0;

            for (i = 0; i < itemTotal; i++) {
                if (seen.get(i)) {
                    // The five gs.dat bytes go to [2] weight, [3], [5] and [6] the price, and [7]
                    // the icon.
                    itemData[nameIdx][2] = stream1.readByte();
                    itemData[nameIdx][3] = stream1.readByte();
                    itemData[nameIdx][5] = stream1.readByte();
                    itemData[nameIdx][6] = stream1.readByte();
                    itemData[nameIdx][7] = stream1.readByte();
                    itemNames[nameIdx << 1] = stream1.readUTF();
                    itemNames[(nameIdx << 1) + 1] = stream1.readUTF();

                    if (++nameIdx == itemData.length) {
                        break;
                    }
                } else {
                    stream1.skip(5L);
                    stream1.skip(stream1.readShort());
                    stream1.skip(stream1.readShort());
                }
            }

            stream1.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Back-references: each equipment slot, stack and shortcut gets the row of its id.
        // stackRows and shortcutRows are 0-based, unlike equippedRows.
        equippedRows = new byte[slotRefs.length];

        for (i = 0; i < slotRefs.length; i++) {
            if ((id = (slotRefs[i] & 255) - 1) >= 0) {
                for (j = 0; j < ids.length; j++) {
                    if ((ids[j] & 255) == id) {
                        // equippedRows is 1-based so that 0 can mean an empty equipment cell.
                        equippedRows[i] = (byte) (j + 1);
                    }
                }
            }
        }

        stackRows = new byte[invCount];

        for (i = 0; i < invCount; i++) {
            id = invIds[i * 3] & 255;

            for (j = 0; j < ids.length; j++) {
                if ((ids[j] & 255) == id) {
                    stackRows[i] = (byte) j;
                }
            }
        }

        shortcutRows = new byte[4];

        for (i = 0; i < 4; i++) {
            if (shortcuts[i] != null) {
                if (shortcuts[i][0] == 0) {
                    id = shortcuts[i][2] & 255;
                    for (j = 0; j < ids.length; j++) {
                        if ((ids[j] & 255) == id) {
                            shortcutRows[i] = (byte) j;
                        }
                    }
                } else if (shortcuts[i][0] == 1) {
                    id = shortcuts[i][3] & 255;

                    for (j = 0; j < ids.length; j++) {
                        if ((ids[j] & 255) == id) {
                            shortcutRows[i] = (byte) j;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances one frame for the current screen: state 0 runs the script, 1 and 2 step entities
     * and pan the camera, and 13 loads the pause panel data on its first frame. Other states
     * change nothing here.
     */
    public final void update() {
        int i;
        int j;
        switch (screenState) {
            case 0:
                runScript();
                return;
            case 1: {
                // Skill shortcut cooldowns count up by one per play frame with no cap; drawHud
                // limits the bar to its full width.
                for (i = 0; i < 4; i++) {
                    if (shortcuts[i] != null && shortcuts[i][0] == 1) {
                        cooldowns[i]++;
                    }
                }
                // Every non-null slot is stepped, active or not. In a peaceful level the active
                // ones only run step; otherwise every step is applied, and any entity of kind 7 is
                // swapped with the one at entityCount and entityCount grows by one.
                for (i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        if (isPeaceful) {
                            if (i < entityCount) {
                                entities[i].step();
                            } else {
                                entities[i].applyStep(entities[i].step());
                            }
                        } else {
                            entities[i].applyStep(entities[i].step());

                            if (entities[i].kind == 7) {
                                if (i != entityCount) {
                                    Entity tmp = entities[i];
                                    entities[i] = entities[entityCount];
                                    entities[entityCount] = tmp;
                                }

                                entityCount++;
                            }
                        }
                    }
                }
                int x = player.getX();
                int y = player.getY();
                // Spawn anchor handling runs only in non-peaceful levels.
                if (!isPeaceful) {
                    // Once the player moves more than 176 pixels horizontally or 160 vertically
                    // from the anchor, spawnsLeft returns to its default and the anchor is cleared.
                    // A new anchor is taken whenever spawnsLeft is 0 or below.
                    if (anchorX > 0 &&
                        (Math.abs(anchorX - x) > 176 || Math.abs(anchorY - y) > 160)) {
                        spawnsLeft = spawnsPerArea;
                        anchorX = 0;
                    }
                    if (spawnsLeft <= 0 && anchorX == 0) {
                        anchorX = x;
                        anchorY = y;
                    }
                }
                // Camera target: player x minus 120 (half the 240-pixel width) and its middle
                // minus 137 (half the 274-pixel area above the HUD); panX and panY get the
                // distance from the current view.
                x -= 120;
                y += player.getHeight() / 2;
                y -= 137;
                x -= TileMapView.viewX;
                y -= TileMapView.viewY;
                TileMapView.panX(x);
                TileMapView.panY(y);
                compactEntities();
                return;
            }
            case 2: {
                for (i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        entities[i].applyStep(entities[i].step());
                    }
                }
                int x = focusEntity.getX();
                int y = focusEntity.getY();
                x -= 120;
                y += focusEntity.getHeight() / 2;
                y -= 137;
                x -= TileMapView.viewX;
                y -= TileMapView.viewY;
                TileMapView.panX(x);
                TileMapView.panY(y);
                compactEntities();
                break;
            }
            case 13:
                // textLines is null only on the first frame after entering the panel from play,
                // since leaving drops it, so this loads once per visit: the quest list, the item
                // tables, addedPoints, the attribute table and the six panel images.
                if (textLines == null) {
                    cursor = 0;
                    scrollTop = 0;
                    try {
                        DataInputStream stream;
                        stream = new DataInputStream(this.getClass().getResourceAsStream("/t.dat"));
                        BitSet picks = new BitSet(1);
                        listSize = 0;
                        // Quests 0 to 30 with progress 1 or 2 are listed; t.dat holds a title and
                        // a detail string for each in order, and skipped ones are passed over by
                        // their 16-bit lengths.
                        for (i = 0; i < 31; i++) {
                            if (getQuestProgress(i) == 1 || getQuestProgress(i) == 2) {
                                listSize++;
                                picks.set(i);
                            }
                        }
                        textLines = new String[listSize << 1];
                        i = 0;
                        for (j = 0; j < 31; j++) {
                            if (picks.get(j)) {
                                textLines[i << 1] = stream.readUTF();
                                textLines[(i << 1) + 1] = stream.readUTF();
                                i++;
                            } else {
                                stream.skip(stream.readShort());
                                stream.skip(stream.readShort());
                            }
                        }
                        stream.close();
                        System.gc();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    buildItemTable();
                    addedPoints = new byte[5];
                    loadAttributeTable();
                    loadSpriteSheets();
                    // Both flag sets are cleared so they can track only the shortcut changes made
                    // while the panel is open (state 25).
                    spriteFlags.clear();
                    itemFlags.clear();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the 176 by 200 panel frame, the tab title from row rowY of sheets[4] (11 pixels per
     * row), and with showBrackets the two side markers.
     */
    private void drawPanelFrame(Graphics graphics, int rowY, boolean showBrackets) {
        GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, true);
        SpriteSheet.drawImageRegion(graphics, sheets[4], 0, rowY * 11, 48, 11, 0, 96, 75);
        if (showBrackets) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 58, 7, 17, 0, 56, 71);
            SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 58, 7, 17, 8192, 177, 71);
        }
    }

    /**
     * Draws value clamped to 0..9999 with 6-pixel digits from fontImage, left-aligned at x,
     * without leading zeros. Example: 305 draws 3, 0, 5 over 18 pixels; the tens zero is drawn
     * because a non-zero digit came before it.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {

        if (value > 9999) {
            value = 9999;
        } else if (value < 0) {
            value = 0;
        }

        if (value == 0) {
            SpriteSheet
                    .drawImageRegion(graphics, fontImage, 0, 0, 6, 8, 0, x, y);
            return;
        }

        int leading = 1;

        for (int place = 1000; place > 0; place /= 10) {
            int digit;

            if ((digit = value / place) > 0) {
                leading = 0;

                SpriteSheet.drawImageRegion(graphics, fontImage, digit * 6, 0, 6, 8,
                                            0, x, y);
                value -= digit * place;
                x += 6;
            } else if (leading == 0) {
                SpriteSheet.drawImageRegion(graphics, fontImage, digit * 6, 0, 6, 8,
                                            0, x, y);
                x += 6;
            }
        }
    }

    /**
     * Digit count matching drawNumber for 0..9999, used to right-align numbers and place the
     * separator glyph; 0 and negative values count as 1.
     */
    private static int countDigits(int value) {
        if (value > 999) {
            return 4;
        }

        return value > 99 ? 3 : (value > 9 ? 2 : 1);

    }

    /**
     * Character sheet: labels from sheets[1] beside stat values: stat 0 plus 1, stat 7 over
     * maxHealth, stats 9, 10, 2, 3 and 4, stat 5 divided by 10, and stat 8 plus 5.
     */
    private void drawStats(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6505533);
        graphics.fillRect(52, 125, 136, 61);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 207, 0, 35, 11, 0, 56, 95);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 0, 0, 23, 11, 0, 132, 95);
        drawNumber(graphics, player.statValue(0) + 1, 161, 97);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 161, 0, 23, 11, 0, 56, 109);

        int v7 = player.statValue(7);
        drawNumber(graphics, v7, 85, 111);
        // The separator goes right after stat 7's digits and maxHealth starts 6 pixels further.
        int digitsW = countDigits(v7) * 6;
        SpriteSheet.drawImageRegion(graphics, fontImage, 60, 0, 6, 8, 0, digitsW + 85, 111);
        drawNumber(graphics, player.maxHealth(), digitsW + 91, 111);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 23, 0, 23, 11, 0, 56, 129);
        drawNumber(graphics, player.statValue(9), 85, 131);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 138, 0, 23, 11, 0, 132, 129);
        drawNumber(graphics, player.statValue(10), 161, 131);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 46, 0, 23, 11, 0, 56, 143);
        drawNumber(graphics, player.statValue(2), 85, 145);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 69, 0, 23, 11, 0, 132, 143);
        drawNumber(graphics, player.statValue(3), 161, 145);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 92, 0, 23, 11, 0, 56, 157);
        drawNumber(graphics, player.statValue(4), 85, 159);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 115, 0, 23, 11, 0, 132, 157);
        drawNumber(graphics, player.statValue(5) / 10, 161, 159);
        SpriteSheet.drawImageRegion(graphics, sheets[1], 184, 0, 23, 11, 0, 56, 171);
        drawNumber(graphics, player.statValue(8) + 5, 85, 173);
    }

    /**
     * The third byte of a stack is non-zero once it is identified.
     */
    private static boolean isIdentified(int slot) {
        return player.inventory[slot * 3 + 2] > 0;
    }

    /**
     * Requirement triples follow the effect triples: requirement i sits at 8 + (effect count + i)
     * * 3. The first unmet one sets dialogText to its stat name and needed value and returns
     * false; stat 4 is shown 5 higher than the value compared. Example: 2 effects and one
     * requirement put the requirement at bytes 14 to 16.
     */
    private boolean checkRequirements(int idx) {
        for (int i = 0; i < itemData[idx][1]; i++) {
            byte stat = itemData[idx][(itemData[idx][0] + i) * 3 + 8];
            int need = ((itemData[idx][8 + (itemData[idx][0] + i) * 3 + 1] & 255) << 8) +
                        (itemData[idx][8 + (itemData[idx][0] + i) * 3 + 2] & 255);

            if (player.statOf(stat) < need) {
                if (stat == 4) {
                    need += 5;
                }

                dialogText = new StringBuffer().append(statNames[stat]).append("Phải được").append(need).toString();
                return false;
            }
        }

        return true;
    }

    /**
     * Draws 8-pixel strokes at the four corners of a 25-pixel square at x, y.
     */
    private static void drawCornerBrackets(Graphics graphics, int x, int y, int w, int h) {
        graphics.drawLine(x, y, x + 8, y);
        graphics.drawLine(x, y, x, y + 8);
        graphics.drawLine(x + 25, y, x + 25 - 8, y);
        graphics.drawLine(x + 25, y, x + 25, y + 8);
        graphics.drawLine(x, y + 25, x, y + 25 - 8);
        graphics.drawLine(x, y + 25, x + 8, y + 25);
        graphics.drawLine(x + 25, y + 25, x + 25 - 8, y + 25);
        graphics.drawLine(x + 25, y + 25, x + 25, y + 25 - 8);
    }

    /**
     * Inventory page: load (stat 14 over stat 13), gold, the five equipment cells, two rows of
     * five stacks from scrollTop with count badges, scroll arrows, and with showCursor the
     * selection bracket and the selected item's text. showPrice swaps the name line for the
     * selling price, half the 16-bit price.
     */
    private void drawSlotPanel(Graphics graphics, boolean showCursor, boolean showPrice) {
        int i;
        int e;

        int idx;
        SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 20, 81, 19, 0, 50, 96);
        int v = player.statValue(14);
        drawNumber(graphics, v, 76, 101);
        int digitsW = countDigits(v) * 6;
        SpriteSheet.drawImageRegion(graphics, fontImage, 60, 0, 6, 8, 0, digitsW + 76, 101);
        drawNumber(graphics, player.statValue(13), digitsW + 82, 101);
        SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 39, 53, 19, 0, 50, 122);
        drawNumber(graphics, player.gold, 76, 127);

        for (i = 0; i < 2; i++) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 39, 28, 28, 0, 134 + i * 28, 91);
        }

        for (i = 0; i < 3; i++) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 39, 28, 28, 0, 106 + i * 28, 119);
        }

        for (i = 0; i < 2; i++) {
            for (idx = 0; idx < 5; idx++) {
                SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 39, 28, 28, 0, 50 + idx * 28, 148 + i * 28);
            }
        }

        // Equipment icons: slots 0 and 1 in the top row at x 137 and 165, slots 2, 3 and 4 below
        // at 109, 137 and 165, matching the cursor bracket positions.
        if ((e = equippedRows[2] & 255) > 0) {
            byte icon = itemData[e - 1][7];
            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0, 109, 122);
        }

        if ((e = equippedRows[0] & 255) > 0) {
            byte icon = itemData[e - 1][7];
            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0, 137, 94);
        }

        if ((e = equippedRows[3] & 255) > 0) {
            byte icon = itemData[e - 1][7];
            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0, 137, 122);
        }

        if ((e = equippedRows[4] & 255) > 0) {
            byte icon = itemData[e - 1][7];
            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0, 165, 122);
        }

        if ((e = equippedRows[1] & 255) > 0) {
            byte icon = itemData[e - 1][7];
            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0, 165, 94);
        }

        int min = Math.min(player.listCount, scrollTop + 10);
        graphics.setColor(0);

        for (i = scrollTop; i < min; i++) {
            idx = stackRows[i] & 255;
            byte icon = itemData[idx][7];

            SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0,
                                        53 + (i - scrollTop) % 5 * 28, 151 + (i - scrollTop) / 5 * 28);

            int qty;
            // Count badge: a black box as wide as the digits, right-aligned at the cell's lower
            // right.
            int w = countDigits(qty = player.inventory[i * 3 + 1] & 255) * 6;
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(73 - w + (i - scrollTop) % 5 * 28, 164 + (i - scrollTop) / 5 * 28, w + 1, 10);

            drawNumber(graphics, qty, 74 - w + (i - scrollTop) % 5 * 28, 165 + (i - scrollTop) / 5 * 28);
        }

        if (scrollTop > 0) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 0, 189, 152);
        }

        if (min < player.listCount) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 16384, 189, 195);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6505533);
        graphics.fillRect(50, 205, 140, 40);

        if (showCursor) {
            graphics.setColor(16776960);

            if (cursor < equippedRows.length) {
                // (cursor + 1) % 3 and (cursor + 1) / 3 put cells 0 and 1 in the second and third
                // columns of the top row and cells 2 to 4 across the row below.
                drawCornerBrackets(graphics, 107 + (cursor + 1) % 3 * 28, 92 + (cursor + 1) / 3 * 28, 25, 25);

                int e2;
                if ((e2 = equippedRows[cursor] & 255) > 0) {
                    if (showPrice) {
                        graphics.drawString(new StringBuffer().append("Đơn giá")
                                    .append(BinUtil.readShort(itemData[e2 - 1], 5) / 2)
                                    .toString(), 54, 225, 36);
                    } else {
                        // Shift binds after subtraction: (e2 - 1) << 1 is the name and (e2 << 1) -
                        // 1 the description of row e2 - 1.
                        graphics.drawString(itemNames[e2 - 1 << 1], 54, 225, 36);
                    }

                    graphics.drawString(new StringBuffer().append("Trọng lượng").append(
                            itemData[e2 - 1][2]).toString(), 186, 225, 40);

                    graphics.drawString(itemNames[(e2 << 1) - 1], 54, 245, 36);
                }
            } else {
                // The column comes from cursor - 5 alone because scrollTop is a multiple of 5; the
                // row is taken relative to scrollTop.
                drawCornerBrackets(graphics, 51 + (cursor - 5) % 5 * 28,
                                   149 + (cursor - scrollTop - 5) / 5 * 28, 25, 25);

                idx = stackRows[cursor - 5] & 255;

                if (isIdentified(cursor - 5)) {
                    if (showPrice) {
                        graphics.drawString(new StringBuffer().append("Đơn giá")
                                    .append(BinUtil.readShort(itemData[idx], 5) / 2).toString(), 54, 225, 36);
                    } else {
                        graphics.drawString(itemNames[idx << 1], 54, 225, 36);
                    }

                    graphics.drawString(itemNames[(idx << 1) + 1], 54, 245, 36);
                } else if (showPrice) {
                    // Unidentified stacks sell for 50 each, as state 49 pays.
                    graphics.drawString("50 đơn vị", 54, 225, 36);

                    graphics.drawString("Cần thiết để xác định", 54, 245, 36);
                } else {
                    graphics.drawString("Cần phải xác định", 54, 225, 36);
                }

                graphics.drawString(new StringBuffer().append("Trọng lượng").append(
                        itemData[idx][2]).toString(), 186, 225, 40);
            }
        }
    }

    /**
     * Draws the shortcut icons into iconBuffer, 22 pixels per slot. itemData and shortcutRows must
     * still be loaded.
     */
    private void renderShortcutIcons() {
        byte type;

        Graphics graphics = iconBuffer.getGraphics();

        for (int i = 0; i < 4; i++) {
            if (shortcuts[i] != null && ((type = shortcuts[i][0]) == 0 || type == 1)) {
                byte icon = itemData[shortcutRows[i] & 255][7];
                SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0,
                                            i * 22, 0);
            }
        }
    }

    /**
     * Same as renderShortcutIcons, but takes the icon from the shortcut itself ([5] for type 0, [6] for
     * type 1), so it works without itemData.
     */
    public final void renderSlots() {
        Graphics graphics = iconBuffer.getGraphics();

        // Image 82 is the same icon strip that sheets[5] holds.
        Image image = SpriteSheet.loadImage(82);

        for (int i = 0; i < 4; i++) {
            if (shortcuts[i] != null) {
                byte type;

                if ((type = shortcuts[i][0]) == 0) {
                    SpriteSheet.drawImageRegion(graphics, image, shortcuts[i][5] * 22, 0, 22, 22, 0,
                                                i * 22, 0);
                } else if (type == 1) {
                    SpriteSheet.drawImageRegion(graphics, image, shortcuts[i][6] * 22, 0, 22, 22, 0,
                                                i * 22, 0);
                }
            }
        }
    }

    /**
     * Shop page: two rows of five item icons from scrollTop, load and gold, scroll arrows, and for
     * the item at subCursor its price, weight, name and description from the 5-byte row and its
     * two strings.
     */
    private void drawShop(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 39, 28, 28, 0, 50 + j * 28, 80 + i * 28);
            }
        }

        SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 20, 81, 19, 0, 109, 136);
        int v = player.statValue(14);
        drawNumber(graphics, v, 135, 141);
        int digitsW = countDigits(v) * 6;
        SpriteSheet.drawImageRegion(graphics, fontImage, 60, 0, 6, 8, 0, digitsW + 135, 141);
        drawNumber(graphics, player.statValue(13), digitsW + 141, 141);
        SpriteSheet.drawImageRegion(graphics, sheets[0], 0, 39, 53, 19, 0, 50, 136);
        drawNumber(graphics, player.gold, 76, 141);

        int min = Math.min(scrollTop + 10, lootNames.length / 2);

        if (scrollTop > 0) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 0, 189, 84);
        }

        if (min < lootNames.length / 2) {
            SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 16384, 189, 126);
        }

        for (int i = scrollTop; i < min; i++) {
            SpriteSheet.drawImageRegion(graphics, sheets[5], 22 * lootTable[i * 5 + 4], 0, 22, 22, 0,
                                        53 + (i - scrollTop) % 5 * 28, 83 + (i - scrollTop) / 5 * 28);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6505533);
        graphics.fillRect(50, 157, 140, 90);
        graphics.setColor(65280);

        drawCornerBrackets(graphics, 51 + subCursor % 5 * 28, 81 + (subCursor - scrollTop) / 5 * 28, 25, 25);

        graphics.drawString(new StringBuffer().append("Đơn giá").append(
                                BinUtil.readShort(lootTable, subCursor * 5 + 2)).toString(), 56, 191, 20);

        graphics.drawString(new StringBuffer().append("Trọng lượng").append(
                lootTable[subCursor * 5 + 1]).toString(), 184, 191, 24);

        graphics.setColor(16777215);
        graphics.drawString(lootNames[subCursor << 1], 56, 161, 20);
        graphics.drawString(lootNames[(subCursor << 1) + 1], 56, 221, 20);
    }

    /**
     * Attribute tab: remaining skill points and five rows 17 pixels apart, each with a label, the
     * value centred at x 139 and two markers; showCursor draws the selection marks on row cursor.
     */
    private void drawAttributes(Graphics graphics, boolean showCursor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6505533);
        graphics.fillRect(52, 111, 136, 87);
        SpriteSheet.drawImageRegion(graphics, sheets[3], 0, 0, 47, 11, 0, 126, 210);
        drawNumber(graphics, player.skillPoints, 179, 212);

        for (int i = 0; i < 5; i++) {
            SpriteSheet.drawImageRegion(graphics, sheets[2], i * 23, 0, 23, 11, 0, 76, 114 + i * 17);

            int value = player.statOf(i);

            // Centring: 3 pixels left per digit, half of the 6-pixel digit width.
            drawNumber(graphics, value, 139 - countDigits(value) * 3, 116 + i * 17);

            SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 67, 11, 11, 0, 116, 114 + i *
                                                                                            17);

            SpriteSheet.drawImageRegion(graphics, sheets[0], 64, 67, 11, 11, 0, 151, 114 + i *
                                                                                            17);
        }

        if (showCursor) {
            graphics.setColor(65280);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(119, 119 + 17 * cursor, 123, 119 + 17 * cursor);
            graphics.drawLine(154, 119 + 17 * cursor, 158, 119 + 17 * cursor);
            graphics.drawLine(156, 119 + 17 * cursor - 2, 156, 119 + 17 * cursor + 2);
        }
    }

    /**
     * Quest titles in five rows of 24 pixels from scrollTop, the first at y 119; the selected one
     * is yellow when showCursor is set.
     */
    private void drawQuestList(Graphics graphics, boolean showCursor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6505533);
        graphics.fillRect(52, 95, 136, 122);
        graphics.fillRect(52, 222, 136, 26);
        graphics.setColor(16777215);

        if (textLines.length > 0) {

            int min = Math.min(scrollTop + 5, textLines.length / 2);

            if (scrollTop > 0) {
                SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 0, 189, 95);
            }

            if (min < textLines.length / 2) {
                SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 16384, 189, 215 -
                                                                                           6);
            }

            graphics.setClip(0, 0, 240, 320);

            for (int i = scrollTop; i < min; i++) {
                if (showCursor && i == cursor) {
                    graphics.setColor(16776960);
                }

                graphics.drawString(textLines[i << 1], 56, (i - scrollTop) * 24 + 60 + 12 +
                                                                       19 + 4 + 24, 36);

                if (showCursor && i == cursor) {
                    graphics.setColor(16777215);
                }
            }

            if (showCursor) {
                graphics.setColor(255);
                graphics.drawString("Bấm phím 5 để xem chi tiết", 120, 246, 33);
            }
        }
    }

    /**
     * Draws count labels in a box centred on y 160, 24 pixels per row plus one row of padding; the
     * selected label is yellow. Example: count 3 gives a box from y 112, 96 tall, with the first
     * label at y 124.
     */
    private static void drawMenuBox(Graphics graphics, int selected, int count, String[] labels) {
        graphics.setColor(3744277);
        graphics.fillRect(20, 160 - (count + 1) * 12, 200, (count + 1) * 24);
        graphics.setColor(16777215);
        graphics.drawRect(20, 160 - (count + 1) * 12, 200, (count + 1) * 24);

        for (int i = 0; i < count; i++) {
            if (i == selected) {
                graphics.setColor(16776960);
            }

            graphics.drawString(labels[i], 120, 172 - (count + 1) * 12 + i * 24, 17);

            if (i == selected) {
                graphics.setColor(16777215);
            }
        }
    }

    /**
     * Centred box sized by options.length rows. With showCursor the entry at options[optionCount]
     * is drawn first as a title and the choices move down a row; the green triangle marks
     * optionIndex.
     */
    private void drawDialogBox(Graphics graphics, boolean showCursor) {
        graphics.setClip(0, 0, 240, 320);

        int w = 24 + GameCanvas.hanCharWidth * 5;
        int h = 24 + (GameCanvas.fontHeight + 4) * options.length - 4;

        graphics.setColor(3744277);
        graphics.fillRect((240 - w) / 2, (320 - h) / 2, w, h);
        graphics.setColor(16777215);
        graphics.drawRect((240 - w) / 2, (320 - h) / 2, w, h);
        if (showCursor) {
            graphics.drawString(options[optionCount], 120, (320 - h) / 2 + 12, 17);
        }

        for (int i = 0; i < optionCount; i++) {
            graphics.drawString(options[i], 120, (320 - h) / 2 + 12 + (i + (showCursor ? 1 : 0)) * (GameCanvas.fontHeight + 4),
                                17);
        }

        graphics.setColor(65280);

        int tx = 120 - GameCanvas.hanCharWidth;
        int ty = (320 - h) / 2 + 10 + (optionIndex + (showCursor ? 1 : 0)) * (GameCanvas.fontHeight + 4) +
                 GameCanvas.fontHeight / 2;

        graphics.fillTriangle(tx, ty, tx - 5, ty - 5, tx - 5, ty + 5);
    }

    /**
     * Amount menu: labels right-aligned at x 115, the current quantity at x 165 on row 0, and on
     * row 0 arrows showing whether it can go down (above 1) or up (below maxQuantity). hasTitle
     * adds a row on top for the total line that state 44 draws.
     */
    private void drawOptionMenu(Graphics graphics, int selected, int count, boolean hasTitle) {
        graphics.setColor(3744277);
        graphics.fillRect(30, 160 - (count + 1) * 10 - (hasTitle ? 24 : 0), 180, (count + 1 + (hasTitle ? 1 : 0)) *
                                                                                  24);
        graphics.setColor(16777215);
        graphics.drawRect(30, 160 - (count + 1) * 10 - (hasTitle ? 24 : 0), 180, (count + 1 + (hasTitle ? 1 : 0)) *
                                                                                  24);

        for (int i = 0; i < count; i++) {
            if (i == selected) {
                graphics.setColor(16776960);
            }

            graphics.drawString(subOptions[i], 115, 160 - count * 10 + (i + 1) * 24, 40);

            if (i == selected) {
                graphics.setColor(16777215);
            }
        }

        graphics.drawString(new StringBuffer().append(quantity).append("").toString(), 165, 184 -
                                                                                          count *
                                                                                          10, 40);

        if (selected == 0) {
            if (quantity > 1) {
                graphics.fillTriangle(125, 175 - count * 10, 130, 180 - count * 10, 130, 170 -
                                                                                          count *
                                                                                          10);
            }

            if (quantity < maxQuantity) {
                graphics.fillTriangle(175, 175 - count * 10, 170, 180 - count * 10, 170, 170 -
                                                                                          count *
                                                                                          10);
            }
        }
    }

    /**
     * One-line red message in a bar across the middle of the screen.
     */
    private static void drawMessageBox(Graphics graphics, String text) {
        graphics.setColor(3744277);
        graphics.fillRect(10, 145, 220, 30);
        graphics.setColor(16777215);
        graphics.drawRect(10, 145, 220, 30);
        graphics.setColor(16711680);
        graphics.drawString(text, 120, 150, 17);
    }

    /**
     * Frames the six menu rows with pieces of hudImage: side strips in 32-pixel tiles plus a
     * partial tile, then four corners. Example: with a fontHeight of 16 the box is 152 tall, so
     * four whole tiles and a 12-pixel piece fill the 140 pixels between the corners.
     */
    private void drawMainMenu(Graphics graphics) {
        int w = 36 + (GameCanvas.hanCharWidth << 2);
        int h = 36 + (GameCanvas.fontHeight + 4) * 6 - 4;

        int i;

        for (i = 0; i < (h - 12) / 32; i++) {
            SpriteSheet
                    .drawImageRegion(graphics, hudImage, 234, 7, 6, 32, 8192, (240 - w) / 2, (320 - h) / 2 + 6 +
                                                                                             (i << 5));

            SpriteSheet
                    .drawImageRegion(graphics, hudImage, 234, 7, 6, 32, 0, (w + 240) / 2 - 6, (320 - h) / 2 + 6 +
                                                                                                 (i << 5));

        }

        if ((h - 12) % 32 > 0) {
            SpriteSheet
                    .drawImageRegion(graphics, hudImage, 234, 7, 6, (h - 12) % 32, 8192, (240 - w) / 2, (320 - h) / 2 + 6 +
                                                                                                      (i << 5));

            SpriteSheet
                    .drawImageRegion(graphics, hudImage, 234, 7, 6, (h - 12) % 32, 0, (w + 240) / 2 - 6, (320 - h) / 2 + 6 +
                                                                                                           (i << 5));

        }

        SpriteSheet.drawImageRegion(graphics, hudImage, 168, 0, 72, 6, 8192, (240 - w) / 2, (320 - h) / 2);
        SpriteSheet.drawImageRegion(graphics, hudImage, 168, 0, 72, 6, 0, (w + 240) / 2 - 72, (320 - h) / 2);
        SpriteSheet.drawImageRegion(graphics, hudImage, 168, 0, 72, 6, 24576, (240 - w) / 2, (h + 320) / 2 - 6);
        SpriteSheet.drawImageRegion(graphics, hudImage, 168, 0, 72, 6, 16384, (w + 240) / 2 - 72, (h + 320) / 2 - 6);
        graphics.setColor(7952710);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect((240 - w) / 2 + 6, (320 - h) / 2 + 6, w - 12, h - 12);
        graphics.setColor(16777215);

        for (i = 0; i < 6; i++) {
            // The selected row is yellow and row 1 red; the colour returns to white after each
            // row.
            if (i == cursor) {
                graphics.setColor(16776960);
            } else if (i == 1) {
                graphics.setColor(16711680);
            }

            graphics.drawString(menuLabels[i], 120 - (GameCanvas.hanCharWidth << 1), (320 - h) / 2 + 6 +
                                                                                      12 +
                                                                                      (GameCanvas.fontHeight + 4) *
                                                                                      i, 20);

            if (i == 3) {
                if (GameCanvas.musicEnabled) {
                    graphics.drawString("Mở", 120 + GameCanvas.hanCharWidth,
                                        (320 - h) / 2 + 6 +
                                        12 +
                                        (GameCanvas.fontHeight + 4) * i, 20);
                } else {
                    graphics.drawString("Cửa ải", 120 + GameCanvas.hanCharWidth,
                                        (320 - h) / 2 + 6 +
                                        12 +
                                        (GameCanvas.fontHeight + 4) * i, 20);
                }
            }

            if (i == cursor) {
                graphics.setColor(16777215);
            } else if (i == 1) {
                graphics.setColor(16777215);
            }
        }
    }

    /**
     * Play screen: the map, the black HUD strip below y 274, health and experience bars up to 86
     * pixels, the two shortcuts of the current page, and a blinking overlay.
     */
    private void drawHud(Graphics graphics) {
        camera.paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 274, 240, 46);
        graphics.drawImage(hudImage, 0, 320, 36);


        // Example: stat 7 of 50 with a maxHealth of 200 gives 50 * 86 / 200 = 21 pixels.
        int hpW = player.statValue(7) * 86 / player.maxHealth();

        graphics.setColor(8587703);
        graphics.fillRect(126, 300, hpW, 5);
        graphics.setColor(11799727);
        graphics.fillRect(126, 302, hpW, 2);

        // Progress combines stat 6 with expThousandths, then scales to 86 pixels
        // against stat 10. It is capped at 86.
        int exp = (player.statValue(6) * 1000 + player.expThousandths) * 86 / player.statValue(10) / 1000;
        int min = Math.min(exp, 86);

        graphics.setColor(2256796);
        graphics.fillRect(126, 289, min, 5);
        graphics.setColor(3778277);
        graphics.fillRect(126, 291, min, 2);

        int i;
        for (i = 0; i < 2; i++) {
            if (shortcuts[(shortcutPage << 1) + i] == null) {
                continue;
            }

            int idx;
            int qty;
            int w;
            int barW;
            if (shortcuts[(shortcutPage << 1) + i][0] == 0) {
                // For the stack count, [1] is the stack index plus 1; 0 shows a count of 0.
                if ((idx = shortcuts[(shortcutPage << 1) + i][1] & 255) > 0) {
                    qty = player.inventory[(idx - 1) * 3 + 1] & 255;
                } else {
                    qty = 0;
                }

                SpriteSheet.drawImageRegion(graphics, iconBuffer, ((shortcutPage << 1) + i) * 22, 0,
                                            22, 22, 0, 48 + i * 30, 287);
                w = countDigits(qty) * 6;
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(69 + i * 30 - w, 300, w + 1, 10);
                drawNumber(graphics, qty, 70 + i * 30 - w, 301);
                continue;
            }
            if (shortcuts[(shortcutPage << 1) + i][0] != 1) {
                continue;
            }
            if ((idx = shortcuts[(shortcutPage << 1) + i][1] & 255) > 0) {
                qty = player.inventory[(idx - 1) * 3 + 1] & 255;
            } else {
                qty = 0;
            }

            SpriteSheet.drawImageRegion(graphics, iconBuffer, ((shortcutPage << 1) + i) * 22, 0,
                                        22, 22, 0, 48 + i * 30, 287);
            // The cooldown bar fills 22 pixels over the frame count in byte 1 of the skill's
            // 13-byte SkillCaster.table entry. The stack count is shown only once the bar is full.
            barW = cooldowns[(shortcutPage << 1) + i] * 22 / (SkillCaster.table[(shortcuts[(shortcutPage << 1) + i][2] - 1) * 13 + 1] & 255);

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(65280);
            graphics.fillRect(48 + i * 30, 305, Math.min(22, barW), 4);

            if (barW >= 22) {
                w = countDigits(qty) * 6;
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(69 + i * 30 - w, 300, w + 1, 10);
                drawNumber(graphics, qty, 70 + i * 30 - w, 301);
            }
        }

        // The second hudImage draw is clipped to 28 * stat 1 / stat 9 pixels rising from y 310 and
        // drawn only two frames out of four. Example: stat 1 of 14 and stat 9 of 28 show 14
        // pixels, from y 296.
        int tH = 28 * player.statValue(1) / player.statValue(9);

        graphics.setClip(10, 310 - tH, 240, tH);

        if (player.frameCounter % 4 < 2) {
            graphics.drawImage(hudImage, -230, 320, 36);
        }
    }

    /**
     * Draws the screen for screenState; panel states redraw the whole panel each frame with any
     * menu or message on top. The timed message and the toast are drawn and counted down only in
     * states 0 to 7, so they pause while a menu or panel is open.
     */
    public final void render(Graphics graphics) {
        switch (screenState) {
            case 1:
            case 2:
                drawHud(graphics);
                break;
            case 7:
            case 41: {
                camera.paint(graphics);
                graphics.setClip(0, 0, 240, 320);

                // Two text lines fit in the bottom panel: lines cursor and cursor + 1.
                int panelH = 16 + (GameCanvas.fontHeight << 1);

                graphics.setColor(3744277);
                graphics.fillRect(0, 320 - panelH, 240, panelH);
                graphics.setColor(11237241);
                graphics.drawRect(0, 320 - panelH - 1, 239, panelH);
                graphics.setColor(16777215);

                int min = Math.min(cursor + 2, listSize);

                for (int i = cursor; i < min; i++) {
                    GameCanvas.drawColoredText(textLines[i], 12, 330 - panelH +
                                                           (i - cursor) *
                                                           GameCanvas.fontHeight, 16, graphics);
                }

                if (iconIndex >= 0) {
                    graphics.drawImage(icons[iconIndex], 0, 320 - panelH, 36);
                }
                break;
            }
            case 9:
                drawPanelFrame(graphics, 4, false);
                drawQuestList(graphics, true);
                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 11:
                drawPanelFrame(graphics, 0, false);
                drawStats(graphics);
                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 13:
                // The tab page shown follows cursor, with the side markers drawn.
                if (cursor == 0) {
                    drawPanelFrame(graphics, 0, true);
                    drawStats(graphics);
                } else if (cursor == 3) {
                    drawPanelFrame(graphics, 4, true);
                    drawQuestList(graphics, false);
                } else if (cursor == 2) {
                    drawPanelFrame(graphics, 2, true);
                    drawAttributes(graphics, false);
                } else if (cursor == 1) {
                    drawPanelFrame(graphics, 1, true);
                    drawSlotPanel(graphics, false, false);
                }

                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 15:
                drawPanelFrame(graphics, 2, false);
                drawAttributes(graphics, true);
                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 17:
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 19:
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                drawMenuBox(graphics, optionIndex, optionCount, options);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 21:
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                drawOptionMenu(graphics, subCursor, subOptionCount, false);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 23:
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                drawMenuBox(graphics, optionIndex, optionCount, options);
                drawMessageBox(graphics, dialogText);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 25: {
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                drawMenuBox(graphics, optionIndex, optionCount, options);


                graphics.setColor(0);
                graphics.fillRect(80, 120, 80, 80);
                graphics.setColor(16777215);
                graphics.drawRect(80, 120, 80, 80);

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        SpriteSheet.drawImageRegion(graphics, sheets[0], 53, 39, 28, 28, 0, 90 + (i << 5),
                                                    130 + (j << 5));

                    }
                }

                SpriteSheet.drawImageRegion(graphics, sheets[3], 74, 0, 7, 11, 0, 100, 138);
                SpriteSheet.drawImageRegion(graphics, sheets[3], 74, 0, 7, 11, 0, 100, 170);
                SpriteSheet.drawImageRegion(graphics, sheets[3], 88, 0, 6, 11, 0, 132, 138);
                SpriteSheet.drawImageRegion(graphics, sheets[3], 88, 0, 6, 11, 0, 132, 170);
                graphics.setColor(0);

                for (int i = 0; i < 4; i++) {
                    byte type;

                    if (shortcuts[i] != null && ((type = shortcuts[i][0]) == 0 || type == 1)) {
                        byte icon = itemData[shortcutRows[i] & 255][7];

                        SpriteSheet.drawImageRegion(graphics, sheets[5], icon * 22, 0, 22, 22, 0,
                                                    93 + (i % 2 << 5), 133 + (i / 2 << 5));

                        int qty;

                        int idx = shortcuts[i][1] & 255;

                        if (idx > 0) {
                            qty = player.inventory[(idx - 1) * 3 + 1] & 255;
                        } else {
                            qty = 0;
                        }

                        int w = countDigits(qty) * 6;
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(113 - w + (i % 2 << 5), 146 + (i / 2 << 5), w + 1, 10);
                        drawNumber(graphics, qty, 114 - w + (i % 2 << 5), 147 + (i / 2 << 5));
                    }
                }

                graphics.setColor(16776960);
                graphics.setClip(0, 0, 240, 320);
                drawCornerBrackets(graphics, 91 + (subCursor % 2 << 5), 131 + (subCursor / 2 << 5),
                                   25, 25);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            }
            case 29:
                drawPanelFrame(graphics, 1, false);
                drawSlotPanel(graphics, true, false);
                drawMenuBox(graphics, optionIndex, optionCount, options);

                drawMessageBox(graphics, dialogText);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 33:
                drawHud(graphics);
                drawMainMenu(graphics);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 35:
            case 40:
                drawHud(graphics);
                drawDialogBox(graphics, true);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 38:
                drawHud(graphics);
                graphics.setClip(0, 0, 240, 320);
                drawMessageBox(graphics, dialogText);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 39:
                drawHud(graphics);
                GameCanvas.drawSaveSlots(graphics, subCursor);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 42:
                drawHud(graphics);
                drawDialogBox(graphics, false);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 43:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawShop(graphics);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 44:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawShop(graphics);

                drawOptionMenu(graphics, cursor, listSize, true);

                // The total is red when the cost exceeds the gold, green otherwise.
                if (maxQuantity - 1 > player.gold) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(65280);
                }

                graphics.drawString("Tổng số", 115, 160 - listSize * 10, 40);
                graphics.drawString(new StringBuffer().append(maxQuantity - 1).append("").toString(),
                                    125, 160 - listSize * 10, 36);

                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 45: {
                graphics.setClip(0, 0, 240, 320);

                int panelH = 24 + (GameCanvas.fontHeight + 4) * 3 - 4;

                graphics.setColor(3744277);
                graphics.fillRect(0, (320 - panelH) / 2, 240, panelH);
                graphics.setColor(16777215);
                graphics.drawRect(0, (320 - panelH) / 2, 240, panelH);
                graphics.drawString("Tiếp tục", 120, (320 - panelH) / 2 + 12 +
                                                      (GameCanvas.fontHeight + 4),
                                    17);

                graphics.drawString("Cho lên", 120, (320 - panelH) / 2 +
                                                    12 + (GameCanvas.fontHeight + 4 << 1), 17);

                graphics.setColor(16711680);
                graphics.drawString(dialogText, 120, (320 - panelH) / 2 + 12, 17);
                graphics.setColor(65280);

                int tx = 120 - GameCanvas.hanCharWidth;
                // The triangle points at row cursor + 1, below the message line.
                int ty = (320 - panelH) / 2 + 10 + (cursor +
                                                       1) * (GameCanvas.fontHeight + 4) +
                         GameCanvas.fontHeight / 2;

                graphics.fillTriangle(tx, ty, tx - 5, ty - 5, tx - 5, ty + 5);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            }
            case 46:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawShop(graphics);
                drawMessageBox(graphics, dialogText);
                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 47:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawSlotPanel(graphics, true, true);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 48:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);

                drawSlotPanel(graphics, true, true);
                drawMenuBox(graphics, subCursor, subOptionCount, subOptions);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 49:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawSlotPanel(graphics, true, true);
                drawOptionMenu(graphics, subCursor, subOptionCount, false);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 50:
                GameCanvas.drawDialogBox(graphics, sheets[0], 176, 200, false);
                drawSlotPanel(graphics, true, true);
                drawMenuBox(graphics, subCursor, subOptionCount, subOptions);
                drawMessageBox(graphics, dialogText);
                GameCanvas.drawNavButtons(graphics, true, true);
                break;
            case 59:
                camera.paintOverview(graphics);
                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            case 60: {
                drawPanelFrame(graphics, 4, false);

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(52, 95, 134, 146);
                graphics.setColor(16777215);
                graphics.drawRect(51, 94, 136, 148);

                int min = Math.min(optionIndex + 6, popupLines.length);

                for (int i = optionIndex; i < min; i++) {
                    GameCanvas
                            .drawColoredText(popupLines[i], 56, 119 + (i - optionIndex) *
                                             24, 32, graphics);
                }

                if (optionIndex > 0) {
                    SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 0, 189, 95);
                }

                if (min < popupLines.length) {
                    SpriteSheet.drawImageRegion(graphics, sheets[0], 76, 68, 9, 6, 16384, 189, 233);
                }

                GameCanvas.drawNavButtons(graphics, false, true);
                break;
            }
            default:
                break;
        }

        if (screenState > 7) {
            return;
        }

        // A positive offset moves the message up 1 pixel per frame toward y 137; a negative one
        // holds it at y 87. Either way message is dropped when the count reaches 0.
        if (messageOffset > 0) {
            messageOffset--;
            graphics.setClip(0, 0, 240, 274);
            graphics.setColor(16777215);
            graphics.drawString(message, 120, 137 + messageOffset, 33);

            if (messageOffset == 0) {
                message = null;
            }
        } else if (messageOffset < 0) {
            messageOffset++;
            graphics.setClip(0, 0, 240, 274);
            graphics.setColor(16777215);
            graphics.drawString(message, 120, 87, 33);

            if (messageOffset == 0) {
                message = null;
            }
        }

        if (toastTimer > 0) {
            toastTimer--;
            graphics.setClip(0, 0, 240, 274);
            graphics.setColor(16777215);
            graphics.drawString(toastText, 5, 5, 20);

            if (toastTimer == 0) {
                toastText = null;
            }
        }
    }
}
