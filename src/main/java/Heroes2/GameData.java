/*
 * Loads the game's static lookup tables from bundled resource files into public static fields,
 * which `rollDrops`, `applyItemProps` and `loadShopItems` then read. `load` must run first,
 * because those methods find `levelData`, `itemData` or `shopData` null and return false or 0
 * until it has. The three readers share one format. A table begins with a list of 2-byte offsets
 * indexed by id. Each offset leads to a stream of records that each start with a short opcode and
 * end with the opcode 32767. Sections of misc.dat and color.dat follow a similar layout: a count
 * byte at section offset + 2, then tagged records from offset + 4.
 */
package Heroes2;

import java.util.Random;
import sony20.ByteReader;

public final class GameData
{
  public static int miscCount = 0;
  public static short[][] miscRecords;
  public static short[] values28;
  public static short[][] entries5;
  public static short[][] records4;
  public static int[][] nineFields;
  public static int[][] pairs65;
  public static int[][] quintets;
  public static int[][] pairs40;
  public static int[][] sevenFields;
  /**
   * 256 rows of 4 values, indexed by the key stored in column 0 of each `entries5` row. Rows that
   * no record names keep 10 in column 0 and zeros elsewhere.
   */
  public static int[][] dropTable;
  public static byte[] skillData;
  public static byte[] capData;
  /**
   * Twenty tables, each an array of (first, second) colour pairs packed by `packRgb`. A table
   * stays null when its section starts with 32767.
   */
  public static int[][][] colorTables;
  public static String label;
  public static byte[] shopItemLevelData;
  public static byte[] shopData;
  public static byte[] levelData;
  /**
   * Packed table: `load` reads its unpacked size from the int at byte offset 4 and unpacks it into
   * `verifiedY`.
   */
  public static final byte[] checkedYTable = new byte[] { 104, 1, 0, 0, 104, 1, 0, 
    0, 122, 0, 0, 0, 4, 0, 4, 
    1, 3, 2, 4, 3, 4, 4, 4, 
    5, 3, 6, 5, 7, 4, 8, 4, 
    9, 5, 10, 5, 11, 6, 12, 7, 
    13, 8, 14, 41, 15, 9, 14, 6, 
    13, 6, 12, 5, 11, 5, 10, 4, 
    9, 5, 8, 4, 7, 4, 6, 3, 
    5, 4, 4, 4, 3, 3, 2, 4, 
    1, 7, 0, 4, -1, 3, -2, 4, 
    -3, 4, -4, 4, -5, 4, -6, 4, 
    -7, 4, -8, 4, -9, 5, -10, 5, 
    -11, 6, -12, 7, -13, 8, -14, 41, 
    -15, 9, -14, 6, -13, 6, -12, 5, 
    -11, 5, -10, 4, -9, 5, -8, 4, 
    -7, 4, -6, 3, -5, 4, -4, 4, 
    -3, 3, -2, 4, -1, 3, 0 };
  public static final byte[] checkedTable = new byte[] { -121, 1, 0, 0, 104, 1, 0, 
0, 124, 0, 0, 0, 1, 16, 20, 
    15, 8, 14, 7, 13, 6, 12, 5, 
    11, 5, 10, 4, 9, 5, 8, 4, 
    7, 4, 6, 3, 5, 4, 4, 4, 
    3, 3, 2, 4, 1, 7, 0, 4, 
    -1, 3, -2, 4, -3, 4, -4, 4, 
    -5, 4, -6, 4, -7, 4, -8, 4, 
    -9, 5, -10, 5, -11, 6, -12, 7, 
    -13, 8, -14, 41, -15, 9, -14, 6, 
    -13, 6, -12, 5, -11, 5, -10, 4, 
    -9, 5, -8, 4, -7, 4, -6, 3, 
    -5, 4, -4, 4, -3, 3, -2, 4, 
    -1, 7, 0, 4, 1, 3, 2, 4, 
    3, 4, 4, 4, 5, 4, 6, 4, 
    7, 4, 8, 4, 9, 5, 10, 5, 
    11, 6, 12, 7, 13, 8, 14, 20, 
15 };
  public static byte[] itemData = null;
  MessageBox textSource;
  /**
   * Unpacked copy of `checkedTable`, filled by `load`.
   */
  byte[] verifiedData;
  /**
   * Unpacked copy of `checkedYTable`, filled by `load`.
   */
  byte[] verifiedY;
  Random random = new Random();
  
  /**
   * Fills every static table in a fixed order: the two packed tables, then misc.dat sections,
   * caps.dat, skill.dat, color.dat, message 2, and finally the shop, item and level files. Any
   * section loop that meets an unexpected record tag stops early. Rows after that point keep their
   * defaults: null in `miscRecords`, zeros in the other arrays.
   */
  final void load(ByteReader resources, MessageBox messages)
  {
    // 校验并解包内置表
    this.verifiedY = new byte[ByteReader.readInt(checkedYTable, 4)];
    // A failed unpack only prints a message, and loading goes on with whatever the buffer holds.
    if (!ByteReader.unpack(checkedYTable, this.verifiedY)) {
      System.out.println("checksum error!");
    }
    this.verifiedData = new byte[ByteReader.readInt(checkedTable, 4)];
    if (!ByteReader.unpack(checkedTable, this.verifiedData)) {
      System.out.println("checksum error!");
    }
    this.textSource = messages;
    
    byte[] data = resources.loadResource("/misc.dat");
    
    // 文件头中存放各数据段的偏移
    int i = ByteReader.readShort(data, 0);
    
    // The header of misc.dat holds a 2-byte section offset at each of bytes 0, 2, 6, 8, 10, 12,
    // 14, 16 and 18. `i` is the current section base and `j` the cursor within it.
    int j = 0;
    miscCount = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    // Rows are allocated only when their tag matches, so rows after an early break stay null.
    miscRecords = new short[miscCount][];
    for (int n = 0; n < miscCount; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      // Each misc record must carry tag 1.
      if (k != 1) {
        break;
      }
      miscRecords[n] = new short[11];
      int i1 = 0;
      for (int i2 = 0; i2 < 11; i2++) {
        // Fields 4 and 5 are signed shorts and the other nine are unsigned bytes. This gives 9 +
        // 2×2 = 13 bytes, which is why `j` then advances by 13 rather than by `i1`.
        if ((i2 == 4) || (i2 == 5))
        {
          miscRecords[n][i2] = ByteReader.readShort(data, i + j + i1);
          i1 += 2;
        }
        else
        {
          miscRecords[n][i2] = (short)ByteReader.unsignedByte(data[(i + j + i1)]);
          i1++;
        }
      }
      j += 13;
    }
    i = ByteReader.readShort(data, 6);
    
    j = 0;
    j += 2;
    values28 = new short[28];
    for (int k = 0; k < 28; k++)
    {
      values28[k] = ByteReader.readShort(data, i + j);
      j += 2;
    }
    i = ByteReader.readShort(data, 10);
    
    j = 0;
    int m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    entries5 = new short[m][5];
    // Every slot defaults to 10 in column 0 before the records below overwrite selected rows.
    dropTable = new int[256][4];
    for (int n = 0; n < 256; n++) {
      dropTable[n][0] = 10;
    }
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 60) {
        break;
      }
      for (int i1 = 0; i1 < 5; i1++)
      {
        entries5[n][i1] = ByteReader.readShort(data, i + j);
        j += 2;
      }
      for (int i1 = 0; i1 < 4; i1++) {
        // Copies columns 1–4 of the record into the row keyed by column 0. That key must lie in
        // 0..255 or this throws, and a repeated key leaves the later record's values.
        dropTable[entries5[n][0]][i1] = entries5[n][(i1 + 1)];
      } 
    }
    i = ByteReader.readShort(data, 8);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    records4 = new short[m][4];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 21) {
        break;
      }
      records4[n][0] = ByteReader.readShort(data, i + j + 0);
      records4[n][1] = ByteReader.readShort(data, i + j + 2);
      records4[n][2] = ByteReader.readShort(data, i + j + 4);
      records4[n][3] = ByteReader.readShort(data, i + j + 6);
      j += 8;
    }
    i = ByteReader.readShort(data, 2);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    nineFields = new int[m][9];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 20) {
        break;
      }
      // Columns 0 and 1 are widened as unsigned, while columns 2–7 keep the short's sign. Column 8
      // is never written and stays 0.
      nineFields[n][0] = ByteReader.unsignedShort(ByteReader.readShort(data, i + j + 0));
      nineFields[n][1] = ByteReader.unsignedShort(ByteReader.readShort(data, i + j + 2));
      nineFields[n][2] = ByteReader.readShort(data, i + j + 4);
      nineFields[n][3] = ByteReader.readShort(data, i + j + 6);
      nineFields[n][4] = ByteReader.readShort(data, i + j + 8);
      nineFields[n][5] = ByteReader.readShort(data, i + j + 10);
      nineFields[n][6] = ByteReader.readShort(data, i + j + 12);
      nineFields[n][7] = ByteReader.readShort(data, i + j + 14);
      j += 16;
    }
    i = ByteReader.readShort(data, 12);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    pairs65 = new int[m][2];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 65) {
        break;
      }
      pairs65[n][0] = ByteReader.readShort(data, i + j + 0);
      pairs65[n][1] = ByteReader.readShort(data, i + j + 2);
      j += 4;
    }
    i = ByteReader.readShort(data, 14);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    quintets = new int[m][5];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 30) {
        break;
      }
      for (int i1 = 0; i1 < 5; i1++)
      {
        quintets[n][i1] = ByteReader.readShort(data, i + j);
        j += 2;
      }
    }
    i = ByteReader.readShort(data, 16);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    pairs40 = new int[m][2];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 40) {
        break;
      }
      for (int i1 = 0; i1 < 2; i1++)
      {
        pairs40[n][i1] = ByteReader.readShort(data, i + j);
        j += 2;
      }
    }
    i = ByteReader.readShort(data, 18);
    
    j = 0;
    m = ByteReader.unsignedByte(data[(i + 2)]);
    j += 4;
    sevenFields = new int[m][7];
    for (int n = 0; n < m; n++)
    {
      int k = ByteReader.readShort(data, i + j);
      j += 2;
      if (k != 50) {
        break;
      }
      for (int i1 = 0; i1 < 7; i1++)
      {
        sevenFields[n][i1] = ByteReader.readShort(data, i + j);
        j += 2;
      }
    }
    capData = resources.loadResource("/caps.dat");
    skillData = resources.loadResource("/skill.dat");
    
    data = resources.loadResource("/color.dat");
    
    // 每张颜色表: 偏移处为 32767 表示该表不存在
    colorTables = new int[20][][];
    // The first 40 bytes of color.dat hold one 2-byte offset for each of the 20 tables.
    for (int table = 0; table < 20; table++)
    {
      int pos = 0;
      int offset = ByteReader.readShort(data, table * 2);
      if (ByteReader.readShort(data, offset) != 32767)
      {
        // The entry count is a single unsigned byte, so a table has at most 255 entries.
        int count = ByteReader.unsignedByte(data[(offset + 2)]);
        colorTables[table] = new int[count][2];
        pos += 4;
        for (int entry = 0; entry < count; entry++)
        {
          int tag = ByteReader.readShort(data, offset + pos);
          pos += 2;
          // Each entry is tag 10 followed by six bytes: RGB of the first colour, then RGB of the
          // second.
          if (tag != 10) {
            break;
          }
          colorTables[table][entry][0] = packRgb(ByteReader.unsignedByte(data[(offset + pos + 0)]),
              ByteReader.unsignedByte(data[(offset + pos + 1)]),
              ByteReader.unsignedByte(data[(offset + pos + 2)]));
          
          colorTables[table][entry][1] = packRgb(ByteReader.unsignedByte(data[(offset + pos + 3)]),
              ByteReader.unsignedByte(data[(offset + pos + 4)]),
              ByteReader.unsignedByte(data[(offset + pos + 5)]));
          
          pos += 6;
        }
      }
    }
    // The label text comes from message 2 of the supplied `MessageBox`, so `messages` must be
    // ready before `load` is called.
    label = this.textSource.loadMessage(2);
    // 获取 sitem_lv.dat
    shopItemLevelData = resources.loadResource("/sitem_lv.dat");
    // 获取 item.dat
    itemData = resources.loadResource("/item.dat");
    // 获取 shops.dat
    shopData = resources.loadResource("/shops.dat");
    // 获取 lv.dat
    levelData = resources.loadResource("/lv.dat");
  }
  
  /**
   * Packs three 0–255 channels into 0xRRGGBB. For example, (255, 128, 0) gives 0xFF8000 =
   * 16744448.
   */
  private static int packRgb(int red, int green, int blue)
  {
    return red << 16 | green << 8 | blue;
  }
  
  /**
   * Fills `results[0..9]` from level record `index` and returns true on reaching the 32767 end
   * marker. `results` needs at least 10 slots. Every block with opcode 10 rewrites all ten slots,
   * so only the last block counts. An unknown opcode returns false with the slots written so far
   * left in place.
   */
  final boolean rollDrops(int index, int[] results)
  {
    if ((levelData == null) || (results == null)) {
      return false;
    }
    byte[] table = levelData;
    
    // Pointer entries are 2 bytes each, read as unsigned, so record offsets may reach 65535.
    int i = ByteReader.unsignedShort(ByteReader.readShort(table, index << 1));
    boolean running = true;
    while (running) {
      switch (ByteReader.readShort(table, i))
      {
      case 10: 
        i += 2;
        // 每项: 基础值, 随机范围, 出现概率(百分比)
        for (int j = 0; j < 10; j++)
        {
          // Each of the ten 6-byte entries is base, random range and chance. A slot stays 0 when
          // the chance roll fails.
          results[j] = 0;
          
          int k = ByteReader.readShort(table, i + 4);
          int n;
          // `randomInt(100)` yields 0..99, so a chance k succeeds with probability (k+1)/100. A
          // chance of 0 still hits 1 time in 100, and 99 or above always hits.
          if (randomInt(100) <= k)
          {
            n = ByteReader.readShort(table, i + 0);
            int m;
            // With base 5 and range 3, the slot gets 5 + 0..2, that is 5, 6 or 7. A range of 0 or
            // below gives exactly the base.
            if ((m = ByteReader.readShort(table, i + 2)) > 0) {
              results[j] = (n + randomInt(m));
            } else {
              results[j] = n;
            }
          }
          i += 6;
        }
        break;
      case 32767: 
        running = false;
        break;
      default: 
        return false;
      }
    }
    return true;
  }
  
  /**
   * Clears `stats`, tags it with `itemId` in `lifeTime`, then runs the item's opcode stream,
   * setting one field per opcode. It returns true at 32767, and false on an unknown opcode with
   * the fields set so far kept. Offsets inside the stream are absolute positions in item.dat.
   */
  final boolean applyItemProps(int itemId, UnitStats stats, int level)
  {
    if (itemData == null) {
      return false;
    }
    byte[] table = itemData;
    
    int i = ByteReader.unsignedShort(ByteReader.readShort(table, itemId << 1));
    
    // The reset runs before `lifeTime` is set, so fields the item does not mention read as 0
    // rather than keeping the previous item's values.
    resetItem(stats);
    stats.lifeTime = ((short)itemId);
    boolean running = true;
    while (running) {
      switch (ByteReader.readShort(table, i))
      {
      // Besides the 4-byte flags, this opcode fixes `attackRange` at 2 and `reviveTime` at 3.
      case 2: 
        stats.abilityFlags = ByteReader.readInt(table, i + 2);
        stats.attackRange = 2;
        stats.reviveTime = 3;
        i += 6;
        break;
      case 3: 
        stats.flags = ByteReader.readInt(table, i + 2);
        i += 6;
        break;
      case 4: 
        stats.tierFlags = table[(i + 2)];
        // Opcodes 4 and 7 each OR a distinct bit (1 and 2) into `armorClass`, so both together
        // give 3.
        stats.armorClass |= 0x1;
        i += 3;
        break;
      case 5: 
        stats.dodgeChance = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 6: 
        // Opcodes 6 and 9 consume a payload byte they ignore, so the cursor still advances by 3.
        stats.visionRange = 0;
        i += 3;
        break;
      case 7: 
        stats.skillLevel = table[(i + 2)];
        stats.armorClass |= 0x2;
        i += 3;
        break;
      case 8: 
        stats.maxLevel = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 9: 
        stats.sightRadius = 0;
        i += 3;
        break;
      case 10: 
        stats.bonusDefense = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 11: 
        stats.bonusAttack = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 12: 
        stats.summonCount = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 13: 
        stats.wisdom = table[(i + 2)];
        i += 3;
        break;
      case 14: 
        stats.bonusSpeed = ByteReader.readInt(table, i + 2);
        i += 6;
        break;
      case 15: 
        stats.hitChance = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 16: 
        stats.resistance = table[(i + 2)];
        i += 3;
        break;
      case 20: 
        stats.maxHealth = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 21: 
        stats.minDamage = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 22: 
        stats.shotRange = table[i + 2];
        i += 3;
        break;
      case 23: 
        stats.moraleBase = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 24: 
        stats.goldCost = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 25: 
        stats.baseHealth = (byte)ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 26: 
        stats.maxDamage = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 27: 
        stats.attack = table[i + 2];
        i += 3;
        break;
      case 28: 
        stats.defense = table[i + 2];
        i += 3;
        break;
      case 29: 
        stats.maxMana = table[i + 2];
        i += 3;
        break;
      case 31: 
        stats.faction = table[(i + 2)];
        i += 3;
        break;
      case 32: 
        stats.moveRange = table[(i + 2)];
        i += 3;
        break;
      case 33: 
        stats.spellPoints = table[(i + 2)];
        i += 3;
        break;
      case 34: 
        stats.alignment = table[(i + 2)];
        i += 3;
        break;
      case 35: 
        stats.tier = table[(i + 2)];
        i += 3;
        break;
      case 36: 
        stats.speed = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 40: 
        stats.manaCost = table[i + 2];
        i += 3;
        break;
      case 41: 
        stats.experience = ByteReader.readInt(table, i + 2);
        i += 6;
        break;
      case 42: 
        stats.initiative = table[i + 2];
        i += 3;
        break;
      case 71: 
        stats.knowledge = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 72: 
        stats.cost = ((short)ByteReader.unsignedByte(table[(i + 2)]));
        i += 3;
        break;
      case 73: 
        stats.spellMask = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 74: 
        stats.castChance = ByteReader.readShort(table, i + 2);
        i += 4;
        break;
      case 100: 
        // 条件跳转: 达到门槛时跳到指定偏移
        if (level + 1 < table[(i + 2)])
        {
          // Opcode 100 is 7 bytes long: a threshold byte and a 4-byte jump target. Below the
          // threshold it falls through. For example, level 0 with threshold 2 compares 1 < 2 and
          // skips ahead.
          i += 7;
        }
        else
        {
          // At or above the threshold it jumps. Level 1 with threshold 2 compares 2 < 2, finds it
          // false, and continues at the stored offset.
          i = ByteReader.readInt(table, i + 3);
        }
        break;
      case 32767: 
        running = false;
        break;
      default: 
        return false;
      }
    }
    return true;
  }
  
  /**
   * Uses level 0, so only conditional blocks with a threshold of 1 or less take their jump.
   */
  final boolean applyItemProps(int itemId, UnitStats stats)
  {
    return applyItemProps(itemId, stats, 0);
  }
  
  /**
   * Writes (item id, 1) into consecutive rows of `items` for each opcode-1 record of shop
   * `shopId`, and returns how many rows it wrote. `items` needs enough rows, each of length 2 or
   * more. An unknown opcode returns 0 even though rows were already filled.
   */
  static int loadShopItems(int shopId, int[][] items)
  {
    if ((shopData == null) || (items == null)) {
      return 0;
    }
    byte[] table = shopData;
    
    int i = 0;
    int j = ByteReader.unsignedShort(ByteReader.readShort(table, shopId << 1));
    
    boolean running = true;
    while (running) {
      switch (ByteReader.readShort(table, j))
      {
      case 1: 
        items[i][0] = ByteReader.readInt(table, j + 2);
        items[(i++)][1] = 1;
        
        j += 6;
        break;
      case 32767: 
        running = false;
        break;
      default: 
        return 0;
      }
    }
    return i;
  }
  
  /**
   * Clearing the sign bit keeps the result in 0..bound-1. The callers here pass 100 or a range
   * already checked to be above 0, so the modulo never sees zero.
   */
  private int randomInt(int bound)
  {
    return (this.random.nextInt() & 0x7FFFFFFF) % bound;
  }
  
  /**
   * Zeroes every field that `applyItemProps` can set, including `lifeTime` and `armorClass`, so no
   * values carry over from one item to the next.
   */
  static void resetItem(UnitStats stats)
  {
    stats.lifeTime = 0;
    stats.abilityFlags = 0;
    stats.flags = 0;
    stats.bonusSpeed = 0;
    stats.tierFlags = 0;
    stats.dodgeChance = 0;
    stats.hitChance = 0;
    stats.visionRange = 0;
    stats.skillLevel = 0;
    stats.maxLevel = 0;
    stats.sightRadius = 0;
    stats.armorClass = 0;
    stats.bonusDefense = 0;
    stats.bonusAttack = 0;
    stats.summonCount = 0;
    stats.wisdom = 0;
    stats.resistance = 0;
    stats.maxHealth = 0;
    stats.minDamage = 0;
    stats.shotRange = 0;
    stats.moraleBase = 0;
    stats.goldCost = 0;
    stats.baseHealth = 0;
    stats.maxDamage = 0;
    stats.attack = 0;
    stats.manaCost = 0;
    stats.initiative = 0;
    stats.defense = 0;
    stats.maxMana = 0;
    stats.faction = 0;
    stats.moveRange = 0;
    stats.spellPoints = 0;
    stats.alignment = 0;
    stats.tier = 0;
    stats.speed = 0;
    stats.experience = 0;
    stats.knowledge = 0;
    stats.cost = 0;
    stats.spellMask = 0;
    stats.castChance = 0;
  }
}
