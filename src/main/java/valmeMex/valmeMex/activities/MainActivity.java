/*
 * Hosts a web app in a WebView and serves as the native side of its JavaScript bridge. onCreate
 * sets up the offline cache, network watcher and photo storage, then chooses what to load:
 * handleIntent (notifications, NFC tags, URLs, app ids, deep links), then the install referrer,
 * then the constant start guid. Page script calls the inner interface off the UI thread; those
 * calls store a JS callback template in a field, then start a permission request or another
 * activity. The matching result handler later fills the template's "{0}"-style slots and runs it
 * through executeJavascript, which holds scripts and retries every 100 ms until the page reports
 * onJavaScriptLoaded. currentAppGuid, currentMediaToken and photoWidth are shared by the media,
 * upload and storage paths.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DynanmicShortcutsManager;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.ExternalBrowserLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.VideoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends WebViewActivity {

    /**
     * Intent extra carrying a URL. handleIntent loads it into the web view only after isTrustedUrl
     * accepts it, and also sets clearHistoryAfterLoad.
     */
    public static final String EXTRA_OPEN_URL_KEY =
            "url";
    /**
     * Intent extra holding an app guid. handleIntent reads it only when no "template" extra is
     * present. Here the mere presence of a createShortcut extra, whatever its value, asks for a
     * homescreen shortcut.
     */
    public static final String EXTRA_APP_ID_EXTRA =
            "appid";
    /**
     * When this extra is present, the intent goes through handleNotification first. If that
     * returns false, handleIntent continues with its other routes.
     */
    public static final String EXTRA_IS_NOTIFICATION =
            "isNotification";

    /**
     * Set once the web app reports that its JavaScript has loaded
     */
    private boolean isJavaScriptLoaded = false;

    //UI
    private WebView webView;
    /**
     * Kept so that onPause, a finished NFC scan and dismissNFCDialog can close the waiting-for-tag
     * dialog. dismissNFCDialog sets it to null after closing a showing dialog.
     */
    private AlertDialog mNFCDialog;
    /**
     * Overlay that stays visible until the page calls hideLoadingView. Visibility changes are
     * posted to the UI thread because bridge calls arrive on another thread.
     */
    private View loadingView;

    //Callbacks
    private String currentJavascriptMediaCallback;
    /**
     * Callback template from chooseFile. executeJavascriptFileCallback puts the token in "{0}" and
     * the escaped file name in "{1}".
     */
    private String currentJavascriptFileCallback;
    /**
     * Callback template from startSpeechRecognition. "{0}" gets the escaped text, and "{1}" gets
     * "true" for partial results or "" otherwise.
     */
    private String currentJavascriptSpeechCallback;

    /**
     * Location callback template. A null value means nobody is listening, and the next location
     * result then stops updates instead of running script.
     */
    private String currentJavascriptLocationCallback;
    /**
     * Intervals and priority sent by the page. Null selects registerForHighAccuracyLocation in
     * startLocationUpdatesAfterPermission.
     */
    private LocationConfigurationParams currentLocationConfigurationParams;

    //Tokens
    private String currentMediaToken;

    //Configuration options
    private String currentAppGuid;
    // The app whose rollouts, theme, subscriptions and shortcut are set up; startApp doesn't set it
    private String setUpAppGuid;
    /**
     * Display name set by setCurrentTemplate and passed to Crashlytics. It starts as the empty
     * default.
     */
    private String currentAppLongName;
    /**
     * Reported together with the guid in setCurrentAppGuid, and forwarded to each upload started
     * by the photo, video and file handlers.
     */
    private boolean currentAppHasAutomaticUpdates;
    /**
     * Target width for resized photos. It starts at 600, is changed by setMaxImageResolution, and
     * is kept across recreation only when it differs from 600.
     */
    private int photoWidth;
    /**
     * Name given by the last cacheFiles call. It is handed to the PDF viewer as appLongName.
     */
    private String currentCacheContextLongName;

    /**
     * Raw result of evaluating the DisplayTheme expression. It stays null until getAppTheme's
     * callback fires, and resolveAndStartExternalUrl passes it to Util.isThemeDark.
     */
    private String appTheme;
    /**
     * Set by the page. True shows a camera-or-gallery chooser for photos and videos; false goes
     * straight to the camera permission request.
     */
    private boolean galleryEnabledForPhotoPicker;

    //Helper classes
    private PhotoStorage photoStorage;
    private OfflineCache offlineCache;
    private NotificationSubscriptionPersistenceLayer subscriptionStore;
    private NetworkStateChangeManager networkStateChangeManager;

    //Misc globals
    private JSONObject localizationStrings = null;
    /**
     * Cache for getAppVersion. After a failed lookup it holds the empty default, so the package
     * manager is asked at most once per activity.
     */
    private String cachedAppVersion;
    /**
     * Static and shared. onCreate recreates it, and getRollOuts fills it asynchronously, so
     * readers see default values until the page answers.
     */
    public static RollOuts mRollOuts;
    /**
     * Script read from assets, run on each back press. It decides whether to call the bridge's
     * goBack.
     */
    private String backButtonJavascript;
    /**
     * One-shot flag set when a url extra is loaded. getAndResetShouldClearHistoryAfterLoad hands
     * it out once and clears it.
     */
    private boolean clearHistoryAfterLoad;

    //Defaults
    private static final String DEFAULT_APP_TEMPLATE = "default";

    private static final String DEFAULT_APP_LONG_NAME = "";
    private static final String DEFAULT_APP_VERSION = "";
    /**
     * 600 px. onSaveInstanceState skips saving photoWidth while it still equals this value.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 600;

    // Media intent result codes
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    /**
     * Codes 0–7 select the result handlers registered in initializeActivityResultHandlers.
     * Exceptions: LOCATION_SETTINGS_CODE gets its handler on demand, and an NFC_SCAN_CODE scan
     * comes back as an intent to handleIntent.
     */
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int LOCATION_SETTINGS_CODE = 3;
    private static final int NFC_SCAN_CODE = 4;
    private static final int CHOOSE_FILE_CODE = 5;
    private static final int TAKE_VIDEO_REQUEST_CODE = 6;
    private static final int CHOOSE_VIDEO_REQUEST_CODE = 7;

    //Video-specific variables
    private static final int VIDEO_MAX_DURATION_LIMIT = 10;

    // Permission request codes
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;
    /**
     * Permission request codes, in hundreds so they stay apart from the activity request codes
     * above.
     */
    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;
    private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 300;
    private static final int PERMISSION_REQUEST_FOR_GALLERY = 400;

    // Bundle save instance keys
    private static final String MEDIA_TOKEN_SAVE_INSTANCE_KEY = "media_token_save_instance_key";
    /**
     * Bundle keys for state that must outlive the activity being recreated while the camera or a
     * picker is in front.
     */
    private static final String MEDIA_CALLBACK_SAVE_INSTANCE_KEY = "media_callback_save_instance_key";
    private static final String PHOTO_WIDTH_SAVE_INSTANCE_KEY = "photo_width_save_instance_key";

    // NFC storage key
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";

    // Link query params and intent extra keys
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    /**
     * Read with getBooleanQueryParameter, so "false" or "0" mean false and a missing parameter
     * yields the caller's default.
     */
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    /**
     * Extra naming an app guid. It takes priority over EXTRA_APP_ID_EXTRA, and with it the
     * createShortcut extra is read as a real boolean.
     */
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";

    /**
     * Prefix that sends an externalLink URL to getBrowsingIntent instead of the external content
     * screen.
     */
    private static final String URL_INTENT_INDICATOR = "intent:";

    /**
     * Order matters here. The layout is set before views are looked up, and webView is assigned
     * before super.onCreate so getWebView() returns it during base setup. offlineCache and
     * photoStorage exist before setupWebView hands them to MainWebViewClient. Cache listeners
     * forward progress to the page. The start target is chosen last: an intent, otherwise the
     * install referrer, otherwise currentAppGuid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        //must be called before onCreate
        setAllowCustomViews(true);

        webView = findViewById(R.id.appsheet_webview);
        super.onCreate(savedInstanceState);


        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);

        // Both cache listeners registered below are cleared again in onDestroy.
        offlineCache = OfflineCache.getInstance(MainActivity.this);
        subscriptionStore = new NotificationSubscriptionPersistenceLayer(this);
        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();

        photoStorage = PhotoStorage.getInstance(getApplicationContext());
        loadingView = findViewById(R.id.loading_view);

        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;
        // A new RollOuts object on each creation, so rollout answers from an earlier activity are
        // discarded.
        mRollOuts = new RollOuts();

        // This constant guid replaces the default template. startApp loads it when neither an
        // intent nor the referrer picks an app, and handleIntent compares incoming guids against
        // it.
        currentAppGuid = "APP_GUID_PLACEHOLDER";

        setupWebView();

        // Loaded once here, so onBackPressed does not read assets on each press.
        backButtonJavascript = AssetHelper.getAsset(this, "back.js");

        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo cachingCompletionInfo) {
                sendCachingComplete(cachingCompletionInfo);
            }
        });

        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo cachingProgressInfo) {
                sendCachingProgress(cachingProgressInfo);
            }
        });
        // handleIntent and launchReferrerApp return true when they started a load themselves,
        // including the asynchronous referrer lookup. So startApp runs here only when both
        // decline.
        if (!handleIntent(getIntent()) && !launchReferrerApp()) {
            startApp(currentAppGuid);
        }

        setStatusBarColor(Color.BLACK);

        warnDebugIfUsingBuddyBuildClient();
    }

    /**
     * Stops an NFC scan and speech recognition when the activity leaves the foreground. If the
     * recognizer is actively listening, an empty final result is sent first, so the page gets an
     * answer before the recognizer is destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
            dismissNFCDialog();
        }

        if (SpeechRecognitionManager.isSpeechRecognitionAlive()) {
            if (SpeechRecognitionManager.isSpeechRecognitionActive()) {
                executeJavascriptSpeechCallback("", false);
            }
            SpeechRecognitionManager.getInstance().destroySpeechRecognition();
        }
    }

    /**
     * Only non-null or non-default values are written, so onRestoreInstanceState can use
     * containsKey to tell saved values from absent ones. The media token and callback matter
     * because the camera runs in another activity, and this one may be recreated before the result
     * arrives.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentMediaToken != null) {
            outState.putString(MEDIA_TOKEN_SAVE_INSTANCE_KEY, currentMediaToken);
        }
        if (currentJavascriptMediaCallback != null) {
            outState.putString(MEDIA_CALLBACK_SAVE_INSTANCE_KEY, currentJavascriptMediaCallback);
        }
        if (photoWidth != DEFAULT_PHOTO_WIDTH) {
            outState.putInt(PHOTO_WIDTH_SAVE_INSTANCE_KEY, photoWidth);
        }
    }

    /**
     * Restores only the keys that were saved. Fields without a saved key keep what onCreate set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(MEDIA_TOKEN_SAVE_INSTANCE_KEY)) {
            currentMediaToken = savedInstanceState.getString(MEDIA_TOKEN_SAVE_INSTANCE_KEY);
        }
        if (savedInstanceState.containsKey(MEDIA_CALLBACK_SAVE_INSTANCE_KEY)) {
            currentJavascriptMediaCallback = savedInstanceState.getString(MEDIA_CALLBACK_SAVE_INSTANCE_KEY);
        }
        if (savedInstanceState.containsKey(PHOTO_WIDTH_SAVE_INSTANCE_KEY)) {
            photoWidth = savedInstanceState.getInt(PHOTO_WIDTH_SAVE_INSTANCE_KEY);
        }
    }

    /**
     * Binds each media request code to a handler through addOnActivityResultHandler. The location
     * settings handler is added in askForLocationSettingsChange instead, just before that request
     * starts.
     */
    @Override
    protected void initializeActivityResultHandlers() {
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseFileResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(TAKE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakeVideoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseVideoResult(resultCode, data);
            }
        });
    }

    /**
     * An intent for the running activity (a notification tap, an NFC tag or a login link) goes
     * through the same routing as at start. Its boolean result is ignored, so no fallback load
     * happens here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Runs the action named by the "name" extra. "OPEN_APP" starts appGuid, and "DEEP_LINK" starts
     * appGuid at its hashState. Any other name returns false, so handleIntent tries its other
     * routes.
     */
    private boolean handleNotification(Intent intent) {
        Logger.logDebug("starting from notification...");
        String notificationActionName = intent.getStringExtra("name");

        switch (notificationActionName) {
            case "OPEN_APP":
                String appGuid = intent.getStringExtra("appGuid");
                Logger.logDebug("opening application from notification: " + appGuid);
                startApp(appGuid);
                return true;
            case "DEEP_LINK":
                String hashState = intent.getStringExtra("hashState");
                String appGuidToLaunch = intent.getStringExtra("appGuid");
                Logger.logDebug("handling deep link: " + appGuidToLaunch + " " + hashState);
                startApp(appGuidToLaunch, hashState);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Routes an incoming intent and returns true only when it started loading something. The order
     * is: notification extras; NFC discovery actions; a url extra, accepted only under the app
     * host; then an app guid from the template extra, the appid extra or the data URI. Data URIs
     * with host "login" load their returnticket; host "app" and /start/ links go to
     * navigateToDeepLinkUri; other URIs may carry appId.
     */
    private boolean handleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Logger.logDebug("main activity handling intent. the extras are: ");

            for (String key : intent.getExtras().keySet()) {
                Logger.logDebug(key + " : " + intent.getExtras().get(key));
            }
        }

        if (intent.hasExtra(EXTRA_IS_NOTIFICATION) && handleNotification(intent)) {
            return true;
        }

        String action = intent.getAction();
        if (action != null && (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
            return handleNFCScanResult(intent);
        } else if (intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            String urlToOpen = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            if (!isTrustedUrl(urlToOpen)) {
                Logger.logDebugException(
                        "", new Throwable("Tried to load an untrusted url to main webView via intent. url: " + urlToOpen)
                );
                return false;
            }
            // Set before the load starts, so the flag is already in place when the page finishes.
            // It is read and cleared through getAndResetShouldClearHistoryAfterLoad.
            clearHistoryAfterLoad = true;
            webView.loadUrl(urlToOpen);
            return true;
        } else {
            String guid = null;
            boolean shouldCreateShortcut = false;
            if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
                guid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
                shouldCreateShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
            } else if (intent.hasExtra(EXTRA_APP_ID_EXTRA)) {
                guid = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
                // For this extra only presence counts, so an intent with createShortcut=false
                // still creates a shortcut.
                shouldCreateShortcut = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
            } else if (intent.getData() != null) {
                Uri deepLink = intent.getData();
                // A "login" link's returnticket URL passes the same host check as the url extra.
                // Without that parameter, the link falls through to the appId lookup below.
                if ("login".equals(deepLink.getHost())) {
                    String sessionUrl = deepLink.getQueryParameter("returnticket");
                    if (sessionUrl != null) {
                        if (!isTrustedUrl(sessionUrl)) {
                            Logger.logDebugException("", new Throwable("Tried to load an untrusted url to main webView via return ticket. url: " + sessionUrl));
                            return false;
                        }
                        webView.loadUrl(sessionUrl);
                        return true;
                    }
                } else if ("app".equals(deepLink.getHost()) || isAppsheetUri(deepLink)) {
                    navigateToDeepLinkUri(deepLink);
                    return true;
                }
                // Substring test on the whole URI, so "appId" anywhere enters this branch.
                // getQueryParameter may still return null, and then the template extra is tried.
                // Example: "?appId=g&createShortcut=true" yields g plus a shortcut;
                // "?appId=g&createShortcut=false" logs a shortcut app start instead.
                if (deepLink.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                    guid = deepLink.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                    shouldCreateShortcut = deepLink.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);

                    // log app start event
                    if(!deepLink.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, true))
                        EventLogManager.getInstance().logShortcutAppStartEvent();
                }

                if (guid == null) {
                    guid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
                }
            }
            // A null or empty guid does nothing. A guid equal to currentAppGuid still gets a
            // shortcut when asked, but is neither reloaded nor reported as true.
            if (!Util.isNullOrEmpty(guid)) {
                if (shouldCreateShortcut) {
                    HomescreenShortcutManager.createHomescreenShortcutWithToast(this, guid);
                }

                if (currentAppGuid == null || !currentAppGuid.equals(guid)) {
                    startApp(guid);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefix match against getAppSheetHost plus a trailing slash. Example: "<host>/start/x"
     * passes, while "<host>.other/x" fails because the slash must follow the host directly.
     * urlToOpen must not be null, since startsWith is called on it.
     */
    private static boolean isTrustedUrl(String urlToOpen) {
        String trustedUrl = getAppSheetHost();
        if (!trustedUrl.endsWith("/")) {
            trustedUrl += "/";
        }
        return urlToOpen.startsWith(trustedUrl);
    }

    /**
     * On first launch, starts the app an install referrer points to. A guid stored by an earlier
     * lookup starts right away. Otherwise the install referrer service is queried asynchronously
     * and true is returned at once, so onCreate skips its own startApp and the listener loads an
     * app when the answer arrives. A SecurityException while connecting falls back to false.
     */
    private boolean launchReferrerApp() {
        if (SharedPrefUtils.getInstance().isFirstLaunch()) {
            if (SharedPrefUtils.getInstance().hasReferrerGuid()) {
                startApp(SharedPrefUtils.getInstance().getReferrerGuid());
                return true;
            }
            try {
                final InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                installReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        try {
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    // Connection established.
                                    SharedPrefUtils.getInstance().setFirstLaunch();
                                    // SharedPrefUtils.setFirstLaunch is called only on the OK
                                    // response, just before the referrer is read.
                                    ReferrerDetails referrerDetails = installReferrerClient.getInstallReferrer();
                                    String referrer = referrerDetails.getInstallReferrer();
                                    String appGuid = null;
                                    // Example: the referrer "utm_source=G&utm_medium=x" splits on
                                    // "&"; the first item starting with utm_source and containing
                                    // "=" yields "G". Only a value passing Util.isGuid is stored,
                                    // gets a shortcut and is started.
                                    for (String item : referrer.split("&")) {
                                        if (item.startsWith("utm_source") && item.contains("=")) {
                                            appGuid = item.split("=")[1];
                                            break;
                                        }
                                    }
                                    if (appGuid != null && Util.isGuid(appGuid)) {
                                        Logger.logDebug("InstallReferrer: got guid: " + appGuid);
                                        SharedPrefUtils.getInstance().setReferrerGuid(appGuid);
                                        //create shortcut and start app
                                        HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
                                        startApp(appGuid);
                                    }

                                    break;
                                // Every response except OK is only logged, and the currentAppGuid
                                // load below then runs.
                                default:
                                    Logger.logDebug("InstallReferrer: Failed to start connection. responseCode: " + responseCode);
                            }
                            // load the current app
                            startApp(currentAppGuid);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            CrashlyticsHelper.logException(e);
                            startApp(currentAppGuid);
                        } finally {
                            // The connection is ended in every case except FEATURE_NOT_SUPPORTED,
                            // including after a RemoteException.
                            if (responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                                installReferrerClient.endConnection();
                            }
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
                return true;
            } catch (SecurityException e) {
                Logger.logDebugException("Security exception thrown from installReferrerClient. Loading default app instead of referred app", e);
            }
        }
        return false;
    }

    /**
     * Takes the app guid and the hash part of a deep link and loads the matching start URL.
     * Example: ".../start/g1#view" gives guid "g1" and hash "#view"; a link without "#" uses "#".
     * Unlike startApp, this leaves currentAppGuid unchanged.
     */
    private void navigateToDeepLinkUri(Uri deepLink) {
        String appGuid;
        if (isAppsheetUri(deepLink)) {
            // https://www.appsheet.com/start/{appGuid}
            appGuid = deepLink.getPathSegments().get(1);
        } else {
            // <scheme>://app?appGuid=...
            appGuid = deepLink.getQueryParameter("appGuid");
        }
        String urlString = deepLink.toString();
        String hashState = urlString.contains("#") ? urlString.substring(urlString.indexOf("#")) : "#";
        webView.loadUrl(getStartUrlForApp(appGuid, hashState, false));
    }

    /**
     * True only for links on that host whose first path segment is "start" and that have at least
     * two segments. That guarantees navigateToDeepLinkUri can read segment 1.
     */
    private static boolean isAppsheetUri(Uri deepLink) {
        return "www.appsheet.com".equals(deepLink.getHost()) &&
                deepLink.getPathSegments().size() >= 2 &&
                "start".equals(deepLink.getPathSegments().get(0));
    }

    /**
     * Any exception, not only a missing package, falls back to the empty default, and that default
     * is cached too.
     */
    private String getAppVersion() {
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }
        try {
            cachedAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.logDebugException("failed to get version name", e);
            cachedAppVersion = DEFAULT_APP_VERSION;
        }
        return cachedAppVersion;
    }

    /**
     * Builds the start URL from the host, query parameters describing this client, and the hash
     * state appended as is. Example: guid "g", hash "#v", version "2.1" and closeAfterSync false
     * give
     * "<host>?appver=2.1&android=true&from=g&closeAfterSync=false&a=1t&osv=<release>&wlg=...&isCompliant=<flag>&whitelabel=true#v".
     * A non-empty hash not starting with "#", such as "view", shows a toast and is dropped.
     */
    private String getStartUrlForApp(String appGuid, String hashState, boolean closeAfterSync) {
        if (!Util.isNullOrEmpty(hashState) && hashState.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            hashState = "";
        }

        return getAppSheetHost() +
                "?appver=" + getAppVersion() +
                "&android=true" +
                "&from=" + appGuid +
                "&closeAfterSync=" + closeAfterSync +
                "&a=1t" +
                "&osv=" + Build.VERSION.RELEASE +
                "&wlg=appsheet-" + "APP_GUID_PLACEHOLDER" +
                "&isCompliant=" + Util.isFedrampBuild() +
                "&whitelabel=true" +
                hashState;
    }

    /**
     * Plain start URL, with no hash state and closeAfterSync false.
     */
    private String getStartUrlForApp(String appGuid) {
        return getStartUrlForApp(appGuid, "", false);
    }

    /**
     * Posted to the UI thread because the bridge method calls it from the WebView's background
     * thread. INVISIBLE keeps the view's layout space.
     */
    public void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Counterpart of hideLoadingView, likewise posted to the UI thread.
     */
    public void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Base setup runs first. The client is then replaced with MainWebViewClient, which receives
     * the offlineCache and photoStorage created in onCreate.
     */
    @Override
    protected void setupWebView() {
        super.setupWebView();
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * Will load the url for the provided guid in the web view
     * @param guid The guid of the app to open
     */
    private void startApp(String guid) {
        // Updating currentAppGuid before the load keeps media saves and handleIntent's duplicate
        // check on the new app. setUpAppGuid is left alone, so the page's later setCurrentAppGuid
        // call still performs setup.
        currentAppGuid = guid;
        webView.loadUrl(getStartUrlForApp(guid));
    }

    /**
     * Deep-link variant. hashState must be empty or start with "#"; otherwise getStartUrlForApp
     * drops it.
     */
    private void startApp(String guid, String hashState) {
        currentAppGuid = guid;
        webView.loadUrl(getStartUrlForApp(guid, hashState, false));
    }

    /**
     * Passes closeAfterSync=true in the start URL when asked; used by
     * navigateToAppAndCloseAfterSync.
     */
    private void startApp(String guid, String hashState, boolean closeAfterSync) {
        currentAppGuid = guid;
        webView.loadUrl(getStartUrlForApp(guid, hashState, closeAfterSync));
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    /**
     * Each call builds a new interface object, so state it holds, such as locationUpdateListener,
     * belongs to that instance.
     */
    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    public String getCurrentAppLongName() {
        return currentAppLongName;
    }

    /**
     * Clears the listeners that the singletons hold, so they stop calling into this activity. The
     * network watcher started in onCreate is stopped here too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
        // Later events and sync counts wait for the next page
        EventLogManager.getInstance().setEventLogListener(null);
        DataNotificationsManager.getInstance().setDataNotificationListener(null);
        networkStateChangeManager.stop();
    }

    /**
     * Hands the outcome of a caching run to the web app: window.onCachingComplete(info).
     */
    private void sendCachingComplete(CachingCompletionInfo cachingCompletionInfo) {
        String json = new Gson().toJson(cachingCompletionInfo);
        // The "window.onCachingComplete &&" guard makes the call do nothing when the page has not
        // defined the handler. The info object is embedded as a JSON literal produced by Gson.
        executeJavascript("window.onCachingComplete && window.onCachingComplete(" + json + ");");
    }

    /**
     * Hands the progress of a caching run to the web app: window.onCachingProgress(info).
     */
    private void sendCachingProgress(CachingProgressInfo cachingProgressInfo) {
        String json = new Gson().toJson(cachingProgressInfo);
        // Same guarded call pattern as sendCachingComplete, carrying progress data.
        executeJavascript("window.onCachingProgress && window.onCachingProgress(" + json + ");");
    }

    /**
     * The item index picks the action: 0 goes to the camera path, 1 to the gallery path, and 2
     * (cancel) has no case, so tapping it only closes the dialog. Labels go through
     * getLocalizeStringOrDefault.
     */
    private void openPhotoSourcePicker() {
        AlertDialog.Builder dialogBuilder = getAlertDialogBuilder(this);
        dialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.select_photo_source_title));

        String[] options = {
                getLocalizeStringOrDefault(R.string.take_photo_source),
                getLocalizeStringOrDefault(R.string.choose_existing_source),
                getLocalizeStringOrDefault(R.string.cancel)
        };
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestCameraPermissions(false);
                        break;
                    case 1:
                        requestGalleryPermissions(false);
                        break;
                }
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Reads one cookie for the app host from the WebView cookie store. Pairs are split on "; ",
     * and each pair only on its first "=", so "k=a=b" yields "a=b". Returns null when there is no
     * cookie string, the key is null, or nothing matches.
     */
    private String getCookie(String key) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(getAppSheetHost());
        String value = null;
        if (cookieString != null && key != null) {
            for (String cookie : cookieString.split("; ")) {
                if (cookie.contains("=")) {
                    String[] keyValue = cookie.split("=", 2);
                    if (key.equals(keyValue[0])) {
                        value = keyValue[1];
                        break;
                    }
                }
            }
        }
        return value;
    }

    /**
     * The output location and its token are created before the camera starts. currentMediaToken is
     * set now so the result handler can find the file; that is why onSaveInstanceState stores it.
     */
    private Intent getTakePhotoIntent() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(getApplicationContext(), false);
        currentMediaToken = uriTokenPair.getToken();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takePhotoIntent;
    }

    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private Intent getTakeVideoIntent() {
        // EXTRA_DURATION_LIMIT is in seconds, so recording stops at 10 s. The true argument asks
        // PhotoStorage for a video location.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION_LIMIT);
        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(getApplicationContext(), true);
        currentMediaToken = uriTokenPair.getToken();
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takeVideoIntent;
    }

    private Intent getChooseVideoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The scanner returns both the callback template and the text. The text is ECMAScript-escaped
     * before replacing "{0}", so quotes in a code cannot end the JS string. Cancelled scans run
     * nothing.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String callback = data.getStringExtra("callback").replace("{0}", StringEscapeUtils.escapeEcmaScript(data.getStringExtra("text")));
            executeJavascript(callback);
        }
    }

    /**
     * Handles two kinds of NFC intents. Without the callback extra, the tag opened the app: a URI
     * with the app scheme becomes a deep link, any other URI is loaded only under the app host,
     * and no URI returns false. With the extra, the scan came from startNFCScan: the scan and
     * dialog are stopped, and the records, unless they are an NFCManager error marker, fill "{0}"
     * and run.
     */
    private boolean handleNFCScanResult(Intent intent) {
        if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Uri deepLink = intent.getData();
            if (deepLink != null) {
                String uriString = deepLink.toString();
                if (uriString.startsWith(getString(R.string.url_scheme))) {
                    navigateToDeepLinkUri(intent.getData());
                } else {
                    if (!isTrustedUrl(uriString)) {
                        Logger.logDebugException("Untrusted url", new Throwable("NFC contained untrusted uri: " + uriString));
                        return false;
                    }
                    webView.loadUrl(uriString);
                }
                return true;
            }
            return false;
        }
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
        }
        dismissNFCDialog();
        if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Logger.logDebug("NFC scan result intent don't have a callback");
            return false;
        }
        String callback = intent.getStringExtra(NFC_CALLBACK_EXTRA_KEY);
        String records = NFCManager.getInstance().getRecordsFromIntent(intent);
        if (NFCManager.NO_RECORD_ERROR.equals(records)) {
            Toaster.displayToast(getString(R.string.nfc_error_no_records));
            return false;
        }
        if (NFCManager.GENERAL_ERROR.equals(records)) {
            Toaster.displayToast(getString(R.string.nfc_error_general));
            return false;
        }
        // The records string replaces "{0}" unescaped. The method returns false even here, so when
        // this happens inside onCreate, the start app is loaded as well.
        executeJavascript(callback.replace("{0}", records));
        return false;
    }

    /**
     * Not cancelable, so it closes through its Cancel button (which also stops the NDEF scan) or
     * through dismissNFCDialog.
     */
    private void showNFCDialog() {
        AlertDialog.Builder dialogBuilder = getAlertDialogBuilder(this);
        dialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.nfc_dialog_title));
        dialogBuilder.setMessage(getLocalizeStringOrDefault(R.string.nfc_dialog_body));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(getLocalizeStringOrDefault(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NFCManager.getInstance().stopNdefScan(MainActivity.this);
                dialog.dismiss();
            }
        });
        mNFCDialog = dialogBuilder.create();
        mNFCDialog.show();
    }

    /**
     * Acts only on a dialog that is still showing. A dialog already closed by its Cancel button
     * keeps its reference until the next showNFCDialog replaces it.
     */
    private void dismissNFCDialog() {
        if (mNFCDialog != null && mNFCDialog.isShowing()) {
            mNFCDialog.dismiss();
            mNFCDialog = null;
        }
    }

    /**
     * On success, the file behind the token is exposed to the gallery (below Android 10), saved to
     * internal storage for the current app at photoWidth, uploaded in the background, and reported
     * to the page by token. A null token logs to Crashlytics and stops. Failure or cancel deletes
     * the pre-created item.
     */
    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Logger.logDebug("Image log: handleTakePhotoResult");
            if (currentMediaToken == null) {
                Logger.logDebug("currentMediaToken is null");
                CrashlyticsHelper.logException(new Exception("Can't find taken photo since token is null"));
                Toaster.displayToast("Failed to find image");
                return;
            }
            String filePathOrUri = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaToken);
            exposeMediaToGallery(filePathOrUri);
            PhotoStorage.savePhotoToInternalStorage(filePathOrUri, currentAppGuid, photoWidth);
            getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);
            executeJavascriptMediaCallback();
        } else {
            Toaster.displayToast("Failed to save image");
            Logger.logDebug("did not successfully take a photo");
            deleteCurrentMedia();
        }
    }

    /**
     * Same flow as photos, plus a video event with duration in whole seconds, file size and a
     * too-long flag. Example: 10 900 ms gives 10 s, which is not too long; 11 000 ms gives 11 s,
     * which is. A camera video is saved and uploaded either way.
     */
    private void handleTakeVideoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (currentMediaToken == null) {
                Logger.logDebug("currentMediaToken is null");
                CrashlyticsHelper.logException(new Exception("Can't find taken video since token is null"));
                Toaster.displayToast("Failed to take video");
                return;
            }
            String filePathOrUri = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaToken);
            exposeMediaToGallery(filePathOrUri);
            VideoStorage.saveVideoToInternalStorage(filePathOrUri, currentAppGuid);

            Uri videoUri = Uri.parse(filePathOrUri);
            long durationInSeconds = Util.getVideoDuration(videoUri) / 1000;
            boolean tooLong = durationInSeconds > VIDEO_MAX_DURATION_LIMIT;
            long fileSize = Util.fileSizeFromUri(videoUri);
            EventLogManager.getInstance().logVideoTakenEvent(false, durationInSeconds, fileSize, tooLong);

            getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);
            executeJavascriptMediaCallback();
        } else {
            Toaster.displayToast("Failed to save video");
            Logger.logDebug("did not successfully take a video");
            deleteCurrentMedia();
        }
    }

    /**
     * Below Android 10, nothing is deleted here.
     */
    private void deleteCurrentMedia() {
        // We don't define WRITE_EXTERNAL_STORAGE permission for SDK >= 29 so we need to explicitly delete the file if it was canceled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && currentMediaToken != null) {
            String filePathOrUri = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaToken);
            photoStorage.deleteExternalImage(this, filePathOrUri);
        }
    }

    private void exposeMediaToGallery(String filePathOrUri) {
        // For API >= 29 we write directly to MediaStore (scoped storage) and no need for this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse(filePathOrUri);
            mediaScanIntent.setData(contentUri);
            sendOrderedBroadcast(mediaScanIntent, null);
        }
    }

    /**
     * A picked photo gets a fresh random token mapped to its file path, so later token lookups
     * work as for camera photos. The resized copy is saved before the upload starts. Cancel only
     * logs.
     */
    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Logger.logDebug("Image log: handleChoosePhotoResult");
            String filePath = PhotoStorage.getFilePath(data);
            PhotoStorage.savePhotoToInternalStorage(filePath, currentAppGuid, photoWidth);
            String mediaToken = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(getApplicationContext(), mediaToken, filePath);
            currentMediaToken = mediaToken;
            getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);
            executeJavascriptMediaCallback();
        } else {
            Logger.logDebug("did not successfully choose a photo");
        }
    }

    /**
     * The event is logged first. Then a video over 10 s is rejected with a dialog: nothing is
     * saved, no token is made and the page callback does not run. Duration is read from the
     * intent's URI, while size uses the resolved path.
     */
    private void handleChooseVideoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String filePath = PhotoStorage.getFilePath(data);
            long durationInSeconds = Util.getVideoDuration(data.getData()) / 1000;
            boolean tooLong = durationInSeconds > VIDEO_MAX_DURATION_LIMIT;
            long fileSize = Util.fileSizeFromUri(Uri.parse(filePath));
            EventLogManager.getInstance().logVideoTakenEvent(true, durationInSeconds, fileSize, tooLong);

            if (tooLong) {
                displayErrorDialog(
                        getString(R.string.video_too_long_dialog_title),
                        getString(R.string.video_too_long_dialog_subtitle, VIDEO_MAX_DURATION_LIMIT),
                        getString(R.string.dismiss));
            } else {
                VideoStorage.saveVideoToInternalStorage(filePath, currentAppGuid);
                String mediaToken = UUID.randomUUID().toString();
                photoStorage.setFilePathForToken(getApplicationContext(), mediaToken, filePath);
                currentMediaToken = mediaToken;
                getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);
                executeJavascriptMediaCallback();
            }
        } else {
            Logger.logDebug("did not successfully choose a video");
        }
    }

    /**
     * Given a media token, fetches the photo for the current app guid, and passes it to the storage
     * abstraction singleton.
     * @param mediaToken The token corresponding with the photo. This should be non-null
     * @param appGuid The current app guid. This should be non-null
     */
    private void getPhotoAndPassToStorageAsync(final String mediaToken, final String appGuid, final boolean automaticUpdates) {
        // Skipped when Util.isFedrampBuild is true, so nothing is uploaded there, although the
        // caller still passes the token to the page.
        if (Util.isFedrampBuild()) {
            return;
        }

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // The worker blocks until VideoStorage reports that its save has finished, so
                // processFile reads a complete file. Running it on the thread pool keeps that wait
                // off the UI thread.
                VideoStorage.waitForSavingToFinish();
                File photoFile = photoStorage.getPhotoFile(MainActivity.this, mediaToken, appGuid);
                FireBaseStorageHelper.getInstance().processFile(photoFile, mediaToken, appGuid, automaticUpdates);
            }
        });
    }

    /**
     * A null intent or data URI counts as failure and shows a toast. On success, the file is
     * copied to internal storage, and a random token is mapped to the content URI so
     * getBase64Photo can read it later. The upload starts before the page receives the token and
     * file name.
     */
    private void handleChooseFileResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri dataUri = data.getData();
            File file = FileStorage.saveFileToInternalStorage(dataUri, currentAppGuid);
            currentMediaToken = UUID.randomUUID().toString();
            FileStorage.getInstance().setUriForToken(this, currentMediaToken, dataUri);
            String filename = file.getName();
            passFileToStorageAsync(file, currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);
            executeJavascriptFileCallback(currentMediaToken, filename);
        } else {
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");
        }
    }

    /**
     * Like getPhotoAndPassToStorageAsync, but it waits on FileStorage instead of VideoStorage and
     * uploads the given file directly.
     */
    private void passFileToStorageAsync(final File file, final String mediaToken, final String appGuid, final boolean automaticUpdates) {
        if (Util.isFedrampBuild()) {
            return;
        }

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                FileStorage.waitForSavingToFinish();
                FireBaseStorageHelper.getInstance().processFile(file, mediaToken, appGuid, automaticUpdates);
            }
        });
    }

    /**
     * The token is wrapped in single quotes. Example: "onPhoto({0})" with token "t1" runs
     * "onPhoto('t1')". The token stays in currentMediaToken until returnPhoto reads it.
     */
    private void executeJavascriptMediaCallback() {
        if (currentJavascriptMediaCallback != null) {
            String javascript = currentJavascriptMediaCallback.replace("{0}", "'" + currentMediaToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    /**
     * The JSON is wrapped in single quotes. Example: "loc({0})" becomes "loc('{...}')". With no
     * callback registered, location updates are stopped instead.
     */
    private void executeJavascriptLocationCallback(String locationJSON) {
        if (currentJavascriptLocationCallback != null) {
            String javascript = currentJavascriptLocationCallback.replace("{0}", "'" + locationJSON + "'");
            Logger.logDebug("evaluating following javascript as location callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for location");
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * Failures reuse the location callback with an object like {"error":"Unknown error"}, so the
     * page tells them apart from positions by the error key.
     */
    private void executeJavascriptLocationFailureCallback(String errorMessage) {
        JsonObject jsonError = new JsonObject();
        jsonError.addProperty("error", errorMessage);
        executeJavascriptLocationCallback(jsonError.toString());
    }

    /**
     * Example: "done('{0}','{1}')" with token "t" and file name it's.pdf runs
     * "done('t','it\'s.pdf')".
     */
    private void executeJavascriptFileCallback(String token, String filename) {
        if (currentJavascriptFileCallback != null) {
            // The file name comes from the user's device, so escape it before inserting it into script
            String javascript = currentJavascriptFileCallback.replace("{0}", token).replace("{1}", StringEscapeUtils.escapeEcmaScript(filename));
            Logger.logDebug("evaluating following javascript as file callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current file");
        }
    }

    /**
     * Example: with "say('{0}','{1}')", a partial "hi" runs "say('hi','true')" and a final one
     * runs "say('hi','')".
     */
    private void executeJavascriptSpeechCallback(String speechResult, boolean isPartialResult) {
        if (currentJavascriptSpeechCallback != null) {
            String javascript = currentJavascriptSpeechCallback.replace("{0}", StringEscapeUtils.escapeEcmaScript(speechResult))
                    .replace("{1}", isPartialResult ? "true" : "");
            Logger.logDebug("evaluating following javascript as speech callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("No javascript callback for current speech");
        }
    }

    /**
     * Counts deferred attempts for all scripts sent before the page is ready. It is shared by
     * every script and only increases.
     */
    private int retriesCounter = 0;
    /**
     * Until onJavaScriptLoaded sets the flag, each script is re-posted every 100 ms on the calling
     * thread's looper. This stops at 150 attempts in total (about 15 s), after which the script is
     * logged and dropped. Once the flag is set, scripts go straight to the base class.
     */
    @Override
    protected void executeJavascript(final String s, final ValueCallback<String> valueCallback) {
        if (isJavaScriptLoaded) {
            super.executeJavascript(s, valueCallback);
        } else {
            if (Looper.myLooper() == null) {
                // Run this on UI thread, otherwise New Handler() will crash
                runOnUiThread(() -> executeJavascript(s, valueCallback));
                return;
            }
            final int MAX_RETRIES = 150;
            final int MILLISECONDS_BETWEEN_RETRIES = 100;
            if (retriesCounter++ < MAX_RETRIES) {
                Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(s, valueCallback);
                    }
                }, MILLISECONDS_BETWEEN_RETRIES);
            } else {
                Logger.logDebugException("Failed to execute JS: " + s, new Throwable("JavaScript not loaded"));
            }
        }
    }

    /**
     * No result callback; the script still waits for the page like any other.
     */
    @Override
    protected void executeJavascript(final String s) {
        executeJavascript(s, null);
    }

    /**
     * With skipWaitingForJS, the script goes straight to the base class, even before the page
     * signals it is loaded. The back-button and login scripts use this path.
     */
    private void executeJavascript(final String s, boolean skipWaitingForJS) {
        if (skipWaitingForJS) {
            super.executeJavascript(s, null);
        } else {
            executeJavascript(s);
        }
    }

    /**
     * Asks the page about each rollout name and stores each answer as it arrives.
     * Boolean.parseBoolean turns "true" in any case into true, and anything else, such as "null",
     * into false. Called from setCurrentAppGuid.
     */
    public void getRollOuts() {
        for (final RollOuts.RollOutName rollOut : RollOuts.RollOutName.values()) {
            String js = "window.AppModel.inRollout('" + rollOut.name() + "')";
            executeJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String val) {
                    Logger.logDebug("Got rollout: " + rollOut + " val: " + val);
                    mRollOuts.setRollOut(rollOut, Boolean.parseBoolean(val));
                }
            });
        }
    }

    /**
     * The evaluated value is stored as returned, without parsing, and is later read by
     * Util.isThemeDark.
     */
    public void getAppTheme() {
        String js = "window.AppModel.AppTemplate.Presentation.DisplayTheme";
        executeJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String val) {
                appTheme = val;
            }
        });
    }

    /**
     * The default string itself is the lookup key. Example: getString gives "Cancel" and the page
     * sent {"Cancel":"Cancelar"}, so "Cancelar" is returned. With no strings loaded or no such
     * key, "Cancel" is returned.
     */
    public String getLocalizeStringOrDefault(int stringId) {
        String defaultString = getString(stringId);
        return localizationStrings != null ? localizationStrings.optString(defaultString, defaultString) : defaultString;
    }

    /**
     * Routes by URL form. PDF URLs go to PdfViewerActivity with the cache name and the auth
     * cookie. "intent:" URLs are parsed and started, with a toast naming the package when nothing
     * handles them. Anything else opens ExternalContentActivity with a dark flag derived from
     * appTheme.
     */
    private void resolveAndStartExternalUrl(String externalUrl) {
        if (Util.isPdfUrl(externalUrl)) {
            Intent pdfIntent = new Intent(this, PdfViewerActivity.class);
            pdfIntent.putExtra("pdf_url", externalUrl);
            pdfIntent.putExtra("appLongName", currentCacheContextLongName);
            pdfIntent.putExtra("extra_auth_cookie", getCookie(".JEENEEATH"));
            startActivity(pdfIntent);
        } else if (externalUrl.startsWith(URL_INTENT_INDICATOR)) {
            Intent intent = getBrowsingIntent(externalUrl);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toaster.displayToast("No installed app can open " + intent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            Intent intent = new Intent(this, ExternalContentActivity.class);
            intent.putExtra("url", externalUrl);
            intent.putExtra("dark_theme", Util.isThemeDark(appTheme));
            startActivity(intent);
        }
    }

    /**
     * Parses with URI_ANDROID_APP_SCHEME, then runs Util.sanitizeIntent. A syntax error returns
     * null, which resolveAndStartExternalUrl reports as a general error toast.
     * EXTRA_APPLICATION_ID tags the intent with this package, so a browser can reuse one window
     * for it.
     */
    private Intent getBrowsingIntent(String externalUrl) {
        Intent result = null;
        try {
            result = Intent.parseUri(externalUrl, Intent.URI_ANDROID_APP_SCHEME);
            Util.sanitizeIntent(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (result == null) {
            Logger.logDebug("failed to parse url: " + externalUrl);
            return null;
        }
        // Only allow browsable activities and drop any explicit component so unexported components can't be reached
        result.addCategory(Intent.CATEGORY_BROWSABLE);
        result.setComponent(null);

        Intent selector = result.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }
        result.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        return result;
    }

    /**
     * Starts ACTION_VIEW for the URI without a handler check, so a missing handler throws
     * ActivityNotFoundException to the caller.
     */
    private void startIntentUri(String intentUri) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        startActivity(launchIntent);
    }

    /**
     * The default back handling in super is not called. back.js decides, and may call the bridge's
     * goBack, which runs goBack below.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript, true);
    }

    /**
     * Runs on the UI thread, where WebView navigation has to happen. With nativeBack and history,
     * the web view steps back. Otherwise a confirm dialog's OK button moves the task to the
     * background rather than finishing the activity.
     */
    private void goBack(final boolean nativeBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    displayErrorDialog(getString(R.string.close_dialog_title),
                            getString(R.string.close_dialog_subtitle),
                            getString(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * The callback is stored before any dialog or permission prompt, so every later path can reach
     * it, including after recreation. Photo and video requests share this field, so a newer
     * request replaces a pending one.
     */
    public void getPhotoFromUser(final String callback) {
        currentJavascriptMediaCallback = callback;
        if (galleryEnabledForPhotoPicker) {
            openPhotoSourcePicker();
        } else {
            requestCameraPermissions(false);
        }
    }

    /**
     * Below Android 10, storage read and write are requested together with the camera; from 10 on,
     * only the camera. On grant, storage is told the permission exists and photo or video capture
     * starts. On denial, an error dialog names the missing permissions.
     */
    private void requestCameraPermissions(boolean isVideo) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(READ_EXTERNAL_STORAGE);
            permissions.add(WRITE_EXTERNAL_STORAGE);
        }

        permissions.add(Manifest.permission.CAMERA);

        explicitlyRequestPermission(permissions, PERMISSION_REQUEST_FOR_CAMERA, (rawResults, status) -> {
            if (status.isSuccess()) {
                photoStorage.onStoragePermissionGranted();
                if (isVideo) {
                    getVideoFromCamera();
                } else {
                    getPhotoFromCamera();
                }
            } else {
                displayErrorDialog(
                        getResources().getString(R.string.permission_not_granted_dialog_title),
                        Util.getStringWithAppName(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                        getResources().getString(R.string.permission_not_granted_ok_text)
                );
            }
        });
    }

    /**
     * READ_EXTERNAL_STORAGE is requested on every version. Success opens the gallery for a photo
     * or a video.
     */
    private void requestGalleryPermissions(boolean isVideo) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(READ_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, also ask for access to the location metadata of media files
            permissionList.add(ACCESS_MEDIA_LOCATION);
        }

        explicitlyRequestPermission(permissionList, PERMISSION_REQUEST_FOR_GALLERY, (rawResults, status) -> {
            if (status.isSuccess()) {
                photoStorage.onStoragePermissionGranted();
                if (isVideo) {
                    getVideoFromGallery();
                } else {
                    getPhotoFromGallery();
                }
            } else {
                displayErrorDialog(
                        getResources().getString(R.string.permission_not_granted_dialog_title),
                        Util.getStringWithAppName(R.string.permission_not_granted_storage_dialog_subtitle),
                        getResources().getString(R.string.permission_not_granted_ok_text)
                );
            }
        });
    }

    /**
     * If no camera app exists, only a toast is shown; the token from getTakePhotoIntent stays in
     * currentMediaToken.
     */
    private void getPhotoFromCamera() {
        Intent takePhotoIntent = getTakePhotoIntent();
        try {
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take photos");
        }
    }

    /**
     * When no app handles ACTION_PICK, falls back to ACTION_GET_CONTENT for images. Both paths
     * report through CHOOSE_PHOTO_REQUEST_CODE.
     */
    private void getPhotoFromGallery() {
        Intent choosePhotoIntent = getChoosePhotoIntent();
        try {
            startActivityForResult(choosePhotoIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            getPhotoFromGalleryWithFilePicker();
        }
    }

    private void getPhotoFromGalleryWithFilePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    /**
     * Video counterpart of getPhotoFromUser, sharing currentJavascriptMediaCallback with it.
     */
    public void getVideoFromUser(final String callback) {
        currentJavascriptMediaCallback = callback;
        if (galleryEnabledForPhotoPicker) {
            openVideoSourcePicker();
        } else {
            requestCameraPermissions(true);
        }
    }

    /**
     * Mirror of openPhotoSourcePicker with video labels and actions.
     */
    private void openVideoSourcePicker() {
        AlertDialog.Builder dialogBuilder = getAlertDialogBuilder(this);
        dialogBuilder.setTitle(getLocalizeStringOrDefault(R.string.select_video_source_title));

        String[] options = {
                getLocalizeStringOrDefault(R.string.take_video_source),
                getLocalizeStringOrDefault(R.string.choose_existing_source),
                getLocalizeStringOrDefault(R.string.cancel)
        };
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestCameraPermissions(true);
                        break;
                    case 1:
                        requestGalleryPermissions(true);
                        break;
                }
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void getVideoFromCamera() {
        Intent takeVideoIntent = getTakeVideoIntent();
        try {
            startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take videos");
        }
    }

    private void getVideoFromGallery() {
        Intent chooseVideoIntent = getChooseVideoIntent();
        try {
            startActivityForResult(chooseVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            getVideoFromGalleryWithFilePicker();
        }
    }

    private void getVideoFromGalleryWithFilePicker() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select videos from gallery");
        }
    }

    /**
     * Accepts any MIME type but only openable content, so the result can be read as a stream.
     */
    private void chooseFile(String callback) {
        currentJavascriptFileCallback = callback;
        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.setType("*/*");
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(fileChooserIntent, CHOOSE_FILE_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    /**
     * The permission request is posted to the UI thread. With RECORD_AUDIO granted, final results,
     * partial results and failures all go to the same callback, failures as an empty final result.
     * Denial shows a toast and also sends an empty final result.
     */
    private void startSpeechRecognition(String callback) {
        currentJavascriptSpeechCallback = callback;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                explicitlyRequestPermission(Collections.singletonList(RECORD_AUDIO), PERMISSION_REQUEST_SPEECH_RECOGNITION, new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(int[] rawResults, Status overallResult) {
                        if (overallResult == Status.Success) {
                            SpeechRecognitionManager.getInstance().startSpeechRecognition(new SpeechRecognitionManager.SpeechRecognitionListener() {
                                @Override
                                public void onSpeechResult(String speechResult) {
                                    executeJavascriptSpeechCallback(speechResult, false);
                                }

                                @Override
                                public void onPartialResult(String partialResult) {
                                    executeJavascriptSpeechCallback(partialResult, true);
                                }

                                @Override
                                public void onSpeechFailure() {
                                    executeJavascriptSpeechCallback("", false);
                                }
                            });
                        } else {
                            Toaster.displayToast("Microphone permission is needed");
                            executeJavascriptSpeechCallback("", false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread, like the start.
     */
    private void stopSpeechRecognition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
            }
        });
    }

    /**
     * Returns the flag once. The first call after a url-extra load gets true, and later calls get
     * false until the next such load.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean result = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return result;
    }

    private void openDiagnosticsActivity() {
        Intent intent = new Intent(this, DiagnosticsActivity.class);
        startActivity(intent);
    }

    /**
     * Parses the guid array, skips elements that fail getString, and removes duplicates. It then
     * stores the set for the gallery and applies only the returned delta to Firebase topics.
     * Invalid JSON returns without changes. synchronized because each subscribeToApps call runs
     * this on a new thread. An event is logged only when at least one new subscription is made.
     */
    private synchronized void handleRequestToSubscribeToApps(String gallery, final String javascriptAppList) {
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(javascriptAppList);
        } catch (JSONException e) {
            return;
        }

        List<String> applicationGuids = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                applicationGuids.add(jsonArray.getString(i));
            } catch (JSONException e) {

            }
        }

        //It is possible that a user passes in duplicate guids. Remove any duplicates
        applicationGuids = Arrays.asList(Util.unique(applicationGuids.toArray(new String[0])));

        Logger.logDebug("subscribing for notifications - gallery: " + gallery + " items: " + Util.stringifyCollection(applicationGuids));

        // Store the subscriptions and get the delta against the previously stored state
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta subscriptionDelta = subscriptionStore.updateSubscriptionsInDatabase(gallery, applicationGuids);

        //Make the firebase calls for the topics of the changed apps
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(subscriptionDelta.getToSubscribeTo()));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(subscriptionDelta.getToUnsubscribeFrom()));

        int numberOfNotificationsEnabled = subscriptionDelta.getToSubscribeTo().size();
        if (numberOfNotificationsEnabled > 0) {
            EventLogManager.getInstance().logAppSubscriptionEvent(numberOfNotificationsEnabled);
        }
    }

    /**
     * Base for start URLs, isTrustedUrl and getCookie. It has no trailing slash; isTrustedUrl
     * appends one.
     */
    public static String getAppSheetHost() {
        return "https://www.appsheet.com";
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    /**
     * The custom Javascript interface. It is exposed to Javascript as
     * {@link JeeneeAndroidJavascriptInterface#NAME}
     */
    private class JeeneeAndroidJavascriptInterface {
        /**
         * Name returned by getJavascriptInterfaceName, under which this object is registered with
         * the web view.
         */
        public static final String NAME = "JeeneeAndroid";

        /**
         * Passes location updates and failures to the current location callback
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener = new LocationManager.OnLocationUpdateListener() {
            // Each position update becomes a LocationModel JSON string passed to the current
            // location callback.
            @Override
            public void onLocationUpdate(Location location) {
                LocationModel locationModel = new LocationModel(location);
                executeJavascriptLocationCallback(locationModel.toJSON());
            }

            @Override
            public void onLocationFailure(LocationManager.LocationError error, Exception e) {
                Logger.logDebug("Location failure: " + error.name() + "\t" + e.getMessage());
                switch (error) {
                    case NO_PERMISSION:
                        executeJavascriptLocationFailureCallback("Location permission denied");
                        Logger.logDebugException("", new Throwable("Unexpected location Failure"));
                        break;
                    case LOCATION_SETTINGS:
                        askForLocationSettingsChange((ResolvableApiException) e);
                        break;
                    case OTHER:
                        executeJavascriptLocationFailureCallback("Unknown error");
                        break;
                }
            }
        };

        /**
         * No longer supported. Only logs that the webapp called it.
         */
        @JavascriptInterface
        public void setOnSyncRequiredListener(final String jsCallback) {
            // Only logs, including a debug exception that records the call.
            Logger.logDebug("JeeneeAndroid - setOnSyncRequiredListener");
            Logger.logDebugException("", new Throwable("setOnSyncRequiredListener was called by the webapp"));
        }

        /**
         * Allows the Javascript to register a callback to be called when a data notification is
         * received. The callback gets the remote changes as a JSON string.
         * @param js The Javascript callback
         */
        @JavascriptInterface
        public void setDataNotificationListener(final String js) {
            // Replaces any earlier listener. The map of remote change counts becomes a JSON object
            // string inserted as a string parameter. onDestroy clears this listener.
            Logger.logDebug("JeeneeAndroid - setDataNotificationListener");

            DataNotificationsManager.getInstance().setDataNotificationListener(new DataNotificationsManager.DataNotificationListener() {
                @Override
                public void onNotificationReceived(Map<String, Integer> remoteChangesMap) {
                    JSONObject remoteChangesJsonObj = new JSONObject(remoteChangesMap);
                    String remoteChangesJson = remoteChangesJsonObj.toString();
                    executeJavascript(new JsCallbackBuilder(js).insertStringParameter(remoteChangesJson).toString());
                }
            });
        }

        /**
         * Allows the Javascript to register a callback that will be called when the network's state
         * changes. The Javascript function should be of form:
         * <code>function(hasInternet){}</code>
         * hasInternet will be a boolean indicated if this device has access to the network
         * @param jsCallback The Javascript callback to call
         */
        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String jsCallback) {
            Logger.logDebug("JeeneeAndroid - setOnNetworkConnectivityChangedListener");
            // Replaces any earlier listener. Each change inserts the connection state as a boolean
            // parameter.
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean isConnected) {
                    executeJavascript(new JsCallbackBuilder(jsCallback).insertBooleanParameter(isConnected).toString());
                }
            });
        }

        /**
         * Allows the Javascript to open the native Diagnostics activity
         */
        @JavascriptInterface
        public void openDiagnosticsActivity() {
            Logger.logDebug("JeeneeAndroid - openDiagnosticsActivity");
            MainActivity.this.openDiagnosticsActivity();
        }

        @JavascriptInterface
        public void setGalleryEnabledForImagePicker(boolean status) {
            Logger.logDebug("JeeneeAndroid - setGalleryEnabledForImagePicker");
            // Read by getPhotoFromUser and getVideoFromUser on the next request.
            galleryEnabledForPhotoPicker = status;
        }

        /**
         * Lets the Javascript register for a notification when the Firebase token changes.
         * The Javascript function should be of the signature
         * <code>function(instanceToken, isNewInstance, appId){}</code>
         * with:
         * <ul>
         * <li><code>instanceToken</code> - The new Firebase Instance Token</li>
         * <li><code>isNewInstance</code> - Always true</li>
         * <li><code>appId</code> - The guid of this app</li>
         * </ul>
         * @param jsCallback The Javascript callback to call
         */
        @JavascriptInterface
        public void setOnTokenRefreshListener(final String jsCallback) {
            Logger.logDebug("JeeneeAndroid - setOnTokenRefreshListener");
            // Fills three string parameters: the new token, the string "true", and the constant
            // app guid.
            FirebaseTokenContainer.getInstance(MainActivity.this).setOnTokenRefreshListener(new FirebaseTokenContainer.OnTokenRefreshListener() {
                @Override
                public void onTokenChange(String instanceToken) {
                    JsCallbackBuilder jsCallbackBuilder = new JsCallbackBuilder(jsCallback);
                    jsCallbackBuilder.insertStringParameter(instanceToken)
                            .insertStringParameter(String.valueOf(true))
                            .insertStringParameter("APP_GUID_PLACEHOLDER");
                    executeJavascript(jsCallbackBuilder.toString());
                }
            });
        }

        @JavascriptInterface
        public void GoogleSignIn(String url) {
            Logger.logDebug("JeeneeAndroid - GoogleSignIn");
            // Opens sign-in in an external browser. onLogin.js then runs at once, without waiting
            // for the loaded flag.
            ExternalBrowserLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(url));
            String onLogin = AssetHelper.getAsset(MainActivity.this, "onLogin.js");
            executeJavascript(onLogin, true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Logger.logDebug("JeeneeAndroid - triggerChromeInstall");
            Intent missingBrowserIntent = new Intent(MainActivity.this, MissingBrowserActivity.class);
            startActivity(missingBrowserIntent);
        }

        /**
         * Opens the external URL in the phone's native browser
         * @param url The url to open
         */
        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            Logger.logDebug("JeeneeAndroid - openInNativeBrowser");
            // The only guard is catching ActivityNotFoundException, which shows a toast containing
            // the url.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toaster.displayToast("No app can handle url: " + url);
            }
        }

        /**
         * Navigates to the desired app id
         */
        @JavascriptInterface
        public void navigateToApp(final String appId, final String stringAppState) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            // Bridge methods run off the UI thread and loadUrl must run on it, so startApp is
            // posted.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, stringAppState);
                }
            });
        }

        /**
         * Signals to the native app that it should hide the loading screen.
         */
        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String stringAppState) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same as navigateToApp, but with closeAfterSync set to true in the start URL.
                    startApp(appId, stringAppState, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug("JeeneeAndroid - pushToWearable");

            Logger.logDebug("wearable is not yet enabled");
        }

        /**
         * Lets the webapp subscribe to the notifications of a set of apps. The app guids are passed
         * as a JSON array string. The subscriptions are stored and the Firebase topics are
         * subscribed to or unsubscribed from according to the change.
         */
        @JavascriptInterface
        public void subscribeToApps(final String currentAppGalleryOrApp, final String appGuidList) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");

            // No subscriptions when Util.isFedrampBuild is true. Otherwise parsing, storage and
            // Firebase calls happen on a new thread.
            if (Util.isFedrampBuild()) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleRequestToSubscribeToApps(currentAppGalleryOrApp, appGuidList);
                }
            }).start();
        }

        /**
         * Creates a new homescreen shortcut for the given app guid.
         */
        @JavascriptInterface
        public void createShortcut(String appGuid) {
            Logger.logDebug("JeeneeAndroid - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
        }

        @JavascriptInterface
        public void scanBarcode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanBarcode");
            // The callback travels in the intent and comes back in the result, where
            // handleScanResult fills "{0}".
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("callback", callback);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void scanCode(String callback, String key) {
            Logger.logDebug("JeeneeAndroid - scanCode");
            // Scandit is disabled on fedramp builds
            if (Util.isFedrampBuild()) {
                Toaster.displayLongToast("Can't scan barcode. This app can't use Scandit due to compliance reasons, please contact the app creator.");
                // The callback runs at once with an empty "{0}", so the page still gets an answer.
                callback = callback.replace("{0}", "");
                executeJavascript(callback);
            } else {
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                intent.putExtra("callback", callback);
                intent.putExtra("custom_api_key", key);
                startActivityForResult(intent, SCAN_REQUEST_CODE);
            }
        }

        /**
         * Signals to the native application that it should navigate back. If useBrowserBack is true
         * and the web view has history, goes back in the web view; otherwise offers to close the app.
         */
        @JavascriptInterface
        public void goBack(boolean useBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            // Delegates to the activity's goBack, which switches to the UI thread itself.
            MainActivity.this.goBack(useBrowserBack);
        }

        /**
         * Asks for the user to take a photo from the camera or gallery.
         * The photo's identifying token will be passed to the provided callback. The callback
         * is expected to be a JS function that should be invoked.
         */
        @JavascriptInterface
        public void takePhoto(String callback) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            MainActivity.this.getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void takeVideo(String callback) {
            Logger.logDebug("JeeneeAndroid - takeVideo");
            MainActivity.this.getVideoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebViewDebuggable();
        }

        /**
         * Base64-encodes the photo identified by the provided param. If the photo can't be
         * identified, will return a blank string. The photoId passed in is expected to be a string.
         */
        @JavascriptInterface
        public String getBase64Photo(String token) {
            // Lookup order: a content URI mapped by FileStorage is read whole; otherwise the token
            // is treated as a photo of the current app resized to photoWidth. Returns "" when
            // nothing matches or reading yields null. Exceptions are logged and rethrown to the
            // bridge.
            Logger.logDebug("JeeneeAndroid - getBase64Photo. token: " + token);
            try {
                Uri fileOrMediaUri = FileStorage.getInstance().getUriForToken(MainActivity.this, token);
                String base64 = "";
                if (fileOrMediaUri != null) {
                    base64 = Util.getFileAsBase64String(fileOrMediaUri);
                    if (base64 == null) {
                        Toaster.displayToast("error occurred while uploading a file/image");
                        base64 = "";
                    }
                } else {
                    Bitmap photo = photoStorage.getPhoto(MainActivity.this, currentAppGuid, token, photoWidth);
                    if (photo != null) {
                        base64 = BitmapUtil.bitmapToBase64(photo);
                    }
                }
                return base64;
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from getBase64Photo", e);
                throw e;
            }
        }

        @JavascriptInterface
        public void getFileStorageUrl(final String token, final String callback) {
            Logger.logDebug("JeeneeAndroid - getFileStorageUrl");

            // On success, "{0}" gets the download URL. On failure, it gets the status when that is
            // "missing_auth_token", and an empty string otherwise.
            FireBaseStorageHelper.getInstance().getFileDownloadUrl(token, new FireBaseStorageHelper.GetFileDownloadUrlListener() {
                @Override
                public void onSuccess(String fileUrl) {
                    Logger.logDebug("getFileStorageUrl success");
                    String javascript = callback.replace("{0}", fileUrl);
                    executeJavascript(javascript);
                }

                @Override
                public void onFailure(String status) {
                    Logger.logDebug("getFileStorageUrl failure. Status: " + status + "\t Token: " + token);
                    CrashlyticsHelper.logException(new Throwable("Failed to get storage url"));
                    String javascript;
                    if ("missing_auth_token".equals(status)) {
                        javascript = callback.replace("{0}", status);
                    } else {
                        javascript = callback.replace("{0}", "");
                    }
                    executeJavascript(javascript);
                }
            });
        }

        @JavascriptInterface
        public void clearPhotoStorageForCurrentApp() {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForCurrentApp");
            // Uses the current app and the current time as the completion timestamp.
            clearPhotoStorageForApp(currentAppGuid, System.currentTimeMillis());
        }

        @JavascriptInterface
        public void clearPhotoStorageForApp(String appGuid, long completionTimeStamp) {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForApp");

            // A null or empty guid returns without touching storage. Exceptions from the two
            // clean-up calls are only logged.
            if (TextUtils.isEmpty(appGuid)) return;

            try {
                StorageUtils.deleteOldFilesFromInternalStorage(appGuid, completionTimeStamp);
                StorageUploadSessionDataBase.clearOldSessions(appGuid, completionTimeStamp);
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from clearPhotoStorageForCurrentApp", e);
            }
        }

        @JavascriptInterface
        public void printFiles() {
            Logger.logDebug("JeeneeAndroid - printFiles");
        }

        /**
         * Will return the asked for photo token in string form. Will return null if no
         * photo token is available
         */
        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            // Hands the token out once; a second call before a new capture returns null.
            String photoId = currentMediaToken;
            currentMediaToken = null;
            return photoId;
        }

        /**
         * Opens the provided URL: PDFs in the PDF viewer, intent urls in a matching app and
         * anything else in the external content screen.
         */
        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            resolveAndStartExternalUrl(url);
        }

        /**
         * Opens the provided android Intent as a string within the application.
         */
        public void externalIntent(String intentUri) {
            Logger.logDebug("JeeneeAndroid - externalIntent");
            startIntentUri(intentUri);
        }

        /**
         * Shares the given subject and message to an application or set of applications the user has downloaded
         */
        @JavascriptInterface
        public void shareText(String subject, String text) {
            Logger.logDebug("JeeneeAndroid - shareText");
            // Text-only share; the file argument is null.
            ShareManager.shareWithAnyApp(MainActivity.this, subject, text, null);
        }

        /**
         * Shares given subject, message and a file to an application or set of applications
         */
        @JavascriptInterface
        public void shareText(String subject, String text, String fileName, String fileData) {
            Logger.logDebug("JeeneeAndroid - shareText (with file)");
            ShareManager.createFileAndShareWithAnyApp(MainActivity.this, subject, text, fileName, fileData);
        }

        /**
         * Opens the given url in Google Maps.
         */
        @JavascriptInterface
        public void openMap(String address) {
            Logger.logDebug("JeeneeAndroid - openMap");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            // Targets the Google Maps activity by class name rather than letting the system choose
            // a handler.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }

        /**
         * Clears the offline cache.
         */
        @JavascriptInterface
        public void clearCache() {
            Logger.logDebug("JeeneeAndroid - clearCache");
            // Clears the offline cache through OfflineCache, passing this activity.
            offlineCache.clearCache(MainActivity.this);
        }

        /**
         * Takes in a JSON-array containing URLs and starts caching them
         */
        @JavascriptInterface
        public void cacheFiles(final String jsonUrlArray, final String cacheLongName, final String jsCompletionCallback) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            // Set before the thread starts, so a PDF opened during caching already gets this name.
            currentCacheContextLongName = cacheLongName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " + jsonUrlArray.length());
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(jsonUrlArray);
                    } catch (JSONException e) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + jsonUrlArray, e);
                        return;
                    }
                    Logger.logDebug("parsed url caching list, it contained this many urls: " + jsonArray.length());

                    List<String> urlsToCache = new ArrayList<>(jsonArray.length());
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is converted with toString. An exception stops
                            // collection, and caching continues with the URLs read so far.
                            urlsToCache.add(jsonArray.get(i).toString());
                        }
                    } catch (Exception e) {
                        Logger.logDebugException("failed to interpret json array", e);
                    }
                    Logger.logDebug("starting to cache files");
                    // The auth cookie is read at this moment. On completion, the page callback is
                    // posted to the UI thread.
                    offlineCache.setCachedFilesForAppTemplate(MainActivity.this, cacheLongName, getCookie(".JEENEEATH"), urlsToCache.toArray(new String[urlsToCache.size()]), new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug("finished caching, running callback");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript(jsCompletionCallback);
                                }
                            });
                        }
                    });
                }
            }).start();
        }

        /**
         * Takes in the name of the current template (as marked by the webapp)
         */
        @JavascriptInterface
        public void setCurrentTemplate(String currentGalleryName) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate:\t" + currentGalleryName);
            // Also tags crash reports with this name.
            currentAppLongName = currentGalleryName;
            CrashlyticsHelper.setAppName(currentAppLongName);
        }

        /**
         * Called by the web app to let the Android know that the current visible app guid has changed
         */
        @JavascriptInterface
        public void setCurrentAppGuid(String currentAppGuid, boolean currentAppHasAutomaticUpdates) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid:\t" + currentAppGuid);

            // A repeated report of the guid already set up returns early, so rollouts, theme,
            // notification subscription, topics and the dynamic shortcut run once per change. The
            // fields are set before getRollOuts and getAppTheme are issued.
            if (TextUtils.equals(setUpAppGuid, currentAppGuid)) return;

            setUpAppGuid = currentAppGuid;
            MainActivity.this.currentAppGuid = currentAppGuid;
            MainActivity.this.currentAppHasAutomaticUpdates = currentAppHasAutomaticUpdates;
            CrashlyticsHelper.setAppGuid(MainActivity.this.currentAppGuid);

            getRollOuts();
            getAppTheme();
            subscriptionStore.subscribeForNotifications(currentAppGuid);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this, FirebaseTopicGenerator.getTopicsForAppGuid(currentAppGuid));
            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, currentAppGuid);
        }

        /**
         * Clears all cookies, forcing the user to sign in again
         */
        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                }
            });
        }

        /**
         * Lets the web application tell the Android application what width to resize photos to.
         *
         * @param maxPhotoWidth The width of the resized photo
         */
        @JavascriptInterface
        public void setMaxImageResolution(String maxPhotoWidth) {
            Logger.logDebug("JeeneeAndroid - setMaxImageResolution: " + maxPhotoWidth);
            // Example: "1024" sets 1024. A non-numeric string throws NumberFormatException and
            // photoWidth keeps its value. The new width affects later saves and getBase64Photo.
            photoWidth = Integer.parseInt(maxPhotoWidth);
        }

        /**
         * Unused; the auth cookie is read from the cookie manager instead.
         *
         * @param authCookie The cookie value
         */
        @JavascriptInterface
        public void setAuthCookie(String authCookie) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
        }

        /**
         * Allows the Javascript to close the native activity.
         */
        @JavascriptInterface
        public void closeAppSheet(String url) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            // The url argument is ignored; the activity simply finishes.
            finish();
        }

        /**
         * Changes the color of the status bar. Accepts anything {@link Color#parseColor(String)}
         * accepts, such as "black", "red" or "#77FF00".
         * @param newColor The requested new color
         */
        @JavascriptInterface
        public void setStatusBarColor(final String newColor) {
            Logger.logDebug("JeeneeAndroid - setStatusBarColor");
            final int parsedColor;
            // Parsed on the calling thread, so a bad value is logged and ignored there; only a
            // valid color is posted to the UI thread.
            try {
                parsedColor = Color.parseColor(newColor);
            } catch (Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + newColor + "\"", e);
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(parsedColor);
                }
            });
        }

        @JavascriptInterface
        public void startLocationUpdates(String callback, long desiredInterval, long minimumInterval, int priority) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates with interval");
            // Wraps the intervals and priority for LocationManager. The one-argument variant
            // passes null and gets high-accuracy updates.
            LocationConfigurationParams locationConfigurationParams = new LocationConfigurationParams(desiredInterval, minimumInterval, priority);
            startLocationUpdates(callback, locationConfigurationParams);
        }

        @JavascriptInterface
        public void startLocationUpdates(String callback) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates");
            startLocationUpdates(callback, null);
        }

        private void startLocationUpdates(String callback, LocationConfigurationParams locationConfigurationParams) {
            // Callback and params are stored before the permission request, so the result lambda
            // and a later settings dialog can use them. A second start replaces both.
            currentJavascriptLocationCallback = callback;
            currentLocationConfigurationParams = locationConfigurationParams;
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            try {
                explicitlyRequestPermission(Collections.singletonList(permission), PERMISSION_REQUEST_FOR_LOCATION, (rawResults, status) -> {
                    if (status == Status.Success) {
                        startLocationUpdatesAfterPermission();
                    } else {
                        executeJavascriptLocationFailureCallback("Location permission denied");
                    }
                }, Util.getStringWithAppName(R.string.permission_not_granted_location_dialog_subtitle));
            } catch (IllegalStateException e) {
                // Thrown when a permission request is already in progress
                Logger.logDebug("Jeenee locationupdates: multiple permission requests");
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopLocationUpdates() {
            Logger.logDebug("JeeneeAndroid - stopLocationUpdates");
            // Clearing the callback means a late update finds no callback and stops updates again
            // instead of running script.
            LocationManager.getInstance().stopLocationUpdates();
            currentJavascriptLocationCallback = null;
        }

        private void startLocationUpdatesAfterPermission() {
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance().registerForLocation(locationUpdateListener, currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance().registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        /**
         * The handler is registered before the resolution starts, so its result is routed. OK
         * resumes updates, anything else reports "Device location is off", and either failure to
         * start the resolution reports the same error.
         */
        private void askForLocationSettingsChange(ResolvableApiException e) {
            try {
                addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        boolean userChangedSettings = resultCode == Activity.RESULT_OK;
                        if (userChangedSettings) {
                            startLocationUpdatesAfterPermission();
                        } else {
                            executeJavascriptLocationFailureCallback("Device location is off");
                        }
                    }
                });
                e.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CODE);
            } catch (IntentSender.SendIntentException intentSenderException) {
                intentSenderException.printStackTrace();
                executeJavascriptLocationFailureCallback("Device location is off");
            } catch (IllegalStateException illegalStateException) {
                e.printStackTrace();
                executeJavascriptLocationFailureCallback("Device location is off");
            }
        }

        /**
         * Starts listening for NFC tags. The records read from the tag are passed to the callback.
         */
        @JavascriptInterface
        public void startNFCScan(String callback) {
            // Shows the waiting dialog on the UI thread and gives NFCManager an intent aimed back
            // at this activity that carries the callback. The tag then arrives through
            // handleIntent and handleNFCScanResult.
            Logger.logDebug("JeeneeAndroid - startNFCScan");
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            if (nfcAdapter == null) {
                Toaster.displayToast("Your device does not support NFC");
            } else if (!nfcAdapter.isEnabled()) {
                Toaster.displayToast("NFC is disabled in your device's settings");
            } else {
                runOnUiThread(MainActivity.this::showNFCDialog);
                Intent nfcMainIntent = new Intent(MainActivity.this, MainActivity.this.getClass());
                nfcMainIntent.putExtra(NFC_CALLBACK_EXTRA_KEY, callback);
                NFCManager.getInstance().startNdefScan(MainActivity.this, nfcMainIntent, NFC_SCAN_CODE);
            }
        }

        @JavascriptInterface
        public void onJavaScriptLoaded() {
            Logger.logDebug("JeeneeAndroid - onJavaScriptLoaded");

            // Set first, so the user-id request below and the scripts waiting in
            // executeJavascript's retry loop run directly.
            isJavaScriptLoaded = true;

            executeJavascript("AppState.UserInformation.Id", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String userId) {
                    if (!TextUtils.isEmpty(userId)) {
                        CrashlyticsHelper.setUserId(userId);
                        Logger.logDebug("Got user ID: " + userId);
                    }
                }
            });

            // From now on, logged events are delivered to the page as scripts. onDestroy removes
            // this listener.
            EventLogManager.getInstance().setEventLogListener(new EventLogManager.EventLogListener() {
                @Override
                public void onEventLogged(String javascript) {
                    executeJavascript(javascript);
                }
            });
        }

        @JavascriptInterface
        public void chooseFile(String callback) {
            Logger.logDebug("JeeneeAndroid - chooseFile");
            // Delegates to the activity, which stores the callback and opens the file picker.
            MainActivity.this.chooseFile(callback);
        }

        @JavascriptInterface
        public void startSpeechRecognition(String callback) {
            Logger.logDebug("JeeneeAndroid - startSpeechRecognition");
            MainActivity.this.startSpeechRecognition(callback);
        }

        @JavascriptInterface
        public void stopSpeechRecognition() {
            Logger.logDebug("JeeneeAndroid - stopSpeechRecognition");
            MainActivity.this.stopSpeechRecognition();
        }

        @JavascriptInterface
        public void printUrlStorage() {
            Logger.logDebug("JeeneeAndroid - printUrlStorage");
            StorageUploadSessionDataBase.printStorage();
        }

        @JavascriptInterface
        public void setStorageAuth(String token) {
            Logger.logDebug("JeeneeAndroid - setStorageAuth");
            // Hands the page's token to FireBaseStorageHelper; revokeStorageAuth below removes it
            // there.
            FireBaseStorageHelper.getInstance().setAuthToken(token);
        }

        @JavascriptInterface
        public void revokeStorageAuth() {
            Logger.logDebug("JeeneeAndroid - revokeStorageAuth");
            FireBaseStorageHelper.getInstance().revokeStorageAuth();
        }

        @JavascriptInterface
        public void setNativeLocalizationStrings(String stringsJson) {
            Logger.logDebug("JeeneeAndroid - setNativeLocalizationString");
            // Empty input, the literal "undefined" and invalid JSON all clear the strings, so
            // labels fall back to the app's own resources.
            if (Util.isNullOrEmpty(stringsJson) || "undefined".equals(stringsJson)) {
                localizationStrings = null;
                return;
            }
            try {
                localizationStrings = new JSONObject(stringsJson);
            } catch (JSONException e) {
                e.printStackTrace();
                localizationStrings = null;
            }
        }

        @JavascriptInterface
        public void logError(String message, String logDetails) {
            Logger.logDebug("JeeneeAndroid - logError");
            // message becomes the Throwable's message, and logDetails the log text.
            Logger.logDebugException(logDetails, new Throwable(message));
        }
    }

    private void warnDebugIfUsingBuddyBuildClient() {
    }
}
