/*
 * Builds and parses the byte frames that carry text messages, laid out as a two-byte length, a
 * one-byte checksum, one flag byte and the body. The string constructor encodes the text and, when
 * a key is given, encrypts it with a jasypt BasicTextEncryptor password. The byte constructor
 * reverses these steps, checks the checksum and decrypts when the flag is non-zero. Neither
 * constructor throws: each sets valid instead, and getFrame and getText expose the result.
 */
package com.normetia.plexfit.protocol;

import com.normetia.plexfit.UIHelper.ByteHexUtils;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.util.text.BasicTextEncryptor;

import java.nio.charset.Charset;

public class Frame {
    public int lengthWidth = 2;
    public int checksumSize = 1;
    public int flagWidth = 1;
    public boolean valid = false;

    private byte[] frame;
    private String msg;
    private byte[] data;
    private byte[] payload;

    public Frame(String message, String key) {
        try {
            this.payload = message.getBytes(Charset.forName("UTF-8"));
            this.msg = message;
            //   [ Payload ] = [Encrypted Flag][Data]
            if (ProtocolUtils.isBlank(key)) {
                data = this.payload;
                data = ProtocolUtils.concat(
                        ByteHexUtils.fromHexString(
                                StringUtils.leftPad(Integer.toHexString(0), 2 * flagWidth, "0")),
                        data);
            } else {
                // encrypt the message with the key
                BasicTextEncryptor cipher = new BasicTextEncryptor();
                cipher.setPassword(key);
                data = cipher.encrypt(message).getBytes(Charset.forName("UTF-8"));
                // leftPad("0", 2, "1") gives "10", so the encrypted flag byte is 0x10. The body is
                // the UTF-8 of the encryptor's text output.
                data = ProtocolUtils.concat(
                        ByteHexUtils.fromHexString(
                                StringUtils.leftPad(Integer.toHexString(0), 2 * flagWidth, "1")),
                        data);
            }
            //   [ Frame ] = [Length][Checksum][ Payload ]
            data = ProtocolUtils.concat(Frame.checksum(data), data);
            // The length is data.length as four hex digits. Four bytes give "0004", so the frame
            // is [00 04 D1 00 68 69], and the length counts the checksum, flag and body.
            frame = ProtocolUtils.concat(
                    ByteHexUtils.fromHexString(
                            StringUtils.leftPad(Integer.toHexString(data.length), 2 * lengthWidth, "0")),
                    data);
            this.valid = true;
        } catch (Exception e) {
            e.printStackTrace();
            this.valid = false;
        }
    }

    public Frame(byte[] frame, String key) {
        try {
            this.frame = frame;
            //get frame size
            byte[] len = ByteHexUtils.copyOfRange(frame, 0, lengthWidth);
            int size = Integer.parseInt(ByteHexUtils.toHexString(len), 16);
            //extract data
            data = ByteHexUtils.copyOfRange(frame, lengthWidth + checksumSize, size - checksumSize);
            byte[] sum = Frame.checksum(data);
            //check checksum
            if (ProtocolUtils.bytesEqual(sum, ByteHexUtils.copyOfRange(this.frame, lengthWidth, checksumSize))) {
                this.valid = true;
                payload = ByteHexUtils.copyOfRange(data, flagWidth, data.length - flagWidth);
                byte[] flag = ByteHexUtils.copyOfRange(data, 0, flagWidth);
                // Any non-zero flag byte counts as encrypted.
                boolean encrypted = flag[0] != 0;
                if (encrypted) {
                    //decrypt payload here
                    BasicTextEncryptor cipher = new BasicTextEncryptor();
                    cipher.setPassword(key);
                    msg = cipher.decrypt(new String(payload));
                    payload = msg.getBytes(Charset.forName("UTF-8"));
                } else msg = new String(payload);
            } else this.valid = false;
        } catch (Exception e) {
            e.printStackTrace();
            this.valid = false;
        }
    }

    /**
     * Adds the bytes as signed values and keeps the low eight bits. 0x80 plus 0x80 gives 0x00, and
     * an empty array also gives 0x00.
     */
    public static byte[] checksum(byte[] bytes) {
        int b = 0;
        for (byte aByte : bytes) {
            b += aByte;
        }
        return new byte[]{(byte) (b & 0xFF)};
    }

    /**
     * Returns an empty array rather than a partial frame when building or parsing failed.
     */
    public byte[] getFrame() {
        return this.valid ? this.frame : new byte[0];
    }

    /**
     * Returns null when the byte constructor failed or the checksum did not match, because msg is
     * then never assigned.
     */
    public String getText() {
        String text = "";
        try {
            text = this.msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
}
