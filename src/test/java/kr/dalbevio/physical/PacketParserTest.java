package kr.dalbevio.physical;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketParserTest {
    private final List<String> packets = new ArrayList<>();
    private final PacketParser parser = new PacketParser(
            (type, buffer, length, time) -> packets.add(type + " " + Arrays.toString(Arrays.copyOf(buffer, length)) + " " + time));

    private void feed(long time, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        parser.onData(data, data.length, time);
    }

    @Test
    public void framesAreFoundInTheStreamAndBrokenOnesDropped() {
        // Noise, then a frame split over two reads: it takes the time of the read that ends it.
        feed(1, 0x00, 0xaa, 0x00, 0xaa, 0x55, 7, 6, 1, 2);
        feed(2, 3, 0x0d, 0x0a);
        // A frame that does not end in CR LF, and one longer than 120 bytes, are dropped.
        feed(3, 0xaa, 0x55, 6, 20, 9, 9, 0x0d, 0x0d, 0x0a);
        byte[] tooLong = new byte[129];
        tooLong[0] = (byte) 0xaa;
        tooLong[1] = 0x55;
        tooLong[2] = 127;
        tooLong[3] = 31;
        tooLong[127] = 0x0d;
        tooLong[128] = 0x0a;
        parser.onData(tooLong, tooLong.length, 4);
        feed(5, 0xaa, 0x55, 5, 31, 4, 0x0d, 0x0a);
        assertEquals(List.of("6 [1, 2, 3] 2", "31 [4] 5"), packets);
    }
}
