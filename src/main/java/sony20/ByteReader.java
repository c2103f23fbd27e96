package sony20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * The platform's canvas base: little-endian reads of resource bytes, the run-length formats of the
 * packed tables and map files, and the key state that the game polls once a tick.
 */
public abstract class ByteReader extends Canvas
{
    /** Key ids are 64 + a MIDP game action or 64 + a raw key code. */
    protected final boolean[] keysDown = new boolean[128];
    protected final boolean[] keysHit = new boolean[128];

    public static short readShort(byte[] data, int pos)
    {
        return (short)((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    public static int unsignedByte(byte value)
    {
        return value & 0xff;
    }

    public static int unsignedShort(short value)
    {
        return value & 0xffff;
    }

    public static int complement(int value)
    {
        return ~value;
    }

    public final byte[] loadResource(String name)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                data.write(buffer, 0, read);
            }
            in.close();
            return data.toByteArray();
        }
        catch (Exception e)
        {
            System.out.println("resource missing: ".concat(name));
            return null;
        }
    }

    /**
     * Int at 0 is the checksum, int at 4 the unpacked size, int at 8 the packed length; (count,
     * value) byte pairs follow from 12. Returns whether the signed sum of the packed bytes matches.
     */
    public static boolean unpack(byte[] packed, byte[] out)
    {
        int length = readInt(packed, 8);
        byte[] runs = new byte[length];
        System.arraycopy(packed, 12, runs, 0, length);
        decompress(runs, length, out);
        int sum = 0;
        for (int i = 0; i < length; i++)
        {
            sum += runs[i];
        }
        return sum == readInt(packed, 0);
    }

    /** Expands (count, value) byte pairs of in[0..length) into out and returns the bytes written. */
    public static int decompress(byte[] in, int length, byte[] out)
    {
        int written = 0;
        for (int i = 0; i + 1 < length; i += 2)
        {
            for (int n = in[i] & 0xff; n > 0; n--)
            {
                out[written++] = in[i + 1];
            }
        }
        return written;
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException
    {
        int done = 0;
        while (done < buffer.length)
        {
            int read = in.read(buffer, done, buffer.length - done);
            if (read < 0)
            {
                throw new IOException("end of stream");
            }
            done += read;
        }
    }

    public static void skip(InputStream in, int count) throws IOException
    {
        while (count > 0)
        {
            long skipped = in.skip(count);
            if (skipped <= 0)
            {
                if (in.read() < 0)
                {
                    throw new IOException("end of stream");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static String decodeString(byte[] bytes) throws IOException
    {
        return new String(bytes, "UTF-8");
    }

    /** Held now. */
    public final boolean isKeyDown(int id)
    {
        return keysDown[id];
    }

    /** Pressed since the last tick. */
    public final boolean isKeyHit(int id)
    {
        return keysHit[id];
    }

    protected void keyPressed(int keyCode)
    {
        setKey(64 + keyCode, true);
        setKey(64 + getGameAction(keyCode), true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(64 + keyCode, false);
        setKey(64 + getGameAction(keyCode), false);
    }

    private void setKey(int id, boolean down)
    {
        if (id >= 0 && id < keysDown.length)
        {
            keysDown[id] = down;
            keysHit[id] |= down;
        }
    }
}
