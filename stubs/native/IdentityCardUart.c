/*
 * Stand-in for the vendor's native library "IdentityCardUart" (cannot be had): it unpacks a serial
 * ID-card reader's reply frame for publicSecurityIDCardLib.HdosIdUnpack.
 * Frame: AA AA AA 96 69 | length (2 bytes, big-endian, counts what follows) | SW1 SW2 SW3 | data | XOR
 * checksum over length..data. Returns the data, or null when the header, length or checksum is wrong.
 * SAMID is not used.
 */
#include <jni.h>

#define HEAD_LEN 5
#define LEN_LEN 2
#define SW_LEN 3

static const unsigned char HEAD[HEAD_LEN] = {0xAA, 0xAA, 0xAA, 0x96, 0x69};

JNIEXPORT jbyteArray JNICALL
Java_com_solravan_idCardUartDevice_publicSecurityIDCardLib_HdosIdUnpack(JNIEnv *env, jobject thiz,
                                                                        jbyteArray pRecvData, jstring SAMID) {
    if (pRecvData == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, pRecvData);
    if (n < HEAD_LEN + LEN_LEN + SW_LEN + 1) {
        return NULL;
    }
    jbyte *buf = (*env)->GetByteArrayElements(env, pRecvData, NULL);
    if (buf == NULL) {
        return NULL;
    }
    const unsigned char *p = (const unsigned char *) buf;
    jbyteArray out = NULL;
    int i;
    for (i = 0; i < HEAD_LEN; i++) {
        if (p[i] != HEAD[i]) {
            goto done;
        }
    }
    int len = (p[HEAD_LEN] << 8) | p[HEAD_LEN + 1];
    // 长度含状态字与校验字节，且不能超出收到的字节数
    if (len < SW_LEN + 1 || HEAD_LEN + LEN_LEN + len > n) {
        goto done;
    }
    int end = HEAD_LEN + LEN_LEN + len - 1; // 校验字节的位置
    unsigned char sum = 0;
    for (i = HEAD_LEN; i < end; i++) {
        sum ^= p[i];
    }
    if (sum != p[end]) {
        goto done;
    }
    int start = HEAD_LEN + LEN_LEN + SW_LEN;
    out = (*env)->NewByteArray(env, end - start);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, end - start, buf + start);
    }
done:
    (*env)->ReleaseByteArrayElements(env, pRecvData, buf, JNI_ABORT);
    return out;
}
