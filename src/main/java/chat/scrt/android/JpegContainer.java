package chat.scrt.android;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

final class JpegContainer {
    static ImageFilePolicy.Info inspect(File file) throws IOException {
        try (Reader input = new Reader(file)) {
            Frame frame = frame(input);
            return frame.info(frame.end == input.size && frame.metadata.isEmpty()
                    ? null : new Primary(frame.end, frame.metadata));
        }
    }

    private static Frame frame(Reader input) throws IOException {
        long start = input.position;
        if (input.u16() != 0xffd8) throw invalid();
        Frame frame = new Frame(start);
        boolean pendingScan = false, scan = false;
        int pendingMarker = -1;
        long pendingScanStart = 0L;
        for (int loop = 0; ++loop < 100_000; ) {
            int marker;
            long segmentStart;
            if (pendingScan) {
                // The marker that ended the previous scan's entropy-coded data.
                marker = pendingMarker; segmentStart = pendingScanStart; pendingScan = false;
            } else {
                segmentStart = input.position;
                if (input.u8() != 0xff) throw invalid();
                do marker = input.u8(); while (marker == 0xff);
            }
            if (marker == 0xd9) {
                if (frame.frames != 1 || !scan) throw invalid();
                frame.end = input.position; return frame;
            }
            if (marker == 0x00 || marker == 0xd8 || marker == 0x01 || marker >= 0xd0 && marker <= 0xd7) throw invalid();
            int length = input.u16();
            if (length < 2 || length - 2 > input.size - input.position) throw invalid();
            int payload = length - 2;

            if (marker == 0xc0 || marker == 0xc1 || marker == 0xc2) {
                if (++frame.frames != 1 || payload < 6) throw invalid();
                // Sample precision is read and ignored.
                input.u8(); frame.height = input.u16(); frame.width = input.u16();
                frame.components = input.u8(); payload -= 6; frame.progressive = marker == 0xc2;
                if (frame.components < 1 || frame.components > 4 || payload != frame.components * 3) throw invalid();
                new ImageFilePolicy.Info("image/jpeg", frame.width, frame.height, input.size, frame.progressive);
            } else if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                throw invalid();
            }
            if (marker == 0xe1 || marker == 0xe2) {
                byte[] data = input.bytes(payload);
                boolean preserve = marker == 0xe1 && starts(data, "Exif\u0000\u0000")
                        || marker == 0xe2 && starts(data, "ICC_PROFILE\u0000");
                if (!preserve) frame.metadata.add(new Span(segmentStart, input.position));
                continue;
            }
            if (marker == 0xda) {
                if (frame.frames != 1 || payload < 1) throw invalid();
                int components = input.u8(); payload--;
                if (components < 1 || components > frame.components || payload != (components << 1) + 3) throw invalid();
                if (++frame.scans > 1 || components != frame.components) frame.progressive = true;
                scan = true;
            }
            input.skip(payload);
            if (marker != 0xda) continue;
            if (frame.frames != 1) throw invalid();
            while (true) {
                while (input.u8() != 0xff) {}
                pendingScanStart = input.position - 1L;
                do marker = input.u8(); while (marker == 0xff);
                if (marker == 0x00 || marker >= 0xd0 && marker <= 0xd7) continue;
                pendingMarker = marker; pendingScan = true; break;
            }
        }
        throw invalid();
    }

    static final class Primary {
        final long end; final List<Span> metadata;
        Primary(long end, List<Span> metadata) { this.end = end; this.metadata = metadata; }
        File extract(File original, BooleanSupplier cancelled) throws IOException {
            File output = File.createTempFile("primary-", ".tmp", original.getParentFile());
            try {
                if (!output.setReadable(false, false) || !output.setWritable(false, false)
                        || !output.setReadable(true, true) || !output.setWritable(true, true)) {
                    throw new IOException("Private image cache unavailable");
                }
                try (FileInputStream input = new FileInputStream(original); FileOutputStream out = new FileOutputStream(output)) {
                    long offset = 0; byte[] buffer = new byte[16384];
                    for (Span span : metadata) {
                        copy(input, out, offset, span.start - offset, buffer, cancelled);
                        offset = span.end;
                    }
                    copy(input, out, offset, end - offset, buffer, cancelled);
                }
                return output;
            } catch (Throwable failure) {
                output.delete(); throw failure;
            }
        }
        private static void copy(FileInputStream input, OutputStream out, long offset, long count, byte[] buffer, BooleanSupplier cancelled)
                throws IOException {
            if (count < 0) throw invalid(); input.getChannel().position(offset);
            while (count > 0) {
                if (cancelled.getAsBoolean()) throw new IOException("Selection cancelled");
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 1) throw invalid(); out.write(buffer, 0, read); count -= read;
            }
        }
    }

    private static final class Frame {
        final long start; long end; int width, height, components, frames, scans; boolean progressive;
        final List<Span> metadata = new ArrayList<>();
        Frame(long start) { this.start = start; }
        ImageFilePolicy.Info info(Primary primary) throws ImageFilePolicy.InvalidImage {
            return new ImageFilePolicy.Info("image/jpeg", width, height, end - start, progressive, primary);
        }
    }
    private static final class Span { final long start, end; Span(long start, long end) { this.start = start; this.end = end; } }
    private static boolean starts(byte[] data, String value) {
        byte[] expected = value.getBytes(StandardCharsets.ISO_8859_1);
        if (data.length < expected.length) return false;
        for (int i = 0; i < expected.length; i++) if (data[i] != expected[i]) return false;
        return true;
    }
    private static ImageFilePolicy.InvalidImage invalid() { return new ImageFilePolicy.InvalidImage("format"); }

    private static final class Reader implements Closeable {
        final DataInputStream input; final long size; long position;
        Reader(File file) throws IOException {
            input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
            size = file.length();
        }
        int u8() throws IOException { int value = input.readUnsignedByte(); position++; return value; }
        int u16() throws IOException { return (u8() << 8) | u8(); }
        byte[] bytes(int size) throws IOException {
            byte[] data = new byte[size]; input.readFully(data); position += size; return data;
        }
        void skip(int count) throws IOException {
            while (count > 0) {
                int skipped = input.skipBytes(count);
                if (skipped == 0) { u8(); skipped = 1; } else position += skipped;
                count -= skipped;
            }
        }
        @Override public void close() throws IOException { input.close(); }
    }

    private JpegContainer() {}
}
