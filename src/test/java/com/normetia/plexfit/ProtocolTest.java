/*
 * Checks the protocol pieces from end to end. A Frame wraps text with a length, a checksum and a
 * key flag, and can be read back. ProtocolUtils.encode turns a request map into a comma-separated
 * list. Message and KeyValueMap split a reply into its type and its fields. Each test builds its
 * own input and shares no state with the others.
 */
package com.normetia.plexfit;

import com.normetia.plexfit.protocol.Frame;
import com.normetia.plexfit.protocol.KeyValueMap;
import com.normetia.plexfit.protocol.Message;
import com.normetia.plexfit.protocol.ProtocolUtils;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The web service protocol classes as VersionCheck and LicensePurchaseNotify use them. */
public class ProtocolTest {

    @Test
    public void plainFrameLayoutAndChecksum() {
        // With no key, the first two bytes hold 5, the count of bytes after them. Next comes the
        // low byte of the character sum ('a'+'b'+'c' = 294, so 0x26), then a zero flag, then the
        // text.
        byte[] frame = new Frame("abc", null).getFrame();
        assertArrayEquals(new byte[]{0x00, 0x05, (byte) (('a' + 'b' + 'c') & 0xFF), 0x00, 'a', 'b', 'c'}, frame);

        Frame read = new Frame(frame, null);
        assertTrue(read.valid);
        assertEquals("abc", read.getText());

        // Changing a text byte leaves the stored checksum stale, so the frame read back is marked
        // invalid rather than throwing.
        frame[5] = 'x';
        assertFalse(new Frame(frame, null).valid);
    }

    @Test
    public void encryptedFrameNeedsSameKey() {
        byte[] frame = new Frame("info:version=3.6.0", "secret").getFrame();
        // Index 3 is the flag byte, which was zero for the plain frame.
        assertNotEquals(0, frame[3]);
        assertEquals("info:version=3.6.0", new Frame(frame, "secret").getText());
        // A wrong key gives different text, not an exception.
        assertNotEquals("info:version=3.6.0", new Frame(frame, "other").getText());
    }

    @Test
    public void requestEncodesAndReplyParses() {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("type", "version");
        request.put(" ", "x");
        request.put("current", null);
        request.put("blank", "  ");
        request.put("id", "7");
        // Entries with a blank key, a null value or a blank value are dropped, and the rest keep
        // map order. An empty map gives an empty string.
        assertEquals("type=version,id=7", ProtocolUtils.encode(request));
        assertEquals("", ProtocolUtils.encode(new LinkedHashMap<String, String>()));

        // Only the first colon splits the type from the body, so the colon inside the path value
        // survives.
        Message reply = new Message("info:version=3.6.0,junk,path=http://h/x.pbw,version=3.7.0");
        assertEquals(Message.MessageType.INFO, reply.getType());
        Map<String, String> map = new KeyValueMap(reply.getBody()).map;
        // The part with no '=' is dropped. The repeated version key takes its last value but keeps
        // its first position, as a LinkedHashMap put does.
        assertEquals("{version=3.7.0, path=http://h/x.pbw}", map.toString());

        // Spaces around the text are ignored when the type is read.
        assertEquals(Message.MessageType.CONFIRM, new Message(" confirm:purchase_id=1 ").getType());
        assertEquals(Message.MessageType.REQ, new Message("req:type=version").getType());
        Message bare = new Message("version=1");
        // Text with no type prefix has a null type and keeps all of it as the body.
        assertNull(bare.getType());
        assertEquals("version=1", bare.getBody());
    }
}
