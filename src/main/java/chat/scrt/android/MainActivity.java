/*
 * Hosts the web app in a single WebView and writes a redeemed access key into the page's storage.
 * Incoming links from the launch intent, new intents, the auth tab result or in-page navigation
 * reach handleIncomingImport. It either consumes a connect state or redeems a handoff code on a
 * one-thread executor. Results come back on the UI thread and wait until the home page reports
 * ready, then maybeApplyImport and seedImportedKey write them through injected scripts. Generation
 * counters let late callbacks see they are stale and return, and a full-screen cover hides the
 * page while startup restoring is busy.
 */
package chat.scrt.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
	/**
	 * Shared by the root, WebView, error panel and cover, so every layer shows the same colour
	 * behind the others.
	 */
	private static final int BACKGROUND = Color.rgb(16, 19, 16);

	private FrameLayout root;
	private WebView webView;
	private ProgressBar progress;
	private LinearLayout errorPanel;
	private View restoreCover;
	private AlertDialog importDialog;
	/**
	 * Set by showConnectionError and cleared by loadHome and onPageStarted; while true the
	 * progress bar stays hidden and onPageFinished skips import work.
	 */
	private boolean loadFailed;

	private ConnectStore connectStore;
	/**
	 * Bumped by redeemImport and onDestroy; async callbacks capture it and return if it has
	 * changed, so only the newest import can act.
	 */
	private int importGeneration;
	/**
	 * Becomes true only in the startSafeBrowsing callback; redeemImport loads home itself only
	 * after that, otherwise the callback does it.
	 */
	private boolean safeBrowsingReady;
	/**
	 * Once true, maybeStartInitialConnect returns at once; set by any incoming link and by a
	 * conclusive probe result, reset only by the retry button.
	 */
	private boolean initialConnectChecked;
	private boolean homeReady;
	private boolean initialProbeInFlight;
	/**
	 * Counts 'loading' answers for the current import; reset by redeemImport, so 20 answers at 100
	 * ms spacing allow about two seconds before failing.
	 */
	private int importReadinessChecks;
	/**
	 * Number of storage probes since the last resetStorageProbe; capped at three.
	 */
	private int initialStorageChecks;
	/**
	 * A redeemed balance waiting for the home page to be ready; while non-null, the initial
	 * connect probe does not start.
	 */
	private HandoffClient.ImportedBalance pendingImport;
	private boolean pendingAutomaticImport;
	/**
	 * Set after a successful seed so the next home onPageFinished hides the cover.
	 */
	private boolean revealAfterHome;
	/**
	 * True while a browser connect flow is running; keeps onPageFinished from hiding the cover
	 * early.
	 */
	private boolean connectPending;
	/**
	 * Incremented on every onPageStarted; the image chooser reads it through a supplier and the
	 * probe compares it to detect a new document.
	 */
	private int documentGeneration;
	/**
	 * Incremented to invalidate any probe callback still in flight.
	 */
	private int storageProbeGeneration;

	/**
	 * An OK result with a URI is treated like any incoming link. Otherwise the store is cleared
	 * unless a connect is pending and the store no longer reports a pending proof; a cancel just
	 * drops the cover, while any other code shows the retry dialog.
	 */
	private final ActivityResultLauncher<Intent> authLauncher = AuthTabIntent.registerActivityResultLauncher(this,
			result -> {
				if (result.resultCode == RESULT_OK && result.resultUri != null) {
					handleIncomingImport(result.resultUri.toString());
				} else if (connectStore != null && (!connectPending || connectStore.hasPendingProof())) {
					connectStore.clear();
					connectPending = false;
					setStartupBusy(false);
					if (result.resultCode != RESULT_CANCELED) {
						connectFailed();
					}
				}
			});
	/**
	 * Suppliers are read at use time because webView is still null here and is replaced after a
	 * render crash.
	 */
	private final ImageChooser imageChooser =
			new ImageChooser(this, () -> webView, () -> documentGeneration);

	/**
	 * One worker and a queue of one with discard-oldest: at most one redemption runs and one
	 * waits, and a newer submission evicts the waiting one.
	 */
	private final ThreadPoolExecutor importExecutor = new ThreadPoolExecutor(
			1,
			1,
			0L,
			TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(1),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageChooser.created();
		connectStore = new ConnectStore(this);
		String importUrl = captureImport(getIntent());

		root = new FrameLayout(this);
		root.setBackgroundColor(BACKGROUND);
		setContentView(root);
		applyInsets();
		createWebView();
		createOverlays();
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				navigateBack();
			}
		});
		// The callback can arrive after the activity is finishing or destroyed, so it checks
		// before loading.
		WebView.startSafeBrowsing(getApplicationContext(), initialized -> {
			if (
				webView != null &&
				!isFinishing() &&
				!isDestroyed()
			) {
				safeBrowsingReady = true;
				loadHome();
			}
		});
		// Handled after the views exist because it may call setStartupBusy or show dialogs.
		if (importUrl != null) {
			handleIncomingImport(importUrl);
		}
	}

	/**
	 * Returns the data URL only for a VIEW intent whose URL parses as a handoff ticket, connect
	 * callback or connect failure, otherwise null. The intent is then stripped of data, clip data
	 * and extras, and the activity's intent is replaced with a plain MAIN one so a later getIntent
	 * does not see the link again.
	 */
	private String captureImport(Intent intent) {
		String url = intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ? null : intent.getDataString();
		boolean candidate =
			NavigationPolicy.handoffTicket(url) != null ||
			NavigationPolicy.connectCallback(url) != null ||
			NavigationPolicy.connectFailure(url) != null;
		if (!candidate) {
			url = null;
		}
		if (intent != null) {
			intent.setData(null);
			intent.setClipData(null);
			intent.replaceExtras((android.os.Bundle) null);
		}
		setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
		return url;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = captureImport(intent);
		if (url != null) {
			handleIncomingImport(url);
		}
	}

	/**
	 * Checked in a fixed order: connect failure, then connect callback, then handoff code. Any
	 * link first cancels a pending image pick, marks the initial connect as decided and resets the
	 * probe. A null from consume is treated as failure. For a failure, "no_saved_balance"
	 * completes silently and other errors offer a retry. A callback redeems with the consumed
	 * verifier. A handoff code clears the store and redeems the code alone.
	 */
	private void handleIncomingImport(String url) {
		imageChooser.cancelPending();
		initialConnectChecked = true;
		resetStorageProbe();
		NavigationPolicy.ConnectFailure failure = NavigationPolicy.connectFailure(url);
		if (failure != null) {
			if (connectStore.consume(failure.state, System.currentTimeMillis()) == null) {
				importFailed();
			} else if ("no_saved_balance".equals(failure.error)) {
				connectStore.complete();
				connectPending = false;
				setStartupBusy(false);
			} else {
				connectFailed();
			}
			return;
		}
		NavigationPolicy.ConnectCallback connect = NavigationPolicy.connectCallback(url);
		if (connect != null) {
			String verifier = connectStore.consume(connect.state, System.currentTimeMillis());
			if (verifier == null) {
				importFailed();
			} else {
				connectPending = true;
				setStartupBusy(true);
				redeemImport(null, connect, verifier);
			}
			return;
		}
		String code = NavigationPolicy.handoffTicket(url);
		if (code != null) {
			connectStore.clear();
			redeemImport(code, null, null);
		}
	}

	private void maybeStartInitialConnect() {
		maybeStartInitialConnect(false);
	}

	/**
	 * Runs only on the loaded home page with no import pending, nothing decided yet and no probe
	 * running. After three probes it shows the retry dialog unless another dialog is already open.
	 * Snapshots of the generations and the WebView let the callback detect that anything changed
	 * meanwhile.
	 */
	private void maybeStartInitialConnect(boolean userInitiated) {
		if (
			initialConnectChecked ||
			initialProbeInFlight ||
			pendingImport != null ||
			webView == null ||
			!homeReady ||
			loadFailed ||
			!NavigationPolicy.isHome(webView.getUrl())
		) {
			return;
		}
		if (initialStorageChecks >= 3) {
			if (importDialog == null) {
				connectFailed();
			}
			return;
		}
		initialProbeInFlight = true;
		initialStorageChecks++;
		int probeGeneration = ++storageProbeGeneration;
		int generation = importGeneration;
		int documentSnapshot = documentGeneration;
		WebView origin = webView;
		// Returns 'blocked' off the bare home URL or before the page sets its readiness flag. If
		// the forgotten cookie is set, it removes the key from both storages and returns
		// 'forgotten'. It returns 'blocked' if neither storage could be read, 'present' if either
		// holds a key, else 'empty'.
		String script =
			"(()=>{if(location.origin!=='https://scrt.chat'||location.pathname!=='/'||location.search||location.hash)" +
			"return 'blocked';if(window.__scrtAndroidAccessReady!==true)return 'blocked';try{if(document.cookie.split(';')." +
			"some(c=>c.trim()==='__Host-scrt-forgotten=1')){try{sessionStorage.removeItem('scr.chat.accessKey')}catch(e){}" +
			"try{localStorage.removeItem('scr.chat.accessKey')}catch(e){}return 'forgotten'}}catch(e){}let s=null,l=null," +
			"n=0;try{s=sessionStorage.getItem('scr.chat.accessKey');n++}catch(e){}try{l=localStorage.getItem('scr.chat." +
			"accessKey');n++}catch(e){}return !n?'blocked':s||l?'present':'empty'})()";
		// evaluateJavascript passes the result JSON-encoded, which is why the comparisons below
		// include the quotes.
		origin.evaluateJavascript(script, value -> {
			// A newer probe or a reset has replaced this one, so the in-flight flag belongs to it
			// and is left alone.
			if (
				probeGeneration != storageProbeGeneration ||
				isFinishing() ||
				isDestroyed()
			) {
				return;
			}
			initialProbeInFlight = false;
			// An import started during the probe and now owns the flow.
			if (generation != importGeneration) {
				return;
			}
			// The page changed under the probe, so it retries after 200 ms while fewer than three
			// probes have run. On the third probe initialStorageChecks is already 3, so a mismatch
			// goes straight to connectFailed.
			if (
				origin != webView ||
				documentSnapshot != documentGeneration ||
				loadFailed ||
				webView == null ||
				!homeReady ||
				!NavigationPolicy.isHome(webView.getUrl())
			) {
				if (
					initialStorageChecks < 3 &&
					webView != null
				) {
					webView.postDelayed(() -> maybeStartInitialConnect(userInitiated), 200);
				} else {
					connectFailed();
				}
				return;
			}
				// 'blocked' or any unexpected value is retried the same way.
				if (!"\"empty\"".equals(value) && !"\"present\"".equals(value) && !"\"forgotten\"".equals(value)) {
					if (
						initialStorageChecks < 3 &&
						webView != null
					) {
						webView.postDelayed(() -> maybeStartInitialConnect(userInitiated), 200);
					} else {
						connectFailed();
					}
					return;
				}
				initialConnectChecked = true;
				// The user chose to forget the key: finish and clear the store, end any connect
				// and show the page.
				if ("\"forgotten\"".equals(value)) {
					connectStore.complete();
					connectStore.clear();
					connectPending = false;
					setStartupBusy(false);
					return;
				}
				// A key is already stored, so there is nothing to fetch.
				if ("\"present\"".equals(value)) {
					connectStore.complete();
					connectStore.clear();
					setStartupBusy(false);
					return;
				}
				// Only automatic attempts consult automaticDeferred; a retry from the dialog
				// passes userInitiated and skips this.
				if (!userInitiated && connectStore.automaticDeferred()) {
					if (connectStore.exhausted()) {
						connectFailed();
					} else {
						setStartupBusy(false);
					}
					return;
				}
				// A fresh proof must be accepted by connectStore.begin before the auth tab opens;
				// a refusal offers a retry.
				ConnectProof proof = ConnectProof.create(System.currentTimeMillis());
				if (!connectStore.begin(proof)) {
					connectFailed();
					return;
				}
				connectPending = true;
				setStartupBusy(true);
				// Without an installed browser the proof is cleared, a toast explains, and the
				// retry dialog follows.
				try {
					AuthTabIntent intent =
						new AuthTabIntent.Builder().setEphemeralBrowsingEnabled(false).build();
					String callingBrowser = initiatingBrowser();
					if (callingBrowser != null) {
						intent.intent.setPackage(callingBrowser);
					}
					intent.launch(authLauncher, Uri.parse(proof.connectUrl()), "scrt.chat", "/android/import");
				} catch (ActivityNotFoundException ignored) {
					connectStore.clear();
					Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
					connectFailed();
				}
			});
	}

	/**
	 * Needs API 30 for getInstallSourceInfo, otherwise null. It returns the installing package
	 * only if that package resolves a browser main activity and CustomTabsClient, ignoring the
	 * default, reports it as a provider. Any other case, including lookup errors, returns null and
	 * leaves the choice to the system.
	 */
	private String initiatingBrowser() {
		if (
			Build.VERSION.SDK_INT < Build.VERSION_CODES.R
		) {
			return null;
		}
		try {
			String initiator = getPackageManager().getInstallSourceInfo(getPackageName()).getInitiatingPackageName();
			if (initiator == null || getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER).setPackage(initiator), 0) == null) {
				return null;
			}
			return CustomTabsClient.getPackageName(this, Collections.singletonList(initiator), true);
		} catch (PackageManager.NameNotFoundException | SecurityException ignored) {
			return null;
		}
	}

	/**
	 * A new generation makes every earlier redemption callback return. It also clears the
	 * readiness counter, the pending import, any queued job and an open dialog. Network and parse
	 * errors become a null result. Back on the UI thread, null calls connectFailed for a connect
	 * and importFailed for a code. A result is stored as pending, home is loaded if needed, and
	 * maybeApplyImport tries to use it.
	 */
	private void redeemImport(String code, NavigationPolicy.ConnectCallback connect, String verifier) {
		int generation = ++importGeneration;
		importReadinessChecks = 0;
		pendingImport = null;
		importExecutor.getQueue().clear();
		if (importDialog != null) {
			importDialog.dismiss();
			importDialog = null;
		}
		importExecutor.execute(() -> {
			HandoffClient.ImportedBalance imported = null;
			try {
				imported = connect == null ? HandoffClient.redeem(code)
					: HandoffClient.redeemConnect(connect.code, connect.state, verifier);
			} catch (IOException | JSONException ignored) {
			}
			HandoffClient.ImportedBalance result = imported;
			runOnUiThread(
					() -> {
						if (
							generation != importGeneration || isFinishing() || isDestroyed()
						) {
							return;
						}
						if (result == null) {
							if (connect != null) {
								connectFailed();
							} else {
								importFailed();
							}
							return;
						}
						pendingImport = result;
						pendingAutomaticImport = connect != null;
						if (safeBrowsingReady &&
								!NavigationPolicy.isHome(webView == null ? null : webView.getUrl())) {
							loadHome();
						}
						maybeApplyImport();
					});
		});
	}

	/**
	 * Waits for home readiness; pendingImport is taken out before the async check so another
	 * onPageFinished cannot start a second copy. The script returns 'different' if any stored key
	 * differs from the imported one. It returns 'same' if one matches, 'empty' if none is stored,
	 * and 'loading' before the page is ready. For example, session holding another key and local
	 * holding the imported key gives 'different', because that test runs first.
	 */
	private void maybeApplyImport() {
		if (
			pendingImport == null ||
			webView == null ||
			!homeReady ||
			!NavigationPolicy.isHome(webView.getUrl())
		) {
			return;
		}
		HandoffClient.ImportedBalance imported = pendingImport;
		boolean automatic = pendingAutomaticImport;
		pendingImport = null;
		String key = imported.accessKey;
		int generation = importGeneration;
		// JSONObject.quote turns the key into an escaped string literal, so the key cannot end the
		// script string early.
		String keyLiteral = JSONObject.quote(key);
		String script =
				"(()=>{if(location.origin!=='https://scrt.chat'||location.pathname!=='/'||location.search||" +
						"location.hash)return 'blocked';if(window.__scrtAndroidAccessReady!==true)return 'loading';" +
						"let v=[],n=0;try{v.push(sessionStorage.getItem('scr.chat.accessKey'));n++}catch(e){}" +
						"try{v.push(localStorage.getItem('scr.chat.accessKey'));n++}catch(e){}return !n?'blocked':" +
						"v.some(k=>k&&k!==" +
				keyLiteral +
				")?'different':v.some(k=>k===" +
				keyLiteral +
				")?'same':'empty'})()";
		webView.evaluateJavascript(
				script,
				value -> {
					if (
						generation != importGeneration || isFinishing() || isDestroyed()
					) {
						return;
					}
					// The import is put back and retried every 100 ms; the twentieth 'loading'
					// since redeemImport fails it.
					if ("\"loading\"".equals(value)) {
						importReadinessChecks++;
						if (importReadinessChecks >= 20) {
							importFailed();
							return;
						}
						pendingImport = imported;
						pendingAutomaticImport = automatic;
						if (webView != null) {
							webView.postDelayed(this::maybeApplyImport, 100);
						}
						return;
					}
					boolean replace = "\"different\"".equals(value);
					// Automatic imports never overwrite: 'different' or 'blocked' fails, 'empty'
					// or 'same' seeds without replacement.
					if (automatic) {
						if (replace) {
							importFailed();
						} else if ("\"empty\"".equals(value) || "\"same\"".equals(value)) {
							seedImportedKey(key, generation, false);
						} else {
							importFailed();
						}
						return;
					}
					// Manual imports ask first; the dialog shows the balance and address suffix,
					// adds a warning when replacing, and a cancel only drops the cover.
					if (replace || "\"empty\"".equals(value)) {
						String message =
								getString(
										R.string.import_summary, imported.balanceUsd, imported.addressSuffix);
						if (replace) {
							message += "\n\n" + getString(R.string.switch_balance_message);
						}
						importDialog =
								new AlertDialog.Builder(this)
										.setTitle(replace ? R.string.switch_balance : R.string.restore_balance)
										.setMessage(message)
										.setPositiveButton(
												replace ? R.string.switch_action : R.string.restore_action,
												(dialog, which) -> seedImportedKey(key, generation, true))
										.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
											importDialog = null;
											setStartupBusy(false);
										})
										.setOnCancelListener(dialog -> {
											importDialog = null;
											setStartupBusy(false);
										})
										.show();
					} else if ("\"same\"".equals(value)) {
						seedImportedKey(key, generation, false);
					} else {
						importFailed();
					}
				});
	}

	/**
	 * The script rereads both storages and, unless replacement was confirmed, refuses if a
	 * different key appeared meanwhile. It writes the key to both and returns true only if both
	 * read back equal. The fingerprint cookie (one year, 31536000 seconds) must also be visible
	 * and the forgotten cookie gone. Otherwise it restores the earlier values, removing those that
	 * were null, and returns false. On true the cookies are flushed, the store is completed and
	 * home reloads, and the next finish drops the cover.
	 */
	private void seedImportedKey(String key, int generation, boolean explicitReplacement) {
		importDialog = null;
		if (
			generation != importGeneration ||
			webView == null ||
			!NavigationPolicy.isHome(webView.getUrl())
		) {
			return;
		}
		String keyLiteral = JSONObject.quote(key);
		String script =
				"(()=>{if(location.origin!=='https://scrt.chat'||location.pathname!=='/'||location.search||" +
						"location.hash)return false;const k="
						+ keyLiteral
						+ ";let s=null,l=null;try{s=sessionStorage.getItem('scr.chat.accessKey')}catch(e){}" +
						"try{l=localStorage.getItem('scr.chat.accessKey')}catch(e){}"
						+ (explicitReplacement
								? ""
								: "if((s&&s!==k)||(l&&l!==k))return false;")
						+ "try{sessionStorage.setItem('scr.chat.accessKey',k)}catch(e){}" +
						"try{localStorage.setItem('scr.chat.accessKey',k)}catch(e){}let a=null,b=null;try{a=" +
						"sessionStorage.getItem('scr.chat.accessKey')}catch(e){}try{b=localStorage.getItem('" +
						"scr.chat.accessKey')}catch(e){}if(a===k&&b===k){try{const f="
						+ JSONObject.quote(ConnectProof.accessFingerprint(key))
						+ ";document.cookie='__Host-scrt-access-sha256='+f+'; Path=/; Secure; SameSite=Strict; Max-Age=31536000';" +
						"if(!document.cookie.split(';').some(c=>c.trim()==='__Host-scrt-access-sha256='+f))" +
						"throw Error('Storage unavailable');document.cookie='__Host-scrt-forgotten=; Path=/; " +
						"Secure; SameSite=Strict; Max-Age=0';if(!document.cookie.split(';').some(c=>c.trim()." +
						"startsWith('__Host-scrt-forgotten=')))return true}catch(e){}}" +
						"try{s===null?sessionStorage.removeItem('scr.chat.accessKey'):" +
						"sessionStorage.setItem('scr.chat.accessKey',s)}catch(e){}try{l===null?" +
						"localStorage.removeItem('scr.chat.accessKey'):localStorage.setItem('scr.chat.accessKey',l)}catch(e){}return false})()";
		webView.evaluateJavascript(script, value -> {
			if (
				generation != importGeneration || isFinishing() || isDestroyed()
			) {
				return;
			}
			if ("true".equals(value)) {
				CookieManager.getInstance().flush();
				connectStore.complete();
				revealAfterHome = true;
				loadHome();
			} else {
				importFailed();
			}
		});
	}

	/**
	 * Drops the cover and shows a toast, without a retry dialog.
	 */
	private void importFailed() {
		connectPending = false;
		setStartupBusy(false);
		Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces any open dialog with a retry dialog. Retry clears the decided flag and the probe,
	 * then starts a user-initiated connect, which bypasses automaticDeferred.
	 */
	private void connectFailed() {
		if (
			isFinishing() || isDestroyed()
		) {
			return;
		}
		connectPending = false;
		setStartupBusy(false);
		if (importDialog != null) {
			importDialog.dismiss();
		}
		importDialog =
				new AlertDialog.Builder(this)
						.setTitle(R.string.browser_restore_failed)
						.setMessage(R.string.browser_restore_retry_message)
						.setPositiveButton(
								R.string.retry,
								(dialog, which) -> {
									importDialog = null;
									initialConnectChecked = false;
									resetStorageProbe();
									maybeStartInitialConnect(true);
								})
						.setNegativeButton(R.string.not_now, (dialog, which) -> importDialog = null)
						.show();
	}

	/**
	 * On API 30+ the window draws edge to edge. The root is padded for system bars and cutout, and
	 * at the bottom by the larger of bar and keyboard; for example, bar 48 and keyboard 300 give
	 * 300. Insets are consumed so children do not apply them again.
	 */
	@SuppressWarnings("deprecation")
	private void applyInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		root.setOnApplyWindowInsetsListener(
				(view, insets) -> {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Insets system =
								insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
						Insets ime = insets.getInsets(WindowInsets.Type.ime());
						view.setPadding(
								system.left, system.top, system.right, Math.max(system.bottom, ime.bottom));
						return WindowInsets.CONSUMED;
					}
					view.setPadding(
							insets.getSystemWindowInsetLeft(),
							insets.getSystemWindowInsetTop(),
							insets.getSystemWindowInsetRight(),
							insets.getSystemWindowInsetBottom());
					return insets.consumeSystemWindowInsets();
				});
		root.requestApplyInsets();
	}

	/**
	 * Also called from loadHome after a render crash. Index 0 keeps the WebView beneath the
	 * progress bar, error panel and cover.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void createWebView() {
		webView = new WebView(this);
		webView.setId(R.id.web_view);
		// The WebView's view state is not saved across recreation.
		webView.setSaveEnabled(false);
		webView.setBackgroundColor(BACKGROUND);
		WebView.setWebContentsDebuggingEnabled(false);

		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + " ScrtChatAndroid/0.1.4");
		settings.setJavaScriptEnabled(true);
		// DOM storage gives the injected scripts sessionStorage and localStorage.
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setGeolocationEnabled(false);
		settings.setSafeBrowsingEnabled(true);
		// Multiple windows are supported, but scripts may not open them without a user action.
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		// Third-party cookies are refused for this WebView.
		cookies.setAcceptThirdPartyCookies(webView, false);
		webView.setWebViewClient(new SiteClient());
		// Only downloads accepted by isTrustedApkDownload are handed to an outside browser; others
		// are dropped.
		webView.setDownloadListener(
				(url, userAgent, contentDisposition, mimeType, contentLength) -> {
					if (NavigationPolicy.isTrustedApkDownload(url)) {
						openBrowser(url);
					}
				});
		webView.setWebChromeClient(
				new WebChromeClient() {
					@Override
					public boolean onShowFileChooser(
							WebView chooserView,
							ValueCallback<Uri[]> filePathCallback,
							FileChooserParams fileChooserParams) {
						return imageChooser.show(chooserView, filePathCallback, fileChooserParams);
					}

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						if (progress != null) {
							// Hidden once loading reaches 100 or after a failure.
							progress.setVisibility(newProgress < 100 && !loadFailed ? View.VISIBLE : View.GONE);
						}
					}

					@Override
					public void onPermissionRequest(PermissionRequest request) {
						// Every permission request from the page is denied.
						request.deny();
					}

					@Override
					public void onGeolocationPermissionsShowPrompt(
							String origin, android.webkit.GeolocationPermissions.Callback callback) {
						// Geolocation is denied and the denial is not remembered.
						callback.invoke(origin, false, false);
					}
				});

		// ServiceWorkerController is process-wide; worker requests not accepted by isTrusted get
		// the empty 403.
		ServiceWorkerController serviceWorkers = ServiceWorkerController.getInstance();
		serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false);
		serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false);
		serviceWorkers.setServiceWorkerClient(
				new ServiceWorkerClient() {
					@Override
					public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
						return NavigationPolicy.isTrusted(request.getUrl().toString())
								? null
								: blocked();
					}
				});

		root.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Add order sets the stacking: progress bar, then error panel, then the cover on top. The
	 * cover is clickable so it takes touches meant for the page, and startup begins covered.
	 */
	private void createOverlays() {
		progress =
				new ProgressBar(
						this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		FrameLayout.LayoutParams progressParams =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), android.view.Gravity.TOP);
		root.addView(progress, progressParams);

		errorPanel = new LinearLayout(this);
		errorPanel.setId(R.id.error_panel);
		errorPanel.setOrientation(LinearLayout.VERTICAL);
		errorPanel.setGravity(android.view.Gravity.CENTER);
		errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
		errorPanel.setBackgroundColor(BACKGROUND);
		TextView text = new TextView(this);
		text.setText(R.string.connection_error);
		text.setTextColor(Color.rgb(229, 234, 227));
		text.setTextSize(17);
		text.setGravity(android.view.Gravity.CENTER);
		errorPanel.addView(text);
		Button retry = new Button(this);
		retry.setText(R.string.retry);
		retry.setOnClickListener(view -> loadHome());
		LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		retryParams.topMargin = dp(16);
		errorPanel.addView(retry, retryParams);
		errorPanel.setVisibility(View.GONE);
		root.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout cover = new FrameLayout(this);
		cover.setBackgroundColor(BACKGROUND);
		cover.setClickable(true);
		cover.setContentDescription(getString(R.string.restoring_access));
		cover.addView(
				new ProgressBar(this),
				new FrameLayout.LayoutParams(dp(40), dp(40), android.view.Gravity.CENTER));
		restoreCover = cover;
		root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setStartupBusy(true);
	}

	/**
	 * While busy, the WebView and its content are hidden from accessibility services too.
	 */
	private void setStartupBusy(boolean busy) {
		if (restoreCover != null) {
			restoreCover.setVisibility(busy ? View.VISIBLE : View.GONE);
		}
		if (webView != null) {
			webView.setImportantForAccessibility(
					busy
							? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
							: View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		}
	}

	/**
	 * Recreates the WebView if a render crash dropped it. Clearing loadFailed and homeReady makes
	 * onPageFinished decide again, and resetting the probe invalidates any probe still running.
	 */
	private void loadHome() {
		resetStorageProbe();
		if (webView == null) {
			createWebView();
		}
		loadFailed = false;
		homeReady = false;
		errorPanel.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(NavigationPolicy.HOME);
	}

	private void resetStorageProbe() {
		storageProbeGeneration++;
		initialProbeInFlight = false;
		initialStorageChecks = 0;
	}

	/**
	 * Hides the cover so the error panel and its retry button can be seen.
	 */
	private void showConnectionError() {
		setStartupBusy(false);
		loadFailed = true;
		progress.setVisibility(View.GONE);
		errorPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty 403 with no-store, so the refusal is not cached.
	 */
	private static WebResourceResponse blocked() {
		return new WebResourceResponse(
				"text/plain",
				"UTF-8",
				403,
				"Blocked",
				Collections.singletonMap("Cache-Control", "no-store"),
				new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * The BROWSABLE category limits the target to activities that accept web links.
	 */
	private void openBrowser(String url) {
		try {
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url))
							.addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (ActivityNotFoundException ignored) {
			Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With no history, or no WebView after a crash, back closes the activity.
	 */
	private void navigateBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A pending image pick is cancelled and insets reapplied for the new configuration.
		imageChooser.cancelPending();
		root.requestApplyInsets();
		if (webView != null) {
			webView.invalidate();
		}
	}

	@Override
	protected void onPause() {
		if (webView != null) {
			webView.onPause();
		}
		// Flushing on pause writes cookies to storage, including the fingerprint cookie set by
		// seeding.
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		// importGeneration is bumped first so pending callbacks return. shutdownNow interrupts a
		// running redemption. The WebView is detached before being destroyed.
		imageChooser.destroyed();
		importGeneration++;
		pendingImport = null;
		importExecutor.shutdownNow();
		if (importDialog != null) {
			importDialog.dismiss();
			importDialog = null;
		}
		if (webView != null) {
			root.removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private final class SiteClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			boolean callback =
				request.isForMainFrame() &&
				(
					NavigationPolicy.handoffTicket(url) != null ||
					NavigationPolicy.connectCallback(url) != null ||
					NavigationPolicy.connectFailure(url) != null
				);
			if (callback) {
				handleIncomingImport(url);
				return true;
			}
			if (request.isForMainFrame()
					&& request.hasGesture()
					&& NavigationPolicy.isTrustedApkDownload(url)) {
				openBrowser(url);
				return true;
			}
			if (NavigationPolicy.isTrusted(url)) {
				return false;
			}
			if (request.isForMainFrame()
					&& request.hasGesture()
					&& NavigationPolicy.isExternalHttps(url)) {
				openBrowser(url);
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return NavigationPolicy.isTrusted(request.getUrl().toString()) ? null : blocked();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			imageChooser.navigated();
			storageProbeGeneration++;
			initialProbeInFlight = false;
			documentGeneration++;
			homeReady = false;
			if (!NavigationPolicy.isTrusted(url)) {
				view.stopLoading();
				showConnectionError();
				return;
			}
			loadFailed = false;
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
			if (!loadFailed) {
				errorPanel.setVisibility(View.GONE);
				homeReady = NavigationPolicy.isHome(view.getUrl());
				maybeApplyImport();
				maybeStartInitialConnect();
				if (revealAfterHome && homeReady) {
					revealAfterHome = false;
					connectPending = false;
					setStartupBusy(false);
				} else if (
					initialConnectChecked &&
					!initialProbeInFlight &&
					!connectPending &&
					pendingImport == null
				) {
					setStartupBusy(false);
				}
			}
		}

		@Override
		public void onReceivedError(
				WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame errors show the panel; failed subresources are ignored.
			if (request.isForMainFrame()) {
				showConnectionError();
			}
		}

		@Override
		public void onReceivedHttpError(
				WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if (request.isForMainFrame()) {
				showConnectionError();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
			showConnectionError();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app alive; the dead view is dropped and recreated on retry.
			imageChooser.navigated();
			((ViewGroup) view.getParent()).removeView(view);
			view.destroy();
			webView = null;
			showConnectionError();
			return true;
		}
	}
}
