// Stand-in: a second-generation ID card (ISO14443-B) for the stand-in BLE reader. It holds its
// fields and portrait in the agreed IdCardData raw format and serves them to READ BINARY APDUs.
package cn.zaltalor.stubs.dkble;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class IdCard {
    /** 姓名、性别、民族、出生、住址、号码、签发机关、起始、截止、保留：各字段的字符数 */
    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
    /** ATQB：0x50 + PUPI + 应用数据 + 协议信息 */
    final byte[] atqb = {0x50, 0x1d, 0x2c, 0x3b, 0x4a, 0, 0, 0, 0, 0, (byte) 0x81, (byte) 0x81};
    /** 卡内数据：文字长度(2) + 照片长度(2) + 文字(UTF-16LE) + 照片(PNG) */
    public final byte[] data;

    /** fields: 姓名、性别码、民族码、出生日期、住址、公民身份号码、签发机关、有效期起、有效期止 */
    public IdCard(String... fields) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WIDTHS.length; i++) {
            String field = i < fields.length ? fields[i] : "";
            text.append(field);
            for (int pad = field.length(); pad < WIDTHS[i]; pad++) {
                text.append(' ');
            }
        }
        byte[] words = text.toString().getBytes(StandardCharsets.UTF_16LE);
        byte[] photo = portrait();
        data = new byte[4 + words.length + photo.length];
        data[0] = (byte) (words.length >> 8);
        data[1] = (byte) words.length;
        data[2] = (byte) (photo.length >> 8);
        data[3] = (byte) photo.length;
        System.arraycopy(words, 0, data, 4, words.length);
        System.arraycopy(photo, 0, data, 4 + words.length, photo.length);
    }

    /** 102x126 的证件照：浅底色上一张脸 */
    private static byte[] portrait() throws IOException {
        BufferedImage image = new BufferedImage(102, 126, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEF3F8));
        g.fillRect(0, 0, 102, 126);
        g.setColor(new Color(0xE0B090));
        g.fillOval(26, 24, 50, 64);
        g.fillRect(20, 96, 62, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** READ BINARY（00 B0 偏移 Le）读卡内数据；其余指令不支持 */
    byte[] transceive(byte[] apdu) {
        if (apdu.length != 5 || apdu[0] != 0 || apdu[1] != (byte) 0xB0) {
            return new byte[]{0x6D, 0x00};
        }
        // P1's top bit is masked off, so an APDU with that bit set still reads from the offset in
        // P1's low seven bits and P2, whereas under ISO 7816-4 a set top bit makes READ BINARY
        // address a short EF identifier.
        int offset = ((apdu[2] & 0x7f) << 8) | (apdu[3] & 0xff);
        int length = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
        if (offset >= data.length) {
            return new byte[]{0x6B, 0x00};
        }
        // A read that runs past the end of the data returns only the remaining bytes, followed by
        // 90 00. ISO 7816-4 also allows a card to answer 62 82 when the end of the file comes
        // before Le bytes have been read.
        byte[] response = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + length) + 2);
        response[response.length - 2] = (byte) 0x90;
        response[response.length - 1] = 0x00;
        return response;
    }
}
