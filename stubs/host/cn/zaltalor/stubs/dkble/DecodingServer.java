// Stand-in: the cloud ID-card decoding server behind ApduTransceiver. It listens on 127.0.0.1
// (2-byte length before each message), drives the card through the relayed frames (READ BINARY
// APDUs framed 0x04 + 2-byte length) and answers with the card's data encrypted under the session
// key that came with the first frame (AES, framed 0x03 + 2-byte length), or with a 2-byte error
// when the first frame is no ID card's or the card answers with an error.
package cn.zaltalor.stubs.dkble;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecodingServer implements Closeable {
    private static final int CHUNK = 0xE0;
    private static final byte[] ERROR = {0x6F, 0x00};
    private final ServerSocket server;

    public DecodingServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> session(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] first = read(in);// ATQB + 16 字节会话密钥
            if (first.length < 17 || first[0] != 0x50) {
                write(out, ERROR);
                return;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int total = 4;// 先读长度头，再按头里的文字与照片长度读完
            while (data.size() < total) {
                int offset = data.size();
                write(out, frame((byte) 0x04, new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset,
                        (byte) Math.min(CHUNK, total - offset)}));
                byte[] r = read(in);
                if (r.length <= 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
                    write(out, ERROR);
                    return;
                }
                data.write(r, 0, r.length - 2);
                if (total == 4 && data.size() >= 4) {
                    byte[] head = data.toByteArray();
                    total = 4 + (((head[0] & 0xff) << 8) | (head[1] & 0xff)) + (((head[2] & 0xff) << 8) | (head[3] & 0xff));
                }
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(first, first.length - 16, first.length), "AES"));
            write(out, frame((byte) 0x03, cipher.doFinal(data.toByteArray())));
        } catch (IOException | GeneralSecurityException ignored) {
            // 客户端断开或超时：会话结束
        }
    }

    private static byte[] frame(byte type, byte[] body) {
        byte[] frame = new byte[3 + body.length];
        frame[0] = type;
        frame[1] = (byte) (body.length >> 8);
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readUnsignedShort()];
        in.readFully(message);
        return message;
    }

    private static void write(DataOutputStream out, byte[] message) throws IOException {
        out.writeShort(message.length);
        out.write(message);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
