/*
 * Pins the behaviour of the app's small utilities with plain JUnit. It checks big-endian int and
 * long packing and the length checks of toIntArray, JSON parsing that gives null on bad text,
 * H.264 NAL type checks after 3- or 4-byte start codes, grouping of names by first letter, and
 * removal of a queued task from the shared thread pool.
 */
package app.utils;

import static org.junit.Assert.*;

import cn.synenia.jkf.fileshare.FilePlayMessageContent;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class UtilsRulesTest {

    @Test
    public void bytesAreBigEndian() {
        // Twelve bytes are needed because the long written later at offset 4 fills bytes 4 through
        // 11.
        byte[] buf = new byte[12];
        ByteUtils.writeBigEndianInt(1920, buf, 0);
        ByteUtils.writeBigEndianInt(-2, buf, 4);
        // 1920 is 0x00000780, which gives the bytes 0, 0, 7, 0x80. -2 in two's complement is
        // 0xFFFFFFFE, which gives -1, -1, -1, -2.
        assertArrayEquals(new byte[]{0, 0, 7, (byte) 0x80, -1, -1, -1, -2}, java.util.Arrays.copyOf(buf, 8));
        assertEquals(1920, ByteUtils.readBigEndianInt(buf));
        assertEquals(-2, ByteUtils.readBigEndianIntAt(buf, 4));
        // The high word of the long goes to offset 4 and the low word to offset 8, as the next two
        // reads confirm.
        ByteUtils.writeLongBigEndian(0x0102030405060708L, buf, 4);
        assertEquals(0x01020304, ByteUtils.readBigEndianIntAt(buf, 4));
        assertEquals(0x05060708, ByteUtils.readBigEndianIntAt(buf, 8));
    }

    @Test
    public void toIntArrayNeedsEnoughBytes() {
        byte[] data = new byte[22];
        ByteUtils.writeBigEndianInt(0x10, data, 0);
        ByteUtils.writeBigEndianInt(720, data, 16);
        // Twenty of the 22 bytes are needed for five ints, read from offset 0, so five[4] comes
        // from bytes 16 to 19 and the last two bytes are ignored.
        int[] five = ByteUtils.toIntArray(data, 22, 5);
        assertEquals(0x10, five[0]);
        assertEquals(720, five[4]);
        // A length of 19 is one byte short of 20, so the result is null instead of a partial
        // array.
        assertNull(ByteUtils.toIntArray(data, 19, 5));
        // An 8-byte array that claims 20 bytes, a String, and null all give null instead of
        // throwing.
        assertNull(ByteUtils.toIntArray(new byte[8], 20, 5));
        assertNull(ByteUtils.toIntArray("text", 20, 5));
        assertNull(ByteUtils.toIntArray(null, 0, 5));
    }

    @Test
    public void jsonReadsNullFromBadTextAndWritesExposedFields() {
        // Text that isn't JSON, and JSON cut off in the middle, both parse to null rather than
        // throwing.
        assertNull(JsonUtils.fromJson("default_value", FilePlayMessageContent.class));
        assertNull(JsonUtils.fromJson("{\"fileName\":", FilePlayMessageContent.class));
        FilePlayMessageContent content = JsonUtils.fromJson("{\"fileName\":\"a.jpg\",\"fileId\":3}", FilePlayMessageContent.class);
        assertEquals("a.jpg", content.getFileName());
        assertEquals(3, content.getFileId());
        // indexver isn't in the parsed input, yet it is written out as -1.
        assertTrue(JsonUtils.toJson(content).contains("\"indexver\":-1"));
    }

    @Test
    public void nalTypeAfterThreeOrFourByteStartCode() {
        // The NAL type is the low five bits of the byte after the start code: 0x67 gives 7 (SPS),
        // 0x65 gives 5 (IDR), 0x06 gives 6 (SEI) and 0x41 gives 1 (a non-IDR slice).
        byte[] sps = {0, 0, 0, 1, 0x67, 1};
        byte[] idr = {0, 0, 1, 0x65, 1};
        byte[] sei = {0, 0, 0, 1, 0x06, 1};
        byte[] slice = {0, 0, 1, 0x41, 1};
        assertTrue(NalUtils.isSpsOrIdr(sps, sps.length));
        assertTrue(NalUtils.isSpsOrIdr(idr, idr.length));
        assertTrue(NalUtils.isIdrFrame(idr, idr.length));
        assertFalse(NalUtils.isIdrFrame(sps, sps.length));
        assertTrue(NalUtils.isSeiFrame(sei, sei.length));
        assertFalse(NalUtils.isSpsOrIdr(slice, slice.length));
        // Without a leading start code, a 0x67 byte is not recognised.
        assertFalse(NalUtils.isSpsOrIdr(new byte[]{1, 0x67, 0, 0}, 4));
    }

    @Test
    public void pinyinInitialGroupsNames() {
        // A Chinese name groups under the initial of its first character's pinyin, while Latin
        // text is upper-cased.
        assertEquals("Z", PinyinUtils.toPinyinInitial("张三"));
        assertEquals("A", PinyinUtils.toPinyinInitial("apple"));
        // A leading digit, an empty string and null all fall into the "#" group.
        assertEquals("#", PinyinUtils.toPinyinInitial("1 song"));
        assertEquals("#", PinyinUtils.toPinyinInitial(""));
        assertEquals("#", PinyinUtils.toPinyinInitial(null));
    }

    @Test
    public void removeTakesQueuedTaskOutByEquals() throws Exception {
        ThreadPoolManager pool = ThreadPoolManager.getInstance();
        CountDownLatch release = new CountDownLatch(1);
        // Fills every worker with a task that blocks on the latch, so the next task must wait in
        // the queue.
        for (int i = 0; i < ThreadPoolManager.POOL_SIZE; i++) {
            pool.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        boolean[] ran = {false};
        // A one-element array lets the lambda record that it ran, since captured locals must be
        // effectively final.
        Runnable queued = () -> ran[0] = true;
        pool.execute(queued);
        assertTrue(pool.remove(queued));
        release.countDown();
        CountDownLatch done = new CountDownLatch(1);
        // This marker task runs only after the workers are released. By the time it finishes, the
        // removed task would have had its turn had it still been queued.
        pool.execute(done::countDown);
        done.await();
        assertFalse(ran[0]);
    }
}
