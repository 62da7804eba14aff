/*
 * Checks the helper and its native entry points under Robolectric, each test installing a config
 * rooted in a fresh temporary folder. The uploader decodes every file it is handed into uploaded
 * and answers with accept, so a test can make uploads fail and then retry. decode turns the
 * on-disk blocks back into readable strings, where each header sits between \1 and \4 and the body
 * sits between \2 and \3. key stays null unless a test turns on encryption.
 */
package com.mm.mmfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every file handed to the uploader, decoded; the uploader answers accept. */
    private final List<String> uploaded = new ArrayList<>();
    private boolean accept = true;
    private String key;

    /**
     * ArrayList.add always returns true, so the uploader's answer is exactly accept, and the file
     * is recorded even when refused.
     */
    private MMFileConfig.Builder builder() {
        return new MMFileConfig.Builder().cacheDir(folder.getRoot() + "/cache").logDir(logDir().getPath())
                .deviceId("d").uploader(path -> uploaded.add(decode(new File(path))) && accept);
    }

    private File logDir() {
        return new File(folder.getRoot(), "log");
    }

    /** A log file's blocks as "magic:payload|", the payload XORed back with key and inflated. */
    private String decode(File file) {
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            StringBuilder out = new StringBuilder();
            // Each block is one magic byte, a four-byte big-endian length (ByteBuffer's default
            // order), the payload, then a zero byte.
            while (in.hasRemaining()) {
                byte magic = in.get();
                byte[] payload = new byte[in.getInt()];
                in.get(payload);
                assertEquals(0, in.get());
                // Key characters repeat cyclically; with key "key", payload byte 4 is XORed with
                // 'e'.
                for (int i = 0; key != null && i < payload.length; i++) {
                    payload[i] ^= key.charAt(i % key.length());
                }
                // Only magic 0x14 is inflated; a 0x12 block is taken as raw bytes.
                if (magic == 0x14) {
                    payload = new InflaterInputStream(new ByteArrayInputStream(payload)).readAllBytes();
                }
                // The byte widens to int, so magic 0x14 prints as "20".
                out.append(magic).append(':').append(new String(payload, StandardCharsets.UTF_8)).append('|');
            }
            return out.toString();
        } catch (Exception e) {
            // Wrapping the checked exceptions lets decode run inside the uploader lambda.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void writesAreUploadedByForceUpload() {
        assertEquals(0, MMFileHelper.install(builder().build(), "w1", "w2"));
        MMFileHelper.write("w1", "one");
        MMFileHelper.write("two", "w2", "extra");
        MMFileHelper.forceUploadMMFile("w1");
        // Both writes land in one compressed block of a single upload, and the three-argument
        // write puts its body "two" after the heads w2 and extra.
        assertEquals(Arrays.asList("20:\1w1\4\2one\3\1w2\4\1extra\4\2two\3|"), uploaded);
        // An accepted upload removes the file from the log directory.
        assertEquals(0, logDir().list().length);
    }

    @Test
    public void updateCommonInfoOpensNextBlock() {
        MMFileHelper.install(builder().build(), "c1");
        MMFileHelper.updateCommonInfo(new MMLogInfo(Arrays.asList("c1", "user"), "u=7"));
        MMFileHelper.write("c1", "x");
        MMFileHelper.forceUploadMMFile("c1");
        // The new common info is recorded ahead of the next write in the same block.
        assertEquals("20:\1c1\4\1user\4\2u=7\3\1c1\4\2x\3|", uploaded.get(0));
    }

    @Test
    public void pauseWriteDropsUntilResumed() {
        MMFileHelper.install(builder().build(), "p1");
        MMFileHelper.pauseWrite(true);
        MMFileHelper.write("p1", "dropped");
        MMFileHelper.pauseWrite(false);
        MMFileHelper.write("p1", "kept");
        MMFileHelper.forceUploadMMFile("p1");
        assertEquals("20:\1p1\4\2kept\3|", uploaded.get(0));
    }

    @Test
    public void closeFlushes() {
        MMFileHelper.install(builder().filePrefix("close").build(), "k1");
        MMFileHelper.write("k1", "last");
        // The first close of a head returns 0 and leaves its records flushed to a file, while a
        // second close of the same head returns -1.
        assertEquals(0, MMFile.nativeClose("k1"));
        File[] files = logDir().listFiles();
        // The name is the prefix, the device id and a number, joined by underscores.
        assertTrue(files[0].getName().matches("close_d_\\d+\\.mmfile"));
        assertEquals("20:\1k1\4\2last\3|", decode(files[0]));
        assertEquals(-1, MMFile.nativeClose("k1"));
    }

    @Test
    public void rejectedInstallAndHeadsThrow() {
        // Each install is refused in turn: an empty cacheDir, encryption without an appId, and no
        // heads at all.
        assertEquals(-1, MMFileHelper.install(builder().cacheDir("").build(), "r1"));
        assertEquals(-1, MMFileHelper.install(builder().isCrypt(true).build(), "r1"));
        assertEquals(-1, MMFileHelper.install(builder().build()));
        assertThrows(RuntimeException.class, () -> MMFileHelper.write("r1", "x"));
        // A write with no head at all throws, just as a write to a head that was never installed
        // does.
        assertThrows(RuntimeException.class, () -> MMFileHelper.write("x"));
    }

    @Test
    public void failedUploadKeepsFileAndTipIsLogged() {
        MMFileHelper.install(builder().printTipLog2File(true).build(), "u1");
        MMFileHelper.write("u1", "a");
        accept = false;
        // A refused upload returns 1 and leaves the file in place, so its path can be read and
        // matched against the tip.
        assertEquals(1, MMFile.nativeForceUpload("u1"));
        String failed = logDir().listFiles()[0].getPath();
        accept = true;
        assertEquals(0, MMFile.nativeForceUpload("u1"));
        assertEquals(0, logDir().list().length);
        // printTipLog2File makes the failure note, logged under the head "mmfile", appear in a
        // later uploaded file.
        assertTrue(String.join("", uploaded).contains("\1mmfile\4\2upload " + failed + " failed\3"));
    }

    @Test
    public void cryptWithoutCompress() {
        // The appId doubles as the XOR key, so decode needs the same string.
        key = "key";
        MMFileHelper.install(builder().isCrypt(true).appId(key).isCompress(false).build(), "e1");
        MMFileHelper.write("e1", "secret");
        MMFileHelper.forceUploadMMFile("e1");
        // Magic 18 marks a block that was encrypted but not deflated.
        assertEquals("18:\1e1\4\2secret\3|", uploaded.get(0));
    }

    @Test
    public void fullBufferFlushesAndFinishedFileUploadsByStrategy() {
        MMFileHelper.install(builder().filePrefix("b").bufferLength(16).build(), "b1");
        MMFileHelper.write("b1", "fits");
        // At 10 bytes, the first record fits the 16-byte buffer; the second cannot, so both end up
        // as separate blocks in the log file.
        MMFileHelper.write("b1", "larger than the whole buffer");
        assertEquals("20:\1b1\4\2fits\3|20:\1b1\4\2larger than the whole buffer\3|",
                decode(logDir().listFiles()[0]));
        // No upload is triggered here without a forced upload.
        assertEquals(0, uploaded.size());

        // With logLengthMax 1 and logUploadStrategy 1, the same kind of overflowing write is
        // uploaded without any forced call.
        MMFileHelper.install(builder().filePrefix("s").bufferLength(16).logLengthMax(1).logUploadStrategy(1).build(), "s1");
        MMFileHelper.write("s1", "larger than the whole buffer");
        assertEquals("20:\1s1\4\2larger than the whole buffer\3|", uploaded.get(0));
    }

    @Test
    public void recordsLeftInBufferFileAreRecovered() throws Exception {
        byte[] left = "\1l1\4\2before the crash\3".getBytes(StandardCharsets.UTF_8);
        folder.newFolder("cache");
        // The buffer file is named after the head and holds a big-endian length followed by the
        // raw record bytes.
        Files.write(new File(folder.getRoot(), "cache/l1.mmap").toPath(),
                ByteBuffer.allocate(4 + left.length).putInt(left.length).put(left).array());
        MMFileHelper.install(builder().build(), "l1");
        // Installing the head turns the leftover record into a compressed block in the log
        // directory.
        assertEquals("20:\1l1\4\2before the crash\3|", decode(logDir().listFiles()[0]));
    }
}
