/*
 * Static helpers that pack and unpack big-endian values in byte arrays. Each method takes a start
 * offset and handles exactly as many items as the given array holds. It returns the offset just
 * past the last byte it touched, so calls can be chained to build or parse one buffer. Strings are
 * stored as a 4-byte length followed by bytes in the platform default charset, and measureStrings
 * gives the size writeStrings will need. A buffer too short for the items raises an index
 * exception.
 */
package org.welmetra.android.action;

final class ByteCodec
{

    /**
     * Masking turns a stored byte 0xF0, which Java reads as -16, into 240.
     */
    static int readUnsignedByte(byte buffer[], int pos)
    {
        return buffer[pos] & 0xff;
    }

    /**
     * For example, v = 258 writes 00 00 01 02 and returns pos + 4.
     */
    static int writeInt(byte buffer[], int pos, int v)
    {
        buffer[pos++] = (byte)(v >> 24 & 0xff);
        buffer[pos++] = (byte)(v >> 16 & 0xff);
        buffer[pos++] = (byte)(v >> 8 & 0xff);
        buffer[pos++] = (byte)(v & 0xff);
        return pos;
    }

    /**
     * Each float is written as its IEEE-754 bit pattern, most significant byte first, so 1.0f
     * becomes 3F 80 00 00. The returned offset is pos + 4 * values.length.
     */
    static int writeFloats(byte buffer[], int pos, float values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            float f = values[j];
            int i1 = Float.floatToIntBits(f);
            buffer[pos++] = (byte)(i1 >> 24 & 0xff);
            buffer[pos++] = (byte)(i1 >> 16 & 0xff);
            buffer[pos++] = (byte)(i1 >> 8 & 0xff);
            buffer[pos++] = (byte)(i1 & 0xff);
        }

        return pos;
    }

    static int readUnsignedBytes(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
            values[j] = buffer[pos++] & 0xff;

        return pos;
    }

    /**
     * Each string's length is read with readInt and then that many bytes are decoded. A negative
     * or oversized length throws.
     */
    static int readStrings(byte buffer[], int pos, String strings[])
    {
        int i = strings.length;
        for(int j = 0; j < i; j++)
        {
            int k = readInt(buffer, pos);
            pos += 4;
            strings[j] = new String(buffer, pos, k);
            pos += k;
        }

        return pos;
    }

    /**
     * Counts 4 bytes plus the encoded length for each string, so {"ab", "c"} gives 4+2+4+1 = 11.
     * It uses the same getBytes() as writeStrings, so the two sizes agree.
     */
    static int measureStrings(String strings[])
    {
        int result = 0;
        int i = strings.length;
        for(int j = 0; j < i; j++)
        {
            String s = strings[j];
            result += 4;
            result += s.getBytes().length;
        }

        return result;
    }

    /**
     * The top byte needs no mask because shifting left by 24 pushes its sign-extension bits out of
     * the int.
     */
    static int readInt(byte buffer[], int i)
    {
        int result = buffer[i++] << 24;
        result |= (buffer[i++] & 0xff) << 16;
        result |= (buffer[i++] & 0xff) << 8;
        result |= buffer[i++] & 0xff;
        return result;
    }

    /**
     * Only the low 8 bits of each value are kept, so 300 is written as 0x2C.
     */
    static int writeBytes(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int k = values[j];
            buffer[pos++] = (byte)(k & 0xff);
        }

        return pos;
    }

    static int writeStrings(byte buffer[], int pos, String strings[])
    {
        int i = strings.length;
        for(int j = 0; j < i; j++)
        {
            String s = strings[j];
            byte abyte1[] = s.getBytes();
            int k = abyte1.length;
            pos = writeInt(buffer, pos, k);
            System.arraycopy(abyte1, 0, buffer, pos, k);
            pos += k;
        }

        return pos;
    }

    /**
     * The first byte is not masked, so the result is sign-extended: FF FE reads as -2, whereas
     * readUnsignedShorts reads the same bytes as 65534.
     */
    static int readShorts(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int result = buffer[pos++] << 8;
            result |= buffer[pos++] & 0xff;
            values[j] = result;
        }

        return pos;
    }

    /**
     * Only the low 16 bits are kept, so -2 is written as FF FE.
     */
    static int writeShorts(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int k = values[j];
            buffer[pos++] = (byte)(k >> 8 & 0xff);
            buffer[pos++] = (byte)(k & 0xff);
        }

        return pos;
    }

    static int readUnsignedShorts(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int result = (buffer[pos++] & 0xff) << 8;
            result |= buffer[pos++] & 0xff;
            values[j] = result;
        }

        return pos;
    }

    static int writeShortsUnsigned(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int k = values[j];
            buffer[pos++] = (byte)(k >> 8 & 0xff);
            buffer[pos++] = (byte)(k & 0xff);
        }

        return pos;
    }

    static int readInts(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int result = buffer[pos++] << 24;
            result |= (buffer[pos++] & 0xff) << 16;
            result |= (buffer[pos++] & 0xff) << 8;
            result |= buffer[pos++] & 0xff;
            values[j] = result;
        }

        return pos;
    }

    static int writeInts(byte buffer[], int pos, int values[])
    {
        int i = values.length;
        for(int j = 0; j < i; j++)
        {
            int k = values[j];
            buffer[pos++] = (byte)(k >> 24 & 0xff);
            buffer[pos++] = (byte)(k >> 16 & 0xff);
            buffer[pos++] = (byte)(k >> 8 & 0xff);
            buffer[pos++] = (byte)(k & 0xff);
        }

        return pos;
    }
}
