package app.theme;

import static org.junit.Assert.*;

import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

public class ThemeMessageTest {
    @Test
    public void parsesFieldOneSkipsUnknownFieldsAndWritesItBack() throws Exception {
        byte[] wire = {0x10, 0x05, 0x0a, 0x04, 'n', 'e', 'o', 'n', 0x1a, 0x01, 'x'};
        ThemeMessage message = ThemeMessage.parser().parseFrom(wire);
        assertEquals("neon", message.getValue());
        assertArrayEquals(new byte[]{0x0a, 0x04, 'n', 'e', 'o', 'n'}, message.toByteArray());
        assertEquals(6, message.getSerializedSize());

        ThemeMessage empty = ThemeMessage.parser().parseFrom(new byte[0]);
        assertEquals("", empty.getValue());
        assertEquals(0, empty.toByteArray().length);
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void truncatedMessageIsRejected() throws Exception {
        ThemeMessage.parser().parseFrom(new byte[]{0x0a, 0x05, 'n', 'e'});
    }
}
