/*
 * Handles a WebView file-chooser call by opening the system image picker, copying the chosen image
 * into a private cache on a background thread, and handing the page a FileProvider URI for the
 * copy. Each request is tied to a generation counter and to a Scope: a snapshot of the page's
 * account, epoch, picker generation and model, read by injected JavaScript. Every asynchronous
 * step re-checks current() and takes a fresh snapshot, so a changed page ends the request with a
 * null result. Cancels and errors are first offered to the page as cancelable events, with a toast
 * as fallback. After delivery, a polling monitor keeps the copied file only while the same account
 * still holds a draft.
 */
package chat.scrt.android;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ImageChooser {
  /**
   * Milliseconds a read may run before ReadTask.timeout cancels it and reports image_read_timeout,
   * here 15 seconds.
   */
  private static final long READ_TIMEOUT = 15_000L;

  private final ComponentActivity activity;
  private final Supplier<WebView> view;
  private final IntSupplier document;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * No core threads, at most two, and idle threads end after 15 seconds; with a SynchronousQueue
   * nothing waits in line, so execute throws RejectedExecutionException when both threads are
   * busy.
   */
  private final ThreadPoolExecutor reader =
      new ThreadPoolExecutor(
          0,
          2,
          15,
          TimeUnit.SECONDS,
          new SynchronousQueue<>());
  private final ActivityResultLauncher<Intent> launcher;
  /**
   * The one request whose callback is still unanswered; show replaces it and finish clears it.
   */
  private Request pending;
  /**
   * Task whose result is still expected; cancelPending cancels it and clears this.
   */
  private ReadTask reading;
  /**
   * Last delivered file, kept together with the Scope it was delivered under; both are cleared
   * together by deleteCache.
   */
  private File cache;
  private Scope cacheScope;
  /**
   * Raised by every show and cancelPending; a Request is current only while its own generation
   * equals this, so one increment voids every callback still in flight for it.
   */
  private long generation;
  /**
   * Generation the picker was launched for; a result that arrives for any other request is dropped
   * and its grant revoked.
   */
  private long launchGeneration;
  private boolean destroyed;
  /**
   * True from launch until the picker returns; a show made while it is set is rejected with
   * image_source_format, so a second chooser cannot open over a running picker.
   */
  private boolean externalPicker;

  // Keeps the cached image while the page still holds it as a draft for the same account.
  private final Runnable monitor =
      new Runnable() {
        @Override
        public void run() {
          WebView web = view.get();
          // Once the cache is gone the monitor returns without rescheduling, which ends the
          // polling loop.
          if (cache == null) return;
          if (destroyed || web == null || !NavigationPolicy.isHome(web.getUrl())) {
            deleteCache();
            return;
          }
          // Captured so that a snapshot reply arriving after a newer image replaced the cache
          // neither keeps nor deletes the wrong file.
          File observed = cache;
          Scope observedScope = cacheScope;
          snapshot(
              web,
              scope -> {
                if (cache != observed || cacheScope != observedScope || view.get() != web) return;
                // Polls again every second while the page shows the same account and epoch with a
                // draft; a null snapshot, another account or no draft deletes the file.
                if (scope != null && cacheScope != null && cacheScope.sameAccount(scope) && scope.draft) {
                  main.postDelayed(this, 1000);
                } else {
                  deleteCache();
                }
              });
        }
      };
  // Cancels a running selection once the page's account, picker or model changes.
  private final Runnable pendingMonitor =
      new Runnable() {
        @Override
        public void run() {
          Request req = pending;
          if (req == null || req.scope == null || !current(req)) return;
          // Rescheduled before probing, so polling continues every 200 ms until the request stops
          // being current.
          main.postDelayed(this, 200);
          // Keeps at most one snapshot in flight, so a slow page does not pile up
          // evaluateJavascript calls.
          if (!req.monitorProbe) {
            req.monitorProbe = true;
            snapshot(
                req.web,
                scope -> {
                  req.monitorProbe = false;
                  // A null snapshot also fails sameSelection, so an unreadable page cancels the
                  // read as well.
                  if (current(req) && !req.scope.sameSelection(scope)) cancelPending();
                });
          }
        }
      };

  ImageChooser(ComponentActivity activity, Supplier<WebView> view, IntSupplier document) {
    this.activity = activity;
    this.view = view;
    this.document = document;
    launcher =
        activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
              externalPicker = false;
              Request req = pending;
              // A URI is taken only on RESULT_OK, and singleUri turns a multi-item result into
              // null.
              Uri uri = result.getResultCode() == android.app.Activity.RESULT_OK
                  ? singleUri(result.getData())
                  : null;
              // Stale result: no request is waiting, or the picker belonged to an earlier
              // generation.
              if (req == null || req.generation != launchGeneration) {
                release(uri);
                return;
              }
              // A user cancel sends the cancel event; any other result without a usable URI
              // becomes image_read_failed.
              if (result.getResultCode() == android.app.Activity.RESULT_CANCELED) {
                notice(req, null);
                release(uri);
              } else if (uri == null) {
                reject(req, "image_read_failed");
              } else {
                validateSelection(req, uri);
              }
            });
  }

  void created() {
    // Files left from an earlier run are removed, since their random names tie them to nothing
    // current.
    deleteOldCache();
  }

  /**
   * Always returns true so the WebView treats the chooser as handled; the callback is answered at
   * most once, through finish.
   */
  boolean show(
      WebView web, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    // Captured now because the snapshot callback runs later, after the picker result may have
    // cleared the flag.
    boolean pickerOpen = externalPicker;
    // Any earlier request is finished with null and its read cancelled before the new one starts.
    cancelPending();
    if (destroyed || web != view.get() || !NavigationPolicy.isHome(web.getUrl())) {
      callback.onReceiveValue(null);
      return true;
    }
    Request req = new Request(++generation, document.getAsInt(), web, callback);
    pending = req;
    snapshot(
        web,
        scope -> {
          // The picker is launched only while the activity is resumed; otherwise the callback gets
          // null without any page event.
          if (!current(req) || scope == null
              || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            finish(req, null);
            return;
          }
          req.scope = scope;
          // Rejected: a picker already open, modes other than opening one file, capture requests,
          // accept types ImageFilePolicy refuses, and on newer SDKs any permission mode other than
          // read.
          if (pickerOpen
              || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
              || params.isCaptureEnabled()
              || !ImageFilePolicy.acceptedTypes(params.getAcceptTypes())
              || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CINNAMON_BUN
                  && params.getPermissionMode() != WebChromeClient.FileChooserParams.PERMISSION_MODE_READ)) {
            reject(req, "image_source_format");
            return;
          }
          Intent intent =
              new ActivityResultContracts.PickVisualMedia()
                  .createIntent(
                      activity,
                      new PickVisualMediaRequest.Builder()
                          .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                          .build());
          // The photo-picker contract can return an ACTION_OPEN_DOCUMENT intent on devices without
          // the photo picker; that intent gets the same MIME filter.
          if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) filterSaf(intent);
          // Set before launch so the result handler can tell this launch from stale ones.
          launchGeneration = req.generation;
          externalPicker = true;
          try {
            launcher.launch(intent);
          } catch (ActivityNotFoundException error) {
            try {
              // Second try with a plain document-picker intent when no activity handles the first.
              launcher.launch(safIntent());
            } catch (ActivityNotFoundException fallback) {
              externalPicker = false;
              reject(req, "image_read_failed");
            }
          }
        });
    return true;
  }

  static Intent safIntent() {
    return filterSaf(new Intent(Intent.ACTION_OPEN_DOCUMENT));
  }

  /**
   * Limits the document picker to one openable JPEG, PNG or WebP and asks for a read grant;
   * returns the same intent for chaining.
   */
  private static Intent filterSaf(Intent intent) {
    return intent
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("image/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"})
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /**
   * Examples: data X with clip [Y] gives null; no data with clip [Y] gives Y; a clip of two items
   * gives null; no clip gives the data URI, which may be null.
   */
  static Uri singleUri(Intent intent) {
    if (intent == null) return null;
    Uri data = intent.getData();
    ClipData clip = intent.getClipData();
    if (clip != null) {
      if (clip.getItemCount() != 1) return null;
      Uri item = clip.getItemAt(0).getUri();
      return data == null || data.equals(item) ? item : null;
    }
    return data;
  }

  /**
   * Three gates come before any read: the request is still current, the source passes validSource,
   * and a fresh snapshot matches the Scope taken in show.
   */
  private void validateSelection(Request req, Uri uri) {
    if (!current(req)) {
      finish(req, null);
      release(uri);
      return;
    }
    if (!validSource(uri)) {
      reject(req, "image_read_failed");
      release(uri);
      return;
    }
    snapshot(
        req.web,
        scope -> {
          if (!current(req) || !req.scope.sameSelection(scope)) {
            finish(req, null);
            release(uri);
            return;
          }
          ReadTask task = new ReadTask(req, uri);
          reading = task;
          // Posted before execute, so even a task stuck opening the descriptor is cancelled after
          // the timeout.
          main.postDelayed(task.timeout, READ_TIMEOUT);
          try {
            reader.execute(task);
            // The page is watched for changes only while a read is actually running.
            main.postDelayed(pendingMonitor, 200);
          } catch (RejectedExecutionException error) {
            main.removeCallbacks(task.timeout);
            reading = null;
            task.cancel();
            reject(req, "image_read_failed");
          }
        });
  }

  // Accepts only content URIs served by a provider of another app.
  private boolean validSource(Uri uri) {
    // Only content URIs pass. An authority that is empty, contains '@', equals this package name
    // or starts with it plus a dot is refused.
    if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
    String authority = uri.getAuthority();
    if (authority == null
        || authority.isEmpty()
        || authority.contains("@")
        || authority.equals(activity.getPackageName())
        || authority.startsWith(activity.getPackageName() + ".")) {
      return false;
    }
    try {
      ProviderInfo provider = activity.getPackageManager().resolveContentProvider(authority, 0);
      // The uid test also refuses this app's providers published under other authorities.
      return provider != null && provider.applicationInfo.uid != android.os.Process.myUid();
    } catch (RuntimeException error) {
      return false;
    }
  }

  /**
   * Creates cache/selected-images on demand and throws IOException if it cannot be made; used by
   * both cleanup and reads.
   */
  private File directory() throws IOException {
    File directory = new File(activity.getCacheDir(), "selected-images");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Image cache unavailable");
    }
    return directory;
  }

  private void deleteOldCache() {
    try {
      File[] files = directory().listFiles();
      if (files != null) {
        // Only regular files are deleted; subdirectories are left.
        for (File file : files) if (file.isFile()) file.delete();
      }
    } catch (IOException ignored) {
    }
  }

  private void deleteCache() {
    // The scheduled monitor run is dropped first, so the poll stops along with the file.
    main.removeCallbacks(monitor);
    File file = cache;
    if (file != null) file.delete();
    cache = null;
    cacheScope = null;
  }

  private boolean current(Request req) {
    // Every asynchronous callback tests this before acting; any cancel, navigation, document
    // change, WebView swap or activity shutdown makes it false.
    return !destroyed
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && pending == req
        && !req.finished
        && req.generation == generation
        && view.get() == req.web
        && document.getAsInt() == req.document
        && NavigationPolicy.isHome(req.web.getUrl());
  }

  private void finish(Request req, Uri uri) {
    // Repeated calls do nothing, so timeout, notice and read paths can race to finish safely.
    if (req == null || req.finished) return;
    // The monitor is stopped only for the pending request, so finishing a stale request does not
    // stop polling for a newer one.
    if (pending == req) main.removeCallbacks(pendingMonitor);
    if (req.noticeDeadline != null) main.removeCallbacks(req.noticeDeadline);
    // Marked finished before the callback runs, so a show or cancel triggered from inside the
    // callback cannot answer it twice.
    req.finished = true;
    if (pending == req) pending = null;
    try {
      req.callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
    } catch (RuntimeException ignored) {
    }
  }

  void cancelPending() {
    // The increment makes current() false for the pending request, which drops every snapshot and
    // read callback still queued for it.
    generation++;
    ReadTask task = reading;
    if (task != null) {
      main.removeCallbacks(task.timeout);
      task.cancel();
      reading = null;
    }
    reader.getQueue().clear();
    Request req = pending;
    if (req != null) finish(req, null);
  }

  void navigated() {
    // Leaving the page drops both the running selection and the delivered file.
    cancelPending();
    deleteCache();
  }

  void destroyed() {
    // Set first so callbacks that arrive later see the chooser as gone; shutdownNow then
    // interrupts any worker threads.
    destroyed = true;
    navigated();
    reader.shutdownNow();
  }

  /**
   * Revokes the read grant on the selected URI; errors are swallowed.
   */
  private void release(Uri uri) {
    if (uri == null) return;
    try {
      activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Uses the same page-event path as a cancel, but with an error code.
   */
  private void reject(Request req, String code) {
    notice(req, code);
  }

  // Tells the page about a cancelled or failed selection; shows a toast if the page did not handle an error.
  private void notice(Request req, String code) {
    // Before the first snapshot there is no Scope, so the page is not told and the callback simply
    // gets null.
    if (!current(req) || req.scope == null) {
      finish(req, null);
      return;
    }
    // Only one notice per request; for example, a timeout followed by a late read result sends one
    // event.
    if (req.notifying) return;
    req.notifying = true;
    // Finishes the request if the page never answers the script within 3 seconds.
    req.noticeDeadline = () -> finish(req, null);
    main.postDelayed(req.noticeDeadline, 3_000);
    Scope scope = req.scope;
    String eventName =
        code == null ? "scrt:image-selection-cancel" : "scrt:image-selection-error";
    JSONObject detail = new JSONObject();
    try {
      detail.put("generation", scope.picker);
      if (code != null) detail.put("code", code);
    } catch (JSONException error) {
      finish(req, null);
      return;
    }
    // The script re-checks account, epoch, picker generation and model in the page and returns
    // null on any mismatch; otherwise it dispatches a cancelable event and returns whether a
    // handler prevented its default. Strings are quoted with JSONObject.quote, while epoch and
    // picker are inserted as numbers.
    String script =
        "(()=>{try{if(location.origin!=='https://scrt.chat'||location.pathname!=='/'||location.search||location.hash||window.__scrtAndroidAccessReady!==true)return null;const i=document.querySelector('#image-input');if(!i||!state.account||state.authBusy||state.account.id!=="
            + JSONObject.quote(scope.account)
            + "||state.epoch!=="
            + scope.epoch
            + "||Number(i.dataset.pickerGeneration)!=="
            + scope.picker
            + "||document.querySelector('#model-select').value!=="
            + JSONObject.quote(scope.model)
            + ")return null;const e=new CustomEvent("
            + JSONObject.quote(eventName)
            + ",{detail:"
            + detail
            + ",cancelable:true});window.dispatchEvent(e);return e.defaultPrevented}catch(e){return null}})()";
    try {
      req.web.evaluateJavascript(
          script,
          result -> {
            // A toast appears only when an error event went unhandled ("false"); "true" or "null"
            // shows nothing, and the callback gets null either way.
            if (current(req) && code != null && "false".equals(result)) failure(code);
            finish(req, null);
          });
    } catch (RuntimeException error) {
      finish(req, null);
    }
  }

  private void failure(String code) {
    if (destroyed) return;
    // For example, image_source_size maps to image_too_large; image_read_failed,
    // image_processing_failed and any unknown code map to image_open_failed.
    int message =
        code.equals("image_source_size")
            ? R.string.image_too_large
            : code.equals("image_source_dimensions")
                ? R.string.image_too_many_pixels
                : code.equals("image_source_format")
                    ? R.string.image_unsupported
                    : code.equals("image_read_timeout") ? R.string.image_timed_out
                        : R.string.image_open_failed;
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  // Reads the page's account, picker and model state; passes null when it is unavailable.
  private void snapshot(WebView web, Consumer<Scope> consumer) {
    if (web == null || !NavigationPolicy.isHome(web.getUrl())) {
      consumer.accept(null);
      return;
    }
    try {
      // The page returns JSON.stringify output, so the result arrives as a JSON string holding
      // JSON and is decoded twice. Models without limits default to 8,000,000 pixels and a 4096
      // edge.
      web.evaluateJavascript(
          "(()=>{try{if(location.origin!=='https://scrt.chat'||location.pathname!=='/'||location.search||location.hash||window.__scrtAndroidAccessReady!==true)return null;const i=document.querySelector('#image-input');if(!i||!state.account||state.authBusy)return null;const model=document.querySelector('#model-select').value,m=typeof selectedModel==='function'?selectedModel():state.models?.find(x=>x.id===model);return JSON.stringify({account:state.account.id,epoch:state.epoch,picker:Number(i.dataset.pickerGeneration),model,draft:!!state.imageDraft,maxPixels:m?.image?.maxPixels??8000000,maxEdge:m?.image?.maxEdge??4096})}catch(e){return null}})()",
          json -> {
            Scope scope = null;
            try {
              // A script null arrives as "null" and decodes to JSONObject.NULL, which is not a
              // String, so the scope stays null.
              Object decoded = new JSONTokener(json == null ? "null" : json).nextValue();
              if (decoded instanceof String) {
                scope = Scope.parse(new JSONObject((String) decoded));
              }
            } catch (JSONException ignored) {
            }
            consumer.accept(scope);
          });
    } catch (RuntimeException error) {
      // On this path the consumer runs synchronously, so callers must cope with both immediate and
      // later replies.
      consumer.accept(null);
    }
  }

  /**
   * Runs on a reader thread: copies the selected content into a private temp file, inspects it,
   * extracts its primary image and resizes it where needed, renames it, and posts the outcome to
   * the main thread for delivery.
   */
  private final class ReadTask implements Runnable {
    final Request request;
    final Uri source;
    final Runnable timeout;
    final CancellationSignal cancellation = new CancellationSignal();
    /**
     * Volatile because cancel runs on the main thread while the copy loop reads the flag on the
     * worker.
     */
    volatile boolean cancelled;
    /**
     * Volatile so cancel on the main thread can close a descriptor the worker opened, which
     * unblocks a pending read.
     */
    volatile AssetFileDescriptor descriptor;
    File file;

    ReadTask(Request request, Uri source) {
      this.request = request;
      this.source = source;
      timeout =
          () -> {
            cancel();
            if (current(request)) reject(request, "image_read_timeout");
          };
    }

    /**
     * The CancellationSignal aborts a pending openAssetFileDescriptor, and closing the descriptor
     * breaks off a stream read.
     */
    void cancel() {
      cancelled = true;
      cancellation.cancel();
      AssetFileDescriptor stream = descriptor;
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }
    }

    @Override
    public void run() {
      File resultFile = null;
      // Stays image_read_failed until inspection succeeds; an IOException after that point reports
      // image_processing_failed instead.
      String code = "image_read_failed";
      try {
        descriptor =
            activity.getContentResolver().openAssetFileDescriptor(source, "r", cancellation);
        // Cancelled is checked after opening because a cancel that ran before the descriptor was
        // assigned could not close it.
        if (descriptor == null || cancelled) throw new IOException("Unreadable image");
        // The declared length is checked up front, but it can be UNKNOWN_LENGTH (-1), so the copy
        // loop counts bytes too.
        if (descriptor.getLength() > ImageFilePolicy.MAX_SOURCE_BYTES) {
          throw new ImageFilePolicy.InvalidImage("size");
        }
        File directory = directory();
        file = File.createTempFile("selected-", ".tmp", directory);
        // Clears read and write for everyone, then grants both to the owner only.
        if (!file.setReadable(false, false)
            || !file.setWritable(false, false)
            || !file.setReadable(true, true)
            || !file.setWritable(true, true)) {
          throw new IOException("Private image cache unavailable");
        }
        try (FileInputStream input = descriptor.createInputStream();
            FileOutputStream output = new FileOutputStream(file)) {
          byte[] buffer = new byte[16_384];
          long bytes = 0;
          for (int read; (read = input.read(buffer)) != -1; ) {
            // Checked every 16 KiB chunk; the size limit is tested before the chunk is written, so
            // an oversize file never grows past the limit.
            if (cancelled || cancellation.isCanceled()) throw new IOException("Selection cancelled");
            bytes += read;
            if (bytes > ImageFilePolicy.MAX_SOURCE_BYTES) {
              throw new ImageFilePolicy.InvalidImage("size");
            }
            output.write(buffer, 0, read);
          }
        }
        ImageFilePolicy.Info info = ImageFilePolicy.inspectSource(file);
        code = "image_processing_failed";
        // The extracted file replaces the copy, the copy is deleted, and the result is
        // re-inspected as JPEG.
        if (info.primary != null) {
          File primary = info.primary.extract(file, () -> cancelled || cancellation.isCanceled());
          file.delete();
          file = primary;
          info = ImageFilePolicy.inspect(primary, "image/jpeg");
        }
        // A null result keeps the current file; otherwise the resized file replaces it and is
        // re-inspected as PNG.
        File normalized =
            ImageResizer.resize(
                file,
                info,
                request.scope.maxPixels,
                request.scope.maxEdge,
                () -> cancelled || cancellation.isCanceled());
        if (normalized != null) {
          file.delete();
          file = normalized;
          info = ImageFilePolicy.inspect(normalized, "image/png");
        }
        if (cancelled) throw new IOException("Selection cancelled");
        // A random UUID name plus the extension of the detected type.
        resultFile = new File(directory, UUID.randomUUID() + info.extension());
        if (!file.renameTo(resultFile)) throw new IOException("Temporary image unavailable");
        // Cleared so the finally block does not delete the renamed result.
        file = null;
      } catch (ImageFilePolicy.InvalidImage error) {
        code =
            error.reason.equals("size")
                ? "image_source_size"
                : error.reason.equals("dimensions")
                    ? "image_source_dimensions"
                    : "image_source_format";
      } catch (IOException | RuntimeException error) {
        // The code of the stage that failed is kept.
      } finally {
        // Runs on every outcome: the descriptor is closed, any leftover temp file is deleted, and
        // the source grant is revoked.
        if (descriptor != null) {
          try {
            descriptor.close();
          } catch (IOException ignored) {
          }
        }
        if (file != null) file.delete();
        release(source);
      }
      File output = resultFile;
      String finalCode = code;
      main.post(
          () -> {
            // Back on the main thread, the timeout is cancelled and this task is cleared as the
            // current read.
            main.removeCallbacks(timeout);
            if (reading == this) reading = null;
            // A superseded or cancelled request discards the finished file.
            if (!current(request) || cancelled) {
              if (output != null) output.delete();
              return;
            }
            if (output == null) {
              reject(request, finalCode);
              return;
            }
            // The final snapshot must still match; it becomes the Scope the cached file is kept
            // under.
            snapshot(
                request.web,
                scope -> {
                  if (!current(request) || !request.scope.sameSelection(scope)) {
                    output.delete();
                    finish(request, null);
                    return;
                  }
                  Uri uri;
                  try {
                    // getUriForFile throws IllegalArgumentException when no configured path covers
                    // the file, which lands in the catch.
                    uri =
                        FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".selected-images",
                            output);
                  } catch (RuntimeException error) {
                    output.delete();
                    reject(request, "image_processing_failed");
                    return;
                  }
                  // Only one delivered file is kept; the previous one is deleted before the new
                  // one replaces it.
                  deleteCache();
                  cache = output;
                  cacheScope = scope;
                  finish(request, uri);
                  main.postDelayed(monitor, 1_000);
                });
          });
    }
  }

  /**
   * Per-call state for one chooser request, checked by current() and closed by finish.
   */
  private static final class Request {
    final long generation;
    final int document;
    final WebView web;
    final ValueCallback<Uri[]> callback;
    /**
     * Null until the first snapshot succeeds; notice treats null as finishing silently.
     */
    Scope scope;
    boolean finished;
    /**
     * Set while pendingMonitor waits on a snapshot.
     */
    boolean monitorProbe;
    /**
     * Set once the page has been sent a cancel or error event for this request.
     */
    boolean notifying;
    Runnable noticeDeadline;

    Request(long generation, int document, WebView web, ValueCallback<Uri[]> callback) {
      this.generation = generation;
      this.document = document;
      this.web = web;
      this.callback = callback;
    }
  }

  /**
   * Page state at one moment: the account and epoch identify the session, picker and model
   * identify the selection, and the limits feed the resizer.
   */
  private static final class Scope {
    final String account;
    final String model;
    final long epoch;
    final long picker;
    final boolean draft;
    final long maxPixels;
    final int maxEdge;

    Scope(
        String account,
        String model,
        long epoch,
        long picker,
        boolean draft,
        long maxPixels,
        int maxEdge) {
      this.account = account;
      this.model = model;
      this.epoch = epoch;
      this.picker = picker;
      this.draft = draft;
      // Caps the page's limits; a reported maxEdge of 8192 becomes 4096, and 12,000,000 pixels
      // becomes 8,000,000.
      this.maxPixels = Math.min(maxPixels, 8_000_000L);
      this.maxEdge = Math.min(maxEdge, 4096);
    }

    /**
     * A missing account, model, epoch or picker throws JSONException, which snapshot turns into
     * null. Empty or overlong ids, negative counters and non-positive limits return null.
     */
    static Scope parse(JSONObject object) throws JSONException {
      String scopeAccount = object.getString("account");
      String scopeModel = object.getString("model");
      long scopeEpoch = object.getLong("epoch");
      long scopePicker = object.getLong("picker");
      long scopePixels = object.optLong("maxPixels", 8_000_000L);
      int scopeEdge = object.optInt("maxEdge", 4096);
      if (scopeAccount.isEmpty()
          || scopeAccount.length() > 128
          || scopeModel.isEmpty()
          || scopeModel.length() > 256
          || scopeEpoch < 0
          || scopePicker < 0
          || scopePixels < 1
          || scopeEdge < 1) {
        return null;
      }
      return new Scope(
          scopeAccount,
          scopeModel,
          scopeEpoch,
          scopePicker,
          object.optBoolean("draft"),
          scopePixels,
          scopeEdge);
    }

    boolean sameAccount(Scope other) {
      // A null scope never matches.
      return other != null && account.equals(other.account) && epoch == other.epoch;
    }

    boolean sameSelection(Scope other) {
      // The draft flag is ignored, so starting or clearing a draft does not cancel a selection.
      return sameAccount(other)
          && picker == other.picker
          && model.equals(other.model)
          && maxPixels == other.maxPixels
          && maxEdge == other.maxEdge;
    }
  }
}
