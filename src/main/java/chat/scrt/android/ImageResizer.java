/*
 * Downscales an image file to fit pixel and side limits by decoding it through ImageDecoder into a
 * software sRGB bitmap, encoding that as PNG into an owner-only temp file beside the original, and
 * re-inspecting the result. resize returns null when no change is needed or decoding is deferred,
 * and otherwise returns the new file. A single-permit semaphore shared by all callers serializes
 * decodes, and cancellation is polled at each stage through the supplied BooleanSupplier and the
 * thread's interrupt flag.
 */
package chat.scrt.android;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.OperationCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class ImageResizer {
    /**
     * One permit for the whole process, held until the finally block, so at most one decode and
     * its bitmap are in flight at once.
     */
    private static final Semaphore DECODER = new Semaphore(1);

    static File resize(File original, ImageFilePolicy.Info info, long maxPixels, int maxSide, BooleanSupplier cancelled)
            throws IOException {
        int[] bounds = ImageResizePolicy.fit(info.width, info.height, maxPixels, maxSide);
        if (bounds[0] == info.width && bounds[1] == info.height) {
            return null;
        }
        // Null is returned here too, so a null result alone does not mean the image already fits.
        if (info.deferredDecode) {
            return null;
        }
        // These flags drive cleanup in finally: permit decides the release, and done keeps the
        // output file from being deleted.
        boolean permit = false;
        boolean done = false;
        Bitmap bitmap = null;
        File output = null;
        try {
            // Only one decode runs at a time; keep waiting until the slot frees up or the caller cancels.
            permit = DECODER.tryAcquire(100, TimeUnit.MILLISECONDS);
            while (!permit) {
                check(cancelled);
                permit = DECODER.tryAcquire(100, TimeUnit.MILLISECONDS);
            }
            check(cancelled);
            ImageDecoder.Source source = ImageDecoder.createSource(original);
            bitmap = ImageDecoder.decodeBitmap(source, (decoder, sourceInfo, ignored) -> {
                if (cancelled.getAsBoolean()) throw new OperationCanceledException();
                int sourceWidth = sourceInfo.getSize().getWidth();
                int sourceHeight = sourceInfo.getSize().getHeight();
                boolean same = sourceWidth == info.width && sourceHeight == info.height;
                // The decoder may report the size transposed against info, e.g. 4000x3000 for an
                // info of 3000x4000; the target is then fitted to the decoder's own orientation.
                boolean swapped = sourceWidth == info.height && sourceHeight == info.width;
                if (!same && !swapped) throw new IllegalArgumentException("Conflicting image dimensions");
                int[] target = ImageResizePolicy.fit(sourceWidth, sourceHeight, maxPixels, maxSide);
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                decoder.setTargetSize(target[0], target[1]);
            });
            check(cancelled);
            // These caps apply whatever the caller passes: maxPixels of 20M is still held to 8M,
            // sides to 4096, and 64,000,000 bytes rejects even a 4096x4096 ARGB_8888 bitmap
            // (67,108,864 bytes). The long cast keeps width times height from overflowing int.
            if ((long) bitmap.getWidth() * bitmap.getHeight() > Math.min(maxPixels, 8_000_000L)
                    || bitmap.getWidth() > Math.min(maxSide, 4096)
                    || bitmap.getHeight() > Math.min(maxSide, 4096)
                    || bitmap.getAllocationByteCount() > 64_000_000L) {
                throw new IOException("Decoded image exceeds working bounds");
            }
            output = File.createTempFile("resized-", ".tmp", original.getParentFile());
            // Permissions are first cleared for everyone, then granted to the owner only; any
            // false return aborts.
            if (!output.setReadable(false, false) || !output.setWritable(false, false)
                    || !output.setReadable(true, true) || !output.setWritable(true, true)) {
                throw new IOException("Private image cache unavailable");
            }
            try (BoundedOutput destination = new BoundedOutput(new FileOutputStream(output), cancelled)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, destination)) {
                    throw new IOException("Image encoding failed");
                }
            }
            check(cancelled);
            // The written PNG is parsed again, so the caps are checked against the file itself and
            // not only the bitmap.
            ImageFilePolicy.Info resized = ImageFilePolicy.inspect(output, "image/png");
            if ((long) resized.width * resized.height > Math.min(maxPixels, 8_000_000L)
                    || resized.width > Math.min(maxSide, 4096) || resized.height > Math.min(maxSide, 4096)) {
                throw new IOException("Image dimensions changed");
            }
            done = true;
            return output;
        } catch (InterruptedException cancellation) {
            // The interrupt from tryAcquire is restored before it is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Image processing cancelled");
        } catch (RuntimeException | OutOfMemoryError failure) {
            throw new IOException("Image could not be resized safely");
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (output != null && !done) output.delete();
            // The permit is released last, after the bitmap is recycled and any unreturned output
            // is deleted.
            if (permit) DECODER.release();
        }
    }

    private static void check(BooleanSupplier cancelled) throws IOException {
        // The interrupt flag is read without being cleared.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Image processing cancelled");
        }
    }

    /**
     * Caps the encoded PNG at 50 MiB (52,428,800 bytes) and checks for cancellation before every
     * write. FilterOutputStream routes write(byte[]) through the three-argument overload, so every
     * write path is counted.
     */
    private static final class BoundedOutput extends FilterOutputStream {
        private final BooleanSupplier cancelled;
        private long bytes;

        BoundedOutput(OutputStream output, BooleanSupplier cancelled) {
            super(output);
            this.cancelled = cancelled;
        }

        @Override public void write(int value) throws IOException {
            check(cancelled); if (++bytes > 50L * 1024 * 1024) throw new IOException("Image encoding too large");
            out.write(value);
        }
        @Override public void write(byte[] value, int offset, int length) throws IOException {
            // The length is counted before delegating, so the chunk that crosses the cap is never
            // written.
            check(cancelled); bytes += length; if (bytes > 50L * 1024 * 1024) throw new IOException("Image encoding too large");
            out.write(value, offset, length);
        }
    }

    private ImageResizer() {}
}
