/*
 * Exercises ImageFilePolicy and ImageResizePolicy on real files in the app's cache. It covers
 * telling JPEG, PNG and WebP apart by their bytes, and the size, pixel and format refusals. It
 * also covers the JPEG primary that drops foreign segments and trailing bytes, the fit arithmetic
 * and the accept-list check. Sample images come from ImageAttachTest.image, and each refusal is
 * checked by the reason carried in InvalidImage.
 */
package chat.scrt.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFilePolicyTest {
    @Test
    public void jpegLosesForeignMetadataAndTrailingDataButKeepsExif() throws IOException {
        byte[] jpeg = ImageAttachTest.image(12, 8, Bitmap.CompressFormat.JPEG);
        // An APP1 segment that begins with Exif, which the extracted primary must keep.
        byte[] exif = segment(0xe1, "Exif\0\0MM");
        ByteArrayOutputStream picked = new ByteArrayOutputStream();
        // Builds the picked file in order: SOI, a foreign APP1 segment, the Exif segment, the rest
        // of the encoded JPEG, then trailing bytes.
        picked.write(jpeg, 0, 2);
        picked.write(segment(0xe1, "http://ns.adobe.com/xap/1.0/\0<x/>"));
        picked.write(exif);
        picked.write(jpeg, 2, jpeg.length - 2);
        picked.write("trailing".getBytes(StandardCharsets.US_ASCII));
        File file = file(picked.toByteArray());
        ImageFilePolicy.Info info = ImageFilePolicy.inspectSource(file);
        assertEquals(12, info.width);
        assertEquals(8, info.height);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        kept.write(jpeg, 0, 2);
        kept.write(exif);
        kept.write(jpeg, 2, jpeg.length - 2);
        // The extracted primary is the same stream without the foreign segment and the trailing
        // bytes; inspected again, it needs no extraction, so its primary is null.
        File primary = info.primary.extract(file, () -> false);
        assertArrayEquals(kept.toByteArray(), Files.readAllBytes(primary.toPath()));
        ImageFilePolicy.Info clean = ImageFilePolicy.inspect(primary, "image/jpeg");
        assertNull(clean.primary);
        assertEquals(".jpg", clean.extension());
    }

    @Test
    public void pngAndWebpAreRecognisedByTheirBytesAndOtherFilesRefused() throws IOException {
        ImageFilePolicy.Info png = ImageFilePolicy.inspectSource(file(ImageAttachTest.image(7, 5, Bitmap.CompressFormat.PNG)));
        assertEquals("image/png", png.mime);
        assertArrayEquals(new int[] {7, 5}, new int[] {png.width, png.height});
        for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[] {
                Bitmap.CompressFormat.WEBP_LOSSY, Bitmap.CompressFormat.WEBP_LOSSLESS}) {
            // Both WebP encodings must report 7 by 5 and the .webp extension.
            ImageFilePolicy.Info webp = ImageFilePolicy.inspectSource(file(ImageAttachTest.image(7, 5, format)));
            assertEquals(".webp", webp.extension());
            assertArrayEquals(new int[] {7, 5}, new int[] {webp.width, webp.height});
        }
        // A valid PNG still fails when a JPEG is required.
        refused("format", () -> ImageFilePolicy.inspect(file(ImageAttachTest.image(7, 5, Bitmap.CompressFormat.PNG)), "image/jpeg"));
        refused("format", () -> ImageFilePolicy.inspectSource(file("GIF89a, which the picker never serves".getBytes())));
        // Three bytes with a JPEG start are shorter than the 30-byte head, so readFully hits end
        // of file and the reason is format.
        refused("format", () -> ImageFilePolicy.inspectSource(file(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff})));
    }

    @Test
    public void oversizeSourcesAreRefused() throws IOException {
        byte[] header = ImageAttachTest.image(7, 5, Bitmap.CompressFormat.PNG);
        // Patching the IHDR fields gives a width of 0x00010007, which is 65,543, and a height of
        // 0x00010005, which is 65,541; that is about 4.3 billion pixels, over the 100 million cap,
        // while the small file passes the size check that runs first.
        header[16] = header[20] = 0;
        header[17] = header[21] = 1;
        refused("dimensions", () -> ImageFilePolicy.inspectSource(file(header)));
        refused("size", () -> new ImageFilePolicy.Info("image/png", 7, 5, ImageFilePolicy.MAX_SOURCE_BYTES + 1, false));
        // Exactly at both limits passes: 10,000 by 10,000 is 100,000,000 pixels, and Info refuses
        // only values above its limits.
        assertNotNull(new ImageFilePolicy.Info("image/png", 10_000, 10_000, ImageFilePolicy.MAX_SOURCE_BYTES, false));
    }

    @Test
    public void fitKeepsTheAspectRatioWithinBothLimitsAndNeverEnlarges() {
        assertArrayEquals(new int[] {300, 200}, ImageResizePolicy.fit(300, 200, 8_000_000L, 4096));
        // Scaling by 100/300 gives 100 by 66.67, and 66.67 truncates to 66.
        assertArrayEquals(new int[] {100, 66}, ImageResizePolicy.fit(300, 200, 8_000_000L, 100));
        // The long side limits this one: 4096/5000 is 0.8192, below the pixel scale
        // sqrt(8,000,000/5,000,000) of about 1.26, giving 4096 by 819.2, which truncates to 819.
        assertArrayEquals(new int[] {4096, 819}, ImageResizePolicy.fit(5000, 1000, 8_000_000L, 4096));
        // Here the pixel cap wins: sqrt(8,000,000/12,500,000) is 0.8, which gives exactly 4000 by
        // 2000, whole numbers that the small margin in fit guards from truncating down.
        assertArrayEquals(new int[] {4000, 2000}, ImageResizePolicy.fit(5000, 2500, 8_000_000L, 4096));
        // The scale is sqrt(1/12), about 0.2887, giving 1154 by 866, which is 999,364 pixels; 1155
        // by 867 would be 1,001,385.
        int[] fitted = ImageResizePolicy.fit(4000, 3000, 1_000_000L, 4096);
        assertTrue((long) fitted[0] * fitted[1] <= 1_000_000L);
        assertTrue((long) (fitted[0] + 1) * (fitted[1] + 1) > 1_000_000L);
        assertEquals(4.0 / 3, (double) fitted[0] / fitted[1], 0.01);
    }

    @Test
    public void acceptListMustTakeEveryTypeThatThePickerServes() {
        // An empty entry adds no type, and an empty set takes everything.
        assertTrue(ImageFilePolicy.acceptedTypes(new String[] {""}));
        assertTrue(ImageFilePolicy.acceptedTypes(new String[] {"image/*"}));
        // Entries are split on commas, then trimmed and lower-cased before they are compared.
        assertTrue(ImageFilePolicy.acceptedTypes(new String[] {"image/png, image/JPEG", "image/webp"}));
        // Without WebP, the picker could serve a type that the page refuses.
        assertFalse(ImageFilePolicy.acceptedTypes(new String[] {"image/png", "image/jpeg"}));
    }

    private interface Inspection {
        Object run() throws IOException;
    }

    /**
     * Passes only when the inspection throws InvalidImage with the expected reason; any other
     * IOException propagates and fails the test.
     */
    private static void refused(String reason, Inspection inspection) throws IOException {
        try {
            inspection.run();
            fail("Accepted");
        } catch (ImageFilePolicy.InvalidImage expected) {
            assertEquals(reason, expected.reason);
        }
    }

    /**
     * Frames a payload as a JPEG marker segment: 0xFF, the marker, then a big-endian length that
     * counts its own two bytes plus the payload; ISO-8859-1 maps each character to one byte.
     */
    private static byte[] segment(int marker, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] segment = new byte[data.length + 4];
        segment[0] = (byte) 0xff;
        segment[1] = (byte) marker;
        segment[2] = (byte) ((data.length + 2) >> 8);
        segment[3] = (byte) (data.length + 2);
        System.arraycopy(data, 0, segment, 4, data.length);
        return segment;
    }

    private static File file(byte[] data) throws IOException {
        // Each sample gets a fresh temporary name in the application's cache directory.
        File file = File.createTempFile("picked-", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), data);
        return file;
    }
}
