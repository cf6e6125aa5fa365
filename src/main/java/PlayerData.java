import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The character in play, as entering the game (1011) and the player stats fill it, with its
 * hotkeys; and the skill table that loadItems reads.
 */
public final class PlayerData {

    static String[] jobNames;
    // the level of each skill by id, from the end of the 1011 record
    static short[] skillLevels;
    // by skill id: title, max level, required level, two prerequisites and their levels,
    // category, charge, enemies, target mode, cast time, mana at level 1 and per level
    private static String[] skillTitles;
    private static int[][] skillTable;

    private GameCanvas game;
    String name;
    int id;
    String title;
    byte gender;
    byte job;
    byte hairStyle;
    byte[] face;
    short faceId;
    int exp;
    int[] itemIds;
    byte[] itemLevels;
    byte[] itemTypes;
    byte[] itemGrades;
    byte[] itemCounts;
    byte[] itemFlags;
    // [slot][0] id, [slot][1] type (0 skill), [slot][2] level; -1 empty
    byte[][] hotkeys = new byte[8][3];
    byte[] potions;
    // learned skills: [i][0] id, [i][1] level
    byte[][] skills = new byte[0][2];
    int[][] buffs;
    int familyId;
    boolean inFamily;
    boolean familyLeader;
    int teamId;
    String teamName;
    boolean teamLeader;
    boolean inParty;
    boolean hasPortrait;
    int rank;
    static short[][] tasks;
    short statPoints;
    short skillPoints;
    private int[] stats = new int[20];

    public PlayerData(GameCanvas game) {
        this.game = game;
    }

    static void loadSkills(String[] lines) {
        skillTitles = new String[lines.length + 1];
        skillTable = new int[lines.length + 1][];
        for (int i = 0; i < lines.length; i++) {
            String[] fields = GameCanvas.split(lines[i], ";");
            int skill = Integer.parseInt(fields[0].trim());
            skillTitles[skill] = fields[1].trim();
            skillTable[skill] = GameCanvas.splitNumbers(fields[2]);
        }
        skillLevels = new short[skillTable.length];
    }

    final void setGender(byte gender) {
        this.gender = gender;
    }

    final void setJob(byte job) {
        this.job = job;
    }

    final void setFace(byte[] face) {
        this.face = face;
    }

    // one byte a slot, a skill id, -1 empty
    final void setHotkeys(int[] slots) {
        for (byte slot = 0; slot < slots.length; slot++) {
            hotkeys[slot][0] = (byte) slots[slot];
            hotkeys[slot][1] = (byte) (slots[slot] == -1 ? -1 : 0);
        }
    }

    final void setPotions(byte[] potions) {
        this.potions = potions;
    }

    // a count, then the id and level of each learned skill
    final void readSkills(DataInputStream stream) throws Exception {
        skills = new byte[stream.readByte()][2];
        for (int i = 0; i < skills.length; i++) {
            skills[i][0] = stream.readByte();
            skills[i][1] = stream.readByte();
        }
    }

    final void setBuff(byte slot, int buffId, byte type, byte param0, byte param2, byte param1, boolean active) {
        buffs[slot] = new int[]{buffId, type, param0, (param2 << 8) | (param1 & 255)};
    }

    // a count, then the id and state of each task
    static void readTasks(DataInputStream stream) throws Exception {
        tasks = new short[stream.readByte()][2];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i][0] = stream.readShort();
            tasks[i][1] = stream.readByte();
        }
    }

    // the player stats packet: a count, then each stat; 14 is the level
    final void readStats(DataInputStream stream) throws Exception {
        int count = stream.readByte();
        for (int i = 0; i < count; i++) {
            stats[i] = stream.readInt();
        }
    }

    final int stat(byte index) {
        return stats[index];
    }

    final void assignHotkey(byte slot, byte skill, byte type, byte level, byte param0, byte param1, boolean send) {
        hotkeys[slot][0] = skill;
        hotkeys[slot][1] = type;
        hotkeys[slot][2] = level;
        if (send) {
            refreshHotkeys();
        }
    }

    // empties the slots from first to last
    final void removeHotkey(byte first, byte last) {
        for (byte slot = first; slot <= last; slot++) {
            hotkeys[slot][0] = -1;
            hotkeys[slot][1] = -1;
        }
        refreshHotkeys();
    }

    // sends the eight slots' skill ids to the server
    final void refreshHotkeys() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(NetworkConnection.HOTKEYS);
            for (int slot = 0; slot < hotkeys.length; slot++) {
                out.writeByte(hotkeys[slot][1] == 0 ? hotkeys[slot][0] : -1);
            }
            NetworkConnection.send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    final int manaCost(byte skill, byte level) {
        return skillTable[skill][11] + skillTable[skill][12] * (level - 1);
    }

    static String title(byte skill) {
        return skillTitles[skill];
    }

    static byte maxLevel(byte skill) {
        return (byte) skillTable[skill][0];
    }

    static byte requiredLevel(byte skill) {
        return (byte) skillTable[skill][1];
    }

    // index 0 or 1; -1 none
    static byte requiredSkill(byte skill, byte index) {
        return (byte) skillTable[skill][2 + index * 2];
    }

    static byte requiredSkillLevel(byte skill, byte index) {
        return (byte) skillTable[skill][3 + index * 2];
    }

    static byte category(byte skill) {
        return (byte) skillTable[skill][6];
    }

    static boolean isCharge(byte skill) {
        return skillTable[skill][7] == 1;
    }

    static boolean targetsEnemies(byte skill) {
        return skillTable[skill][8] == 1;
    }

    static byte targetMode(byte skill) {
        return (byte) skillTable[skill][9];
    }

    static int castTime(byte skill) {
        return skillTable[skill][10];
    }
}
