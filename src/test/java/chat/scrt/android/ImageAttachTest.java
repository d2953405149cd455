/*
 * Runs the page's image attach through MainActivity. The file chooser opens the system image
 * picker, and a file served by PickerProvider comes back. The activity then either delivers a
 * checked, resized copy through its own provider or refuses the file with a page event and a
 * toast. The page's limits come from a JSON snapshot that the test returns to the WebView's
 * scripts.
 */
package chat.scrt.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import chat.scrt.stubs.PickerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageAttachTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = Page.web(activity);
    private final File picker = PickerProvider.install(activity);
    /**
     * Starts as an empty array rather than null, so a null after picking shows that the chooser
     * callback was called with null.
     */
    private final AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);

    @Test
    public void imageOverThePageLimitsArrivesResizedAsPngThroughTheFileProvider() throws Exception {
        write("photo.jpg", image(300, 200, Bitmap.CompressFormat.JPEG));
        // A 300 by 200 JPEG with maxEdge 100 is scaled by 100/300 to 100 by 66.67, which truncates
        // to 100 by 66.
        pick("photo.jpg", 100);
        Page.awaitScript(web, "JSON.stringify");
        Page.answer(web, "JSON.stringify", scope(100));
        Uri uri = picked.get()[0];
        assertEquals(activity.getPackageName() + ".selected-images", uri.getAuthority());
        // The delivered name is a 36-character UUID with .png, even though the source was a JPEG.
        assertTrue(uri.getPath().matches("/selected-images/[0-9a-f-]{36}\\.png"));
        File delivered = new File(new File(activity.getCacheDir(), "selected-images"), uri.getLastPathSegment());
        // Reading the delivered file back checks that its bytes are PNG and its size is the fitted
        // one.
        ImageFilePolicy.Info info = ImageFilePolicy.inspect(delivered, "image/png");
        assertArrayEquals(new int[] {100, 66}, new int[] {info.width, info.height});
    }

    @Test
    public void fileThatIsNoImageIsRefusedWithThePageEventAndAToast() throws Exception {
        write("notes.txt", "These are notes, not a picture at all.".getBytes());
        pick("notes.txt", 4096);
        Page.awaitScript(web, "scrt:image-selection-error");
        // Plain text has no image signature, so the script sent to the page carries
        // image_source_format.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"code\":\"image_source_format\""));
        Page.answer(web, "CustomEvent", "false");
        assertEquals(activity.getString(R.string.image_unsupported), ShadowToast.getTextOfLatestToast());
        assertNull(picked.get());
    }

    /** Home is up; the page's image input opens the picker, which returns the named file. */
    private void pick(String name, int maxEdge) throws Exception {
        Page.load(web);
        Page.answer(web, "'forgotten'", "\"present\"");
        // Calls the chrome client's chooser hook directly, with picked::set as the callback the
        // page would get.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, Page.imageInput());
        Page.answer(web, "JSON.stringify", scope(maxEdge));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity must ask for the system photo picker.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, intent.getAction());
        Uri uri = Uri.parse("content://" + PickerProvider.AUTHORITY + "/picked/" + name);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        Page.answer(web, "JSON.stringify", scope(maxEdge));
    }

    /** The page's state, as its snapshot script hands it back. */
    private static String scope(int maxEdge) throws Exception {
        // The snapshot's JSON text is quoted again, since evaluateJavascript hands a string result
        // back as a JSON string literal.
        return JSONObject.quote(new JSONObject().put("account", "account-1").put("epoch", 1).put("picker", 1)
                .put("model", "model-1").put("draft", true).put("maxPixels", 8_000_000).put("maxEdge", maxEdge).toString());
    }

    static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compresses a blank ARGB bitmap at quality 90; ImageFilePolicyTest uses these bytes as
        // its samples too.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private void write(String name, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(new File(picker, name))) {
            output.write(data);
        }
    }
}
