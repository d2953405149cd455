/*
 * Registers under the picker authority as another package, with a uid one above this process's,
 * and opens the file in files/picker named by the URI's last path segment, read-only whatever the
 * mode; query, getType and writes do nothing.
 */
package chat.scrt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stand-in for the system photo picker's content provider, which belongs to another app: it
 * serves the picked files, read-only, from one folder.
 */
public class PickerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.providers.media.photopicker";

    /** Installs the provider as another app's; returns the folder whose files it serves. */
    public static File install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = PickerProvider.class.getName();
        info.packageName = "com.android.providers.media";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = Process.myUid() + 1;
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(PickerProvider.class).create(info);
        File folder = folder(context);
        folder.mkdirs();
        return folder;
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "picker");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
