/*
 * Builds 16-byte identifiers from a strictly increasing millisecond-based value in the first eight
 * bytes and clock time mixed with random bits in the last eight.
 */
package vn.bravotra.uuid;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

public class UUID {
    private long l, h;
    private static long lastCurrentTime;

    public UUID() {
        l = System.currentTimeMillis();

        // keep the time part strictly increasing across instances
        synchronized(UUID.class) {
            if(l > lastCurrentTime) {
                lastCurrentTime = l;
            } else {
                // If lastCurrentTime is already 1000 and the clock reads 1000 again, l becomes
                // 1001, so l can run ahead of the clock.
                l = ++lastCurrentTime;
            }
        }

        h = System.currentTimeMillis() ^ Double.doubleToRawLongBits(Math.random());
    }


    public byte[] toByteArray() {
        byte[] bArray = new byte[16];
        ByteBuffer bBuffer = ByteBuffer.wrap(bArray);
        LongBuffer lBuffer = bBuffer.asLongBuffer();
        lBuffer.put(0, l);
        lBuffer.put(1, h);
        return bBuffer.array();
    }
}
