package chat.scrt.android;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides what a picked image may be: JPEG, PNG or WebP, recognised by its bytes, within the bytes
 * and pixels that a picked source may have.
 */
final class ImageFilePolicy {
    /** ReadTask's byte cap for a picked source. */
    static final long MAX_SOURCE_BYTES = 52_428_800L;
    /** The most pixels a picked source may have before it is resized to the page's limits. */
    static final long MAX_SOURCE_PIXELS = 100_000_000L;

    /** A refused image; the reason is "size", "dimensions" or "format". */
    static final class InvalidImage extends IOException {
        final String reason;

        InvalidImage(String reason) {
            super("Invalid image: " + reason);
            this.reason = reason;
        }
    }

    static final class Info {
        final String mime;
        final int width;
        final int height;
        /** Set for a progressive JPEG, which ImageResizer leaves as it is. */
        final boolean deferredDecode;
        /** The primary JPEG to extract when metadata or trailing data must go; null otherwise. */
        final JpegContainer.Primary primary;

        Info(String mime, int width, int height, long size, boolean deferredDecode) throws InvalidImage {
            this(mime, width, height, size, deferredDecode, null);
        }

        Info(String mime, int width, int height, long size, boolean deferredDecode, JpegContainer.Primary primary)
                throws InvalidImage {
            if (size > MAX_SOURCE_BYTES) throw new InvalidImage("size");
            if (width < 1 || height < 1) throw new InvalidImage("format");
            if ((long) width * height > MAX_SOURCE_PIXELS) throw new InvalidImage("dimensions");
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.deferredDecode = deferredDecode;
            this.primary = primary;
        }

        String extension() {
            return mime.equals("image/png") ? ".png" : mime.equals("image/webp") ? ".webp" : ".jpg";
        }
    }

    private ImageFilePolicy() {}

    /** True when the page's accept list takes every type that the picker serves. */
    static boolean acceptedTypes(String[] accept) {
        Set<String> asked = new HashSet<>();
        for (String entry : accept == null ? new String[0] : accept) {
            for (String type : entry.split(",")) {
                if (!type.trim().isEmpty()) asked.add(type.trim().toLowerCase(Locale.ROOT));
            }
        }
        return asked.isEmpty() || asked.contains("image/*")
                || asked.containsAll(Arrays.asList("image/jpeg", "image/png", "image/webp"));
    }

    /** Recognises a picked file by its bytes. */
    static Info inspectSource(File file) throws IOException {
        byte[] head = new byte[30];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(head);
        } catch (EOFException tooShort) {
            throw new InvalidImage("format");
        }
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) return JpegContainer.inspect(file);
        if (starts(head, 0, "\u0089PNG\r\n\u001a\n") && starts(head, 8, "\u0000\u0000\u0000\rIHDR")) {
            return new Info("image/png", int32(head, 16), int32(head, 20), file.length(), false);
        }
        if (starts(head, 0, "RIFF") && starts(head, 8, "WEBP")) {
            if (starts(head, 12, "VP8 ") && starts(head, 23, "\u009d\u0001\u002a")) {
                return webp(file, u16(head, 26) & 0x3fff, u16(head, 28) & 0x3fff);
            }
            if (starts(head, 12, "VP8L") && head[20] == 0x2f) {
                long bits = u16(head, 21) | (long) u16(head, 23) << 16;
                return webp(file, (int) (bits & 0x3fff) + 1, (int) (bits >> 14 & 0x3fff) + 1);
            }
            if (starts(head, 12, "VP8X")) {
                return webp(file, (u16(head, 24) | (head[26] & 0xff) << 16) + 1, (u16(head, 27) | (head[29] & 0xff) << 16) + 1);
            }
        }
        throw new InvalidImage("format");
    }

    /** The same, for a file that must be of the given type. */
    static Info inspect(File file, String mime) throws IOException {
        Info info = inspectSource(file);
        if (!info.mime.equals(mime)) throw new InvalidImage("format");
        return info;
    }

    private static Info webp(File file, int width, int height) throws InvalidImage {
        return new Info("image/webp", width, height, file.length(), false);
    }

    private static boolean starts(byte[] data, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            if ((data[offset + i] & 0xff) != value.charAt(i)) return false;
        }
        return true;
    }

    /** Big-endian, as PNG stores it; a width past 2^31 reads negative and is refused. */
    private static int int32(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    /** Little-endian, as WebP stores it. */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }
}
