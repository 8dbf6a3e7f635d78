/*
 * Builds one battle unit from a type number. Types 21 and 22 get fixed stats and images. Other
 * types get a level drawn from a seeded random value, per-type stat formulas, and a frame set read
 * from a monster image pack. Images come from .mpng packs read in order by loadFrames() or
 * loadImage(). resetState() and setBaseHeight() later adjust values the constructor already set.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class MonsterSprite
{
    public int level;
    public int[] stats;
    public int[] flags;
    public int[] counters;
    public byte hitPending;
    public byte hitEffect;
    public int speed;
    public int hp;
    public byte state;
    public Image[] frames;

    /**
     * stats[2] is first set from heightClass (0 gives 60, 1 gives 90, 2 gives 120, 3 gives 150,
     * other values leave 0), then overwritten for types 21 and 22. stats[8] and stats[12] start
     * equal for every type.
     */
    MonsterSprite(int monsterType, int heightClass, int baseLevel)
    {
        stats = new int[15];
        flags = new int[] { 99, 0, 0 };
        counters = new int[] { 0, 0, 0, 0 };
        stats[4] = monsterType;
        stats[6] = heightClass;
        if (heightClass == 0)
        {
            stats[2] = 60;
        }
        else if (heightClass == 1)
        {
            stats[2] = 90;
        }
        else if (heightClass == 2)
        {
            stats[2] = 120;
        }
        else if (heightClass == 3)
        {
            stats[2] = 150;
        }
        if (monsterType == 21)
        {
            level = 1;
            stats[2] = 60;
            stats[8] = 390;
            stats[12] = 390;
            stats[9] = 0;
            stats[10] = 0;
            stats[13] = -50;
            frames = new Image[4];
            // Each call reopens the same pack and reads it from the start, so these four images
            // cost four passes through at least 86 entries each.
            frames[0] = loadImage("/image/map/map_tile_20_2", 85);
            frames[1] = loadImage("/image/map/map_tile_20_2", 86);
            frames[2] = loadImage("/image/map/map_tile_20_2", 95);
            frames[3] = loadImage("/image/map/map_tile_20_2", 96);
        }
        else if (monsterType == 22)
        {
            level = 1;
            stats[2] = 210;
            stats[8] = 100;
            stats[12] = 100;
            stats[9] = 0;
            stats[10] = 0;
            stats[13] = -50;
            frames = new Image[2];
            frames[0] = loadImage("/image/action/prologue", 2);
            frames[1] = loadImage("/image/action/prologue", 3);
        }
        else
        {
            setupMonster(monsterType, baseLevel);
        }
    }

    /**
     * When AccessGuard reports locked, this returns before any stat or frame is set, leaving
     * frames null and the stats at zero.
     */
    void setupMonster(int monsterType, int baseLevel)
    {
        if (AccessGuard.isLocked() == true)
        {
            return;
        }
        int lastFrame = 0;
        // The level is at least 4. Because randomInt(2) gives 0, 1 or 2, the result runs from
        // baseLevel+1 to baseLevel+3; for example, baseLevel 1 is raised to 3 and the level falls
        // between 4 and 6.
        if (baseLevel < 3)
        {
            baseLevel = 3;
        }
        level = baseLevel + 1 + randomInt(2);
        // Each type sets a last frame index and stat formulas linear in level; for example, type 1
        // at level 5 gets stats[8] 135, stats[9] 20 and stats[10] 10. A type not listed keeps zero
        // stats and lastFrame 0, so a single frame is loaded.
        switch (monsterType)
        {
        case 1:
            lastFrame = 3;
            stats[8] = 55 + level * 16;
            stats[9] = 10 + level * 2;
            stats[10] = 5 + level * 1;
            stats[13] = -60;
            stats[14] = 31;
            break;
        case 2:
            lastFrame = 4;
            stats[8] = 25 + level * 12;
            stats[9] = 8 + level * 2;
            stats[10] = 4 + level * 1;
            stats[13] = -62;
            stats[14] = 12;
            break;
        case 3:
            lastFrame = 5;
            stats[8] = 25 + level * 8;
            stats[9] = 5 + level * 2;
            stats[10] = 3 + level * 1;
            stats[13] = -27;
            stats[14] = 10;
            break;
        case 4:
            lastFrame = 5;
            stats[8] = 35 + level * 14;
            stats[9] = 10 + level * 2;
            stats[10] = 5 + level * 1;
            stats[13] = -34;
            stats[14] = 18;
            break;
        case 5:
            lastFrame = 5;
            stats[8] = 60 + level * 18;
            stats[9] = 15 + level * 1;
            stats[10] = 18 + level * 2;
            stats[13] = -34;
            stats[14] = 22;
            break;
        case 6:
            lastFrame = 3;
            stats[8] = 70 + level * 10;
            stats[9] = 7 + level * 2;
            stats[10] = 2 + level * 1;
            stats[13] = -27;
            stats[14] = 15;
            break;
        case 7:
            lastFrame = 4;
            stats[8] = 65 + level * 15;
            stats[9] = 13 + level * 2;
            stats[10] = 12 + level * 2;
            stats[13] = -34;
            stats[14] = 38;
            break;
        case 8:
            lastFrame = 3;
            stats[8] = 50 + level * 16;
            stats[9] = 14 + level * 2;
            stats[10] = 13 + level * 2;
            stats[13] = -42;
            stats[14] = 20;
            break;
        case 9:
            lastFrame = 6;
            stats[8] = 75 + level * 19;
            stats[9] = 17 + level * 2;
            stats[10] = 9 + level * 1;
            stats[13] = -45;
            stats[14] = 24;
            break;
        case 10:
            lastFrame = 7;
            stats[8] = 90 + level * 22;
            stats[9] = 20 + level * 2;
            stats[10] = 11 + level * 1;
            stats[13] = -46;
            stats[14] = 31;
            break;
        case 11:
            lastFrame = 5;
            stats[8] = 85 + level * 20;
            stats[9] = 22 + level * 2;
            stats[10] = 24 + level * 2;
            stats[13] = -44;
            stats[14] = 25;
            break;
        case 12:
            lastFrame = 7;
            stats[8] = 90 + level * 23;
            stats[9] = 25 + level * 2;
            stats[10] = 18 + level * 1;
            stats[13] = -43;
            stats[14] = 42;
            break;
        case 13:
            lastFrame = 7;
            stats[8] = 100 + level * 28;
            stats[9] = 27 + level * 2;
            stats[10] = 20 + level * 1;
            stats[13] = -44;
            stats[14] = 52;
            break;
        case 14:
            lastFrame = 5;
            stats[8] = 95 + level * 30;
            stats[9] = 20 + level * 1;
            stats[10] = 25 + level * 2;
            stats[13] = -43;
            stats[14] = 63;
            break;
        case 15:
            lastFrame = 7;
            stats[8] = 110 + level * 38;
            stats[9] = 28 + level * 2;
            stats[10] = 25 + level * 2;
            stats[13] = -55;
            stats[14] = 58;
            break;
        case 16:
            lastFrame = 7;
            stats[8] = 120 + level * 45;
            stats[9] = 30 + level * 2;
            stats[10] = 20 + level * 1;
            stats[13] = -55;
            stats[14] = 60;
            break;
        case 17:
            lastFrame = 3;
            stats[8] = 150 + level * 65;
            stats[9] = 28 + level * 1;
            stats[10] = 32 + level * 3;
            stats[13] = -47;
            stats[14] = 70;
            break;
        case 18:
            lastFrame = 6;
            stats[8] = 200 + level * 80;
            stats[9] = 35 + level * 3;
            stats[10] = 25 + level * 2;
            stats[13] = -58;
            stats[14] = 75;
            break;
        case 19:
            lastFrame = 8;
            stats[8] = 250 + level * 130;
            stats[9] = 38 + level * 3;
            stats[10] = 32 + level * 3;
            stats[13] = -55;
            stats[14] = 90;
            break;
        case 20:
            lastFrame = 3;
            stats[8] = 300 + level * 200;
            stats[9] = 40 + level * 3;
            stats[10] = 40 + level * 3;
            stats[13] = -50;
            stats[14] = 100;
            break;
        }
        stats[12] = stats[8];
        // The array holds lastFrame+1 images, entries 0 to lastFrame of the type's pack.
        frames = new Image[lastFrame + 1];
        loadFrames(frames, "/image/monster/mon_" + monsterType, 0, lastFrame, 0);
    }

    /**
     * Puts the unit back to its start state: standing, no order pending.
     */
    void resetState()
    {
        // Only index 0 of stats is cleared; level-based stats, hp and speed keep their values.
        stats[0] = 0;
        hitPending = 0;
        hitEffect = 0;
        // A new array replaces the old one instead of zeroing it, so any caller still holding the
        // old counters keeps its values.
        counters = new int[] { 0, 0, 0, 0 };
    }

    /**
     * A unit with stats[9] and stats[10] both 0, such as type 21 or 22, gets 100 whatever its
     * heightClass. Other units get 140 to 230 in steps of 30 by heightClass, and a heightClass
     * outside 0 to 3 leaves stats[2] unchanged.
     */
    void setBaseHeight()
    {
        if (stats[9] == 0 && stats[10] == 0)
        {
            stats[2] = 100;
        }
        else if (stats[6] == 0)
        {
            stats[2] = 140;
        }
        else if (stats[6] == 1)
        {
            stats[2] = 170;
        }
        else if (stats[6] == 2)
        {
            stats[2] = 200;
        }
        else if (stats[6] == 3)
        {
            stats[2] = 230;
        }
    }

    // An .mpng pack holds images one after another, each as a 16-bit little-endian length and the image bytes.
    void loadFrames(Image[] images, String path, int first, int last, int offset)
    {
        InputStream stream = null;
        byte[] data = null;
        // Entries are read from the start of the pack, so the pack's first image lands at
        // offset+first. Slots already filled are not replaced, but their bytes are still read so
        // the stream stays lined up on the next entry.
        stream = ResourceLoader.getResourceAsStream(getClass(), path + ".mpng");
        try
        {
            for (int index = first; index <= last; index++)
            {
                int low = stream.read();
                int high = stream.read();
                // For example, bytes 0x34 then 0x12 give 0x1234, which is 4660 bytes. At the end
                // of the pack read() returns -1, the length becomes -1, and the array allocation
                // throws.
                int length = high << 8 | low;
                data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                if (images[(offset + index)] == null)
                {
                    images[(offset + index)] = Image.createImage(data, 0, length);
                }
                data = null;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Any exception ends the loop silently and leaves later slots null; the stream is
            // still closed here, and a collection is requested to free the read buffers.
            if (stream != null)
            {
                try
                {
                    stream.close();
                    stream = null;
                    System.gc();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Returns entry imageIndex of the pack by reading and discarding every earlier entry, so the
     * cost grows with the index. It returns null if the pack ends early or any read or decode
     * fails.
     */
    public Image loadImage(String path, int imageIndex)
    {
        Image image = null;
        InputStream stream = null;
        byte[] data = null;
        stream = ResourceLoader.getResourceAsStream(getClass(), path + ".mpng");
        try
        {
            for (int index = 0; index <= imageIndex; index++)
            {
                int low = stream.read();
                int high = stream.read();
                int length = high << 8 | low;
                data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                if (index == imageIndex)
                {
                    image = Image.createImage(data, 0, length);
                }
                data = null;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                    stream = null;
                    System.gc();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return image;
    }

    int randomInt(int range)
    {
        // A new Random is built from AccessGuard.getSeed() on each call, so the result depends
        // only on that seed.
        Random random = new Random(AccessGuard.getSeed());
        // Takes the top 16 bits of the first int, giving 0 to 65535.
        int value = random.nextInt() >>> 16 & 0xFFFF;
        // This divides by 65535/range instead of taking a remainder, so the result can reach
        // range: for range 2 the divisor is 32767, and 65534 or 65535 give 2. range must lie
        // between 1 and 65535, since 0 or a larger value makes the divisor 0.
        return value / (65535 / range);
    }
}
