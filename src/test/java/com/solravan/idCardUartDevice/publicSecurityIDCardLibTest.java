/*
 * Checks that HdosIdUnpack returns only the data a serial frame carries, and null when the frame
 * is broken.
 */
package com.solravan.idCardUartDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class publicSecurityIDCardLibTest {
    // AA AA AA 96 69 | 00 07 | 00 00 90 | 01 02 03 | XOR(00 07 .. 03) = 97
    private static byte[] frame() {
        return new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x07,
                0x00, 0x00, (byte) 0x90, 0x01, 0x02, 0x03, (byte) 0x97};
    }

    @Test
    public void unpacksTheCarriedData() {
        assertArrayEquals(new byte[]{1, 2, 3}, new publicSecurityIDCardLib().HdosIdUnpack(frame(), "SAM"));
    }

    @Test
    public void refusesABrokenFrame() {
        publicSecurityIDCardLib lib = new publicSecurityIDCardLib();
        byte[] badSum = frame();
        // Each copy breaks one rule. Flipping the last byte spoils the XOR, the fourth header byte
        // 0x96 becomes 0, and a length of 8 claims one byte more than the frame holds.
        badSum[13] ^= 1;
        byte[] badHead = frame();
        badHead[3] = 0x00;
        byte[] tooLong = frame();
        tooLong[6] = 0x08;
        assertNull(lib.HdosIdUnpack(badSum, "SAM"));
        assertNull(lib.HdosIdUnpack(badHead, "SAM"));
        assertNull(lib.HdosIdUnpack(tooLong, "SAM"));
    }
}
