/*
 * Loads the IdentityCardUart native library and declares one native byte-array method.
 */
package com.solravan.idCardUartDevice;

public class publicSecurityIDCardLib {
    public final native byte[] HdosIdUnpack(byte[] pRecvData, String SAMID);
    static {
        System.loadLibrary("IdentityCardUart");
    }
}
