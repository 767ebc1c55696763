/*
 * Carries byte frames to a decoding server over one lazily opened TCP socket. Each frame is
 * prefixed with a two-byte big-endian length, and one length-prefixed reply is read back for it.
 * Host and port are static, shared by every instance, and must be set by setServer before the
 * first send. An I/O failure closes the socket and surfaces as a CardException, and the next send
 * opens a fresh connection.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import cn.zaltalor.sdk.wiiauth.util.dkble.exception.CardException;

/**
 * 与云解码服务器的一次会话（TCP）：每条消息前加 2 字节大端长度，发一帧收一帧。
 * 服务器地址由宿主用 setServer 设置。
 */
public class ApduTransceiver {
    private static final int TIMEOUT_MS = 10000;
    private static String serverHost;
    private static int serverPort;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public static void setServer(String host, int port) {
        serverHost = host;
        serverPort = port;
    }

    /** 发送一帧并返回服务器的应答；首次调用时建立连接 */
    public byte[] send(byte[] frame) throws CardException {
        try {
            if (socket == null) {
                if (serverHost == null) {
                    throw new CardException("未设置云解码服务器");
                }
                socket = new Socket();
                socket.connect(new InetSocketAddress(serverHost, serverPort), TIMEOUT_MS);
                // The 10 s timeout bounds both connecting and each blocking read of a reply.
                socket.setSoTimeout(TIMEOUT_MS);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
            }
            // writeShort sends the low 16 bits big-endian, so a 300-byte frame goes out as 01 2C
            // followed by its bytes.
            out.writeShort(frame.length);
            out.write(frame);
            out.flush();
            // The reply length is read unsigned, from 0 to 65535. readFully then blocks until that
            // many bytes arrive or the timeout fires.
            byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            return reply;
        } catch (IOException e) {
            // Clearing the socket here makes the next send reconnect instead of reusing a broken
            // stream.
            close();
            throw new CardException("云解码服务器通信失败：" + e.getMessage());
        }
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
