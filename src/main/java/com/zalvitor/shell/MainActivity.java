/*
 * Hosts a main WebView with stacked popup WebViews, plus splash, error and fullscreen layers, and
 * decides for each URL whether it loads inside the app or goes to another app. onCreate finds the
 * views, configures the main WebView and builds the host checker from the domain whitelist and the
 * final user agent. It then either reloads a saved URL or loads an initial path, which may come
 * from a push intent. Navigations pass through shouldOverrideUrl and handleExternalUrl, and
 * opening or closing a popup or fullscreen view re-runs updateOrientation, which also refreshes
 * the system bars. domainChecker, popupWindows and customView are shared by these paths, and
 * domainChecker must be set in onCreate before any host check runs.
 */
package com.zalvitor.shell;

import app.domains.AppEntryResolver;
import app.domains.BackHandler;
import app.domains.ChromeClient;
import app.domains.DomainWhitelist;
import app.domains.DownloadHandler;
import app.domains.LanguageCallback;
import app.domains.LauncherCallback;
import app.domains.PopupRecord;
import app.domains.PushRegistrar;
import app.domains.RetryListener;
import app.domains.SplashHider;
import app.domains.WebClient;
import app.domains.PushOpenReport;

import app.tasks.EntryLoader;
import app.tasks.PopupRemover;

import app.util.ListOps;
import app.util.ListFactory;

import app.checks.Checks;

import app.events.SystemBarsPadding;

import app.notify.NotifySettings;

import app.push.PushConfig;

import app.text.StringUtils;
import app.text.Text;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Every field is public, and helper objects such as the clients, callbacks and tasks receive this
 * activity in their constructors, so they can read and change this state directly.
 */
public final class MainActivity extends ComponentActivity {
    
    /**
     * Set in onCreate from the layout; each use re-checks it for null and fails through
     * Checks.throwUninitialized if it is read before onCreate.
     */
    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout popupLayer;
    public FrameLayout contentLayer;
    public FrameLayout fullscreenLayer;
    public View splashView;
    public View errorView;
    public AppEntryResolver domainChecker;
    /**
     * Raw list of PopupRecord entries in opening order; onNewIntent closes from the end, and any
     * entry here forces full-sensor orientation and hidden bars in landscape.
     */
    public final ArrayList popupWindows = new ArrayList();
    /**
     * A pending file-chooser callback; onDestroy answers it with null so the page's chooser
     * request is completed and not left waiting.
     */
    public ValueCallback filePathCallback;
    /**
     * Read only by onSaveInstanceState; when it is null nothing is saved, and a recreated activity
     * goes through loadInitialPage as on a fresh start.
     */
    public String currentUrl;
    /**
     * Last path passed to loadInitialPage or showError, starting at the site root.
     */
    public String pendingPath = "/";
    /**
     * Fullscreen view shown in fullscreenLayer; while it is non-null, orientation is full-sensor
     * and the system bars are hidden.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public long lastEventTime;
    /**
     * Both launchers are registered while the activity is being constructed, as
     * registerForActivityResult must be called before the activity starts; each gets a
     * LauncherCallback with a different integer.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new LauncherCallback(this, 0));
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new LauncherCallback(this, 1));
    /**
     * Kept in a field so onDestroy can remove this exact Runnable from contentLayer's pending
     * callbacks.
     */
    public final SplashHider hideSplashTask = new SplashHider(this, 0);
    public final WebClient webClient = new WebClient(this);
    public final ChromeClient chromeClient = new ChromeClient(this);
    public boolean updateDialogShown = false;
    public boolean isSplashDismissed = false;
    public boolean isPendingReload = false;

    /**
     * Filled once by the static block at the end of the class with five WebViewClient error
     * constants, in insertion order.
     */
    public static final LinkedHashSet ignoredErrorCodes;
    // Hosts (and their subdomains) that are always opened in an external app
    public static final List trustedHosts = ListOps.listOf(new String[]{
        "t.me", "telegram.me", "telegram.dog", "wa.me", "whatsapp.com", 
        "m.me", "messenger.com", "line.me", "play.google.com", 
        "facebook.com", "fb.com", "fb.me", "instagram.com", "tiktok.com", 
        "youtube.com", "youtu.be", "x.com", "twitter.com", "zalo.me"
    });

    public static final boolean shouldOverrideUrl(MainActivity activity, WebView view, Uri uri) {
        String path = uri.getPath();
        if (path == null) path = "";
        AppEntryResolver checker = activity.domainChecker;
        // The trailing throw null only ends the branch, as Java needs a statement that cannot
        // complete; the same guard recurs for every view field.
        if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
        if (checker.isAllowedHost(uri.getHost()) && (path.length() == 0 || path.equals("/"))) {
            activity.closePopup(view);
            String query = uri.getQuery();
            if (query != null && query.length() != 0) {
                WebView web = activity.webView;
                if (web == null) { Checks.throwUninitialized("web"); throw null; }
                web.loadUrl(uri.toString());
            }
            return true;
        } else if (activity.handleExternalUrl(view, uri)) {
            // A consumed external link closes its popup only when that popup had no history and
            // was still blank or on this very URL, i.e. it was opened just to launch the link.
            if (!isInitialNavigation(view, uri)) return true;
            activity.closePopup(view);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the view cannot go back and its URL is null, "about:blank" or exactly the given
     * URI.
     */
    public static boolean isInitialNavigation(WebView view, Uri uri) {
        if (view.canGoBack()) return false;
        String url = view.getUrl();
        return url == null || url.equals("about:blank") || url.equals(uri.toString());
    }

    /**
     * Returns early if the splash is already hidden or mid-fade (alpha below 1), so repeated calls
     * do not restart the animation; otherwise fades it over 200 ms and runs SplashHider with 1 at
     * the end.
     */
    public static final void hideSplash(MainActivity activity) {
        View sp = activity.splashView;
        if (sp == null) { Checks.throwUninitialized("splash"); throw null; }
        if (sp.getVisibility() != View.VISIBLE) return;
        if (sp.getAlpha() < 1.0f) return;
        sp.animate().alpha(0.0f).setDuration(200L).withEndAction(new SplashHider(activity, 1)).start();
    }

    public static String pathWithQuery(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        if (encodedPath != null) {
            // An empty encoded path is mapped to null and then to "/", the same as a missing path.
            if (encodedPath.length() == 0) encodedPath = null;
            if (encodedPath == null) encodedPath = "/";
        } else {
            encodedPath = "/";
        }
        String encodedQuery = uri.getEncodedQuery();
        String query = encodedQuery != null ? "?".concat(encodedQuery) : null;
        if (query == null) query = "";
        return encodedPath.concat(query);
    }

    /**
     * Portrait is the default; full-sensor is chosen for a page on a host that is not allowed, for
     * any "/game/" path on an allowed host, or when a popup or fullscreen view is open. With no
     * URL yet, only popups or fullscreen change it.
     */
    public final void updateOrientation() {
        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        String url = web.getUrl();
        Uri uri = url != null ? Uri.parse(url) : null;
        int requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (uri != null) {
            AppEntryResolver checker = this.domainChecker;
            if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
            if (!checker.isAllowedHost(uri.getHost())) {
                requested = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            } else {
                String path = uri.getPath();
                // Needs the trailing slash: "/game/x" matches, "/game" alone does not.
                if (path != null && Text.startsWith(path, "/game/")) {
                    requested = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                } else if (!this.popupWindows.isEmpty() || this.customView != null) {
                    requested = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                }
            }
        } else if (!this.popupWindows.isEmpty() || this.customView != null) {
            requested = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }
        // Sets the orientation only when it differs, to avoid a redundant request; the bars are
        // refreshed either way.
        if (this.getRequestedOrientation() != requested) this.setRequestedOrientation(requested);
        this.updateSystemBars();
    }

    /**
     * Looks up the record by WebView identity and returns when none matches, which is the case for
     * the main WebView. The container leaves popupLayer at once, while PopupRemover is posted to
     * contentLayer and runs on a later main-thread pass, not inside the current callback.
     */
    public final void closePopup(WebView view) {
        ArrayList windows = this.popupWindows;
        Iterator it = windows.iterator();
        PopupRecord popup;
        while (true) {
            if (!it.hasNext()) { popup = null; break; }
            popup = (PopupRecord) it.next();
            if (popup.webView == view) break;
        }
        if (popup == null) return;
        windows.remove(popup);
        ViewGroup pl = this.popupLayer;
        if (pl == null) { Checks.throwUninitialized("popupLayer"); throw null; }
        pl.removeView(popup.container);
        View content = this.contentLayer;
        if (content == null) { Checks.throwUninitialized("content"); throw null; }
        content.post(new PopupRemover(popup));
        this.updateOrientation();
    }

    /**
     * Hides the error view and resets the splash to fully opaque and visible, cancelling any fade
     * so hideSplash's alpha check passes again, then runs EntryLoader with 4 and the path on a new
     * background thread.
     */
    public final void loadInitialPage(String path) {
        this.pendingPath = path;
        View ev = this.errorView;
        if (ev == null) { Checks.throwUninitialized("errorView"); throw null; }
        ev.setVisibility(View.GONE);
        View sp = this.splashView;
        if (sp == null) { Checks.throwUninitialized("splash"); throw null; }
        sp.animate().cancel();
        sp.setAlpha(1.0f);
        sp.setVisibility(View.VISIBLE);
        new Thread(new EntryLoader(this, 4, path)).start();
    }

    /**
     * Example: at density 2.75, 10 dp is 27.5 px, and Math.round gives 28; a NaN product is
     * rejected before rounding.
     */
    public final int dpToPx(int dp) {
        float px = dp * this.getResources().getDisplayMetrics().density;
        if (Float.isNaN(px)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(px);
    }

    /**
     * Clears customView and its callback before removing the view, so updateOrientation sees no
     * fullscreen view; the callback is not invoked here, and onNewIntent does that itself.
     */
    public final void exitFullscreen() {
        View view = this.customView;
        if (view == null) return;
        this.customView = null;
        this.customViewCallback = null;
        ViewGroup fl = this.fullscreenLayer;
        if (fl == null) { Checks.throwUninitialized("fullscreenLayer"); throw null; }
        fl.removeView(view);
        fl.setVisibility(View.GONE);
        this.updateOrientation();
    }

    /**
     * Landscape versus portrait changes whether bars may hide, so they are recomputed after every
     * configuration change.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        Checks.checkParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        this.updateSystemBars();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge and window adjustments are applied before super.onCreate and before the
        // content view is set. Both bars are transparent, in the dark style.
        SystemBarStyle statusBarStyle = SystemBarStyle.Companion.dark(Color.TRANSPARENT);
        // Both bars use the dark transparent style.
        SystemBarStyle navigationBarStyle = SystemBarStyle.Companion.dark(Color.TRANSPARENT);
        EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; each result is kept in a
        // field for later use.
        setContentView(R.layout.activity_main);
        contentLayer = findViewById(R.id.content);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        popupLayer = findViewById(R.id.popupLayer);
        splashView = findViewById(R.id.splash);
        errorView = findViewById(R.id.errorView);
        fullscreenLayer = findViewById(R.id.fullscreenLayer);

        FrameLayout content = contentLayer;
        if (content == null) { Checks.throwUninitialized("content"); throw null; }
        SystemBarsPadding insetsHandler = new SystemBarsPadding();
        // SystemBarsPadding takes the window insets for the content layer, which matters because
        // edge-to-edge drawing puts content under the bars.
        content.setOnApplyWindowInsetsListener(insetsHandler);

        WebView.setWebContentsDebuggingEnabled(false);

        WebView web = webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        // Settings, including the user-agent suffix, are applied before the user agent is read
        // below.
        configureWebView(web);

        web = webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        web.setWebViewClient(webClient);

        ArrayList allowed = DomainWhitelist.allowedDomains;
        web = webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        // This user agent already includes the suffix added in configureWebView; it is stored in
        // the "push" preferences for handlePushIntent's open report and passed to the host
        // checker.
        String userAgent = web.getSettings().getUserAgentString();
        Checks.checkExpression(userAgent, "getUserAgentString(...)");
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("user_agent", userAgent).apply();
        domainChecker = new AppEntryResolver(this, allowed, userAgent);

        View errorRetryButton = findViewById(R.id.errorRetry);
        errorRetryButton.setOnClickListener(new RetryListener(this));

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        BackHandler backHandler = new BackHandler(this);
        // Bound to this activity's lifecycle and enabled from the start, so BackHandler receives
        // back presses while the activity is started.
        OnBackPressedDispatcherKt.addCallback(dispatcher, this, true, backHandler);

        // The launch counter grows only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
            int launches = prefs.getInt("launches", 0);
            prefs.edit().putInt("launches", launches + 1).apply();
        }

        String restoredUrl = savedInstanceState != null ? savedInstanceState.getString("shell.url") : null;
        // A push intent is read only when no URL was restored, so a recreated activity does not
        // act on it again.
        String pushPath = restoredUrl == null ? this.handlePushIntent(this.getIntent()) : null;

        if (restoredUrl != null) {
            WebView restoreWeb = webView;
            if (restoreWeb == null) { Checks.throwUninitialized("web"); throw null; }
            restoreWeb.loadUrl(restoredUrl);
        } else {
            // A null push path, from no push or an unusable link, loads the site root.
            this.loadInitialPage(pushPath != null ? pushPath : "/");
        }
        // The WebView URL may still be null here, so this usually yields portrait unless a popup
        // or fullscreen view exists.
        this.updateOrientation();
    }

    /**
     * Removes the pending splash task, answers any pending file chooser with null, and destroys
     * every popup WebView after clearing popupLayer. The main WebView is detached from its parent
     * before destroy, and super.onDestroy runs last.
     */
    @Override
    public final void onDestroy() {
        View content = this.contentLayer;
        if (content == null) { Checks.throwUninitialized("content"); throw null; }
        content.removeCallbacks(this.hideSplashTask);
        ValueCallback cb = this.filePathCallback;
        if (cb != null) cb.onReceiveValue(null);
        this.filePathCallback = null;
        ViewGroup pl = this.popupLayer;
        if (pl == null) { Checks.throwUninitialized("popupLayer"); throw null; }
        pl.removeAllViews();
        
        ArrayList windows = this.popupWindows;
        Iterator it = windows.iterator();
        while (it.hasNext()) {
            ((PopupRecord) it.next()).webView.destroy();
        }
        windows.clear();

        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        ViewParent parent = web.getParent();
        ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (parentGroup != null) {
            WebView removeWeb = this.webView;
            if (removeWeb == null) { Checks.throwUninitialized("web"); throw null; }
            parentGroup.removeView(removeWeb);
        }
        
        WebView web2 = this.webView;
        if (web2 == null) { Checks.throwUninitialized("web"); throw null; }
        web2.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Checks.checkParameter(intent, "intent");
        super.onNewIntent(intent);
        this.setIntent(intent);
        String path = this.handlePushIntent(intent);
        if (path == null) return;

        if (this.customView != null) {
            WebChromeClient.CustomViewCallback cb = this.customViewCallback;
            this.exitFullscreen();
            if (cb != null) cb.onCustomViewHidden();
        }

        while (!this.popupWindows.isEmpty()) {
            ArrayList windows = this.popupWindows;
            int lastIndex = ListOps.lastIndex(windows);
            Object record = windows.get(lastIndex);
            this.closePopup(((PopupRecord) record).webView);
        }

        WebView checkWeb = this.webView;
        if (checkWeb == null) { Checks.throwUninitialized("web"); throw null; }
        String url = checkWeb.getUrl();
        Uri currentUri = url != null ? Uri.parse(url) : null;
        String currentHost = currentUri != null ? currentUri.getHost() : null;
        
        if (currentHost != null) {
            AppEntryResolver checker = this.domainChecker;
            if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
            // The current host is reused only if it is allowed; otherwise the path goes through
            // loadInitialPage like a fresh start.
            if (!checker.isAllowedHost(currentHost)) {
                currentHost = null;
            }
        }

        View err = this.errorView;
        if (err == null) { Checks.throwUninitialized("errorView"); throw null; }
        boolean isErrorHidden = err.getVisibility() != View.VISIBLE;

        if (currentHost != null && isErrorHidden) {
            WebView postWeb = this.webView;
            if (postWeb == null) { Checks.throwUninitialized("web"); throw null; }
            postWeb.loadUrl("https://" + currentHost + path);
        } else {
            this.loadInitialPage(path);
        }
    }

    /**
     * Cookies are flushed to persistent storage before the WebViews pause, and every popup pauses
     * along with the main view.
     */
    @Override
    public final void onPause() {
        CookieManager.getInstance().flush();
        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        web.onPause();
        Iterator it = this.popupWindows.iterator();
        while (it.hasNext()) {
            ((PopupRecord) it.next()).webView.onPause();
        }
        super.onPause();
    }

    /**
     * Resumes the main WebView and each popup, then checks the page language only once the main
     * view has a URL.
     */
    @Override
    public final void onResume() {
        super.onResume();
        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        web.onResume();
        Iterator it = this.popupWindows.iterator();
        while (it.hasNext()) {
            ((PopupRecord) it.next()).webView.onResume();
        }
        WebView checkWeb = this.webView;
        if (checkWeb == null) { Checks.throwUninitialized("web"); throw null; }
        String url = checkWeb.getUrl();
        boolean hasState = url != null;
        if (hasState) {
            this.detectLanguage();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Checks.checkParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        String url = this.currentUrl;
        if (url != null) {
            outState.putString("shell.url", url);
        }
    }

    /**
     * Returns true when the link was consumed (launched, redirected or rejected) and false when
     * the WebView should load it. A null scheme returns false.
     */
    public final boolean handleExternalUrl(WebView view, Uri uri) {
        String schemeRaw = uri.getScheme();
        String scheme = schemeRaw != null ? schemeRaw.toLowerCase(Locale.ROOT) : null;
        
        if (scheme != null) {
            switch (scheme) {
                case "intent":
                    // Intent handling
                    String uriString = uri.toString();
                    Checks.checkExpression(uriString, "toString(...)");
                    Intent parsed;
                    try {
                        // URI_INTENT_SCHEME parses the "intent:" syntax. A link that fails to
                        // parse is consumed so the WebView never loads it.
                        parsed = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
                    } catch (Exception e) {
                        return true; // Malformed intent, consume it
                    }
                    
                    // Adding BROWSABLE and clearing component and selector makes the parsed intent
                    // resolve like an implicit browsable link rather than name a specific
                    // component.
                    parsed.addCategory("android.intent.category.BROWSABLE");
                    parsed.setComponent(null);
                    parsed.setSelector(null);
                    
                    try {
                        this.startActivity(parsed);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the intent, an http(s) browser_fallback_url loads in
                        // the same view; else a package name opens its store page; else a toast is
                        // shown.
                        String fallback = parsed.getStringExtra("browser_fallback_url");
                        String pkg = parsed.getPackage();
                        
                        boolean hasHttpFallback = fallback != null && (Text.startsWith(fallback, "https://") || Text.startsWith(fallback, "http://"));
                        if (hasHttpFallback) {
                            view.loadUrl(fallback);
                        } else if (pkg != null) {
                            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg));
                            this.startExternalIntent(marketIntent);
                        } else {
                            this.showToast(R.string.msg_no_app);
                        }
                        return true;
                    } catch (SecurityException e) {
                        this.showToast(R.string.msg_no_app);
                        return true;
                    }

                // blob, data, about and javascript URLs stay in the WebView.
                case "blob": return false;
                case "data": return false;
                case "http":
                // Hosts are compared lowercased, matching a list entry exactly or as a dot-suffix:
                // for entry d, "d" and "sub.d" match, but "xd" does not, because the suffix
                // includes the dot.
                case "https": {
                    String host = uri.getHost();
                    boolean isTrusted = false;
                    if (host != null) {
                        String lowerHost = host.toLowerCase(Locale.ROOT);
                        Checks.checkExpression(lowerHost, "toLowerCase(...)");
                        
                        List mutableHosts = trustedHosts;
                        if (mutableHosts != null && mutableHosts.isEmpty()) { isTrusted = false; }
                        else {
                            for (String domain : (List<String>)mutableHosts) {
                                if (!lowerHost.equals(domain)) {
                                    String suffix = "." + domain;
                                    Checks.checkParameter(suffix, "suffix");
                                    if (!lowerHost.endsWith(suffix)) continue;
                                }
                                isTrusted = true;
                                break;
                            }
                        }
                    }
                    // Matching hosts open in another app; other http(s) hosts, allowed or not,
                    // stay in the WebView.
                    if (isTrusted) {
                        Intent trustedIntent = new Intent("android.intent.action.VIEW", uri);
                        this.startExternalIntent(trustedIntent);
                        return true;
                    }
                    return false;
                }

                case "about": return false;
                case "javascript": return false;
            }
            
            // Any other scheme is handed to an external app
            Intent fallbackIntent = new Intent("android.intent.action.VIEW", uri);
            this.startExternalIntent(fallbackIntent);
            return true;
        }
        return false;
    }

    /**
     * A missing handler or a denied launch ends in a short toast, not an exception.
     */
    public final void startExternalIntent(Intent intent) {
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            this.showToast(R.string.msg_no_app);
        }
    }

    /**
     * JavaScript window opening and multiple-window support let pages create new windows through
     * the chrome client. Mixed content uses compatibility mode, file access is off, third-party
     * cookies are accepted for this view, and downloads go to a DownloadHandler bound to it.
     */
    public final void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false);
        
        String baseUA = settings.getUserAgentString();
        // The suffix is appended to the stock user agent, so calling this twice on one view would
        // append it twice.
        settings.setUserAgentString(baseUA + " xbtechapp/1.0.8");
        
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        view.setWebChromeClient(this.chromeClient);
        view.setDownloadListener(new DownloadHandler(this, view));
    }

    /**
     * Records the path and swaps splash and progress bar for the error view.
     */
    public final void showError(String path) {
        this.pendingPath = path;
        
        View sp = this.splashView;
        if (sp == null) { Checks.throwUninitialized("splash"); throw null; }
        sp.setVisibility(View.GONE);
        
        View pb = this.progressBar;
        if (pb == null) { Checks.throwUninitialized("progress"); throw null; }
        pb.setVisibility(View.GONE);
        
        View ev = this.errorView;
        if (ev == null) { Checks.throwUninitialized("errorView"); throw null; }
        ev.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when PushConfig.apiBase() is empty; otherwise runs a script only on https pages
     * of allowed hosts and passes the result to LanguageCallback with the host.
     */
    public final void detectLanguage() {
        if (PushConfig.apiBase().isEmpty()) return;
        
        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        String url = web.getUrl();
        Uri uri = url != null ? Uri.parse(url) : null;
        
        if (uri != null) {
            // A non-https scheme nulls the URI, so host is null and no script runs.
            if (!Checks.areEqual(uri.getScheme(), "https")) {
                uri = null;
            }
            String host = uri != null ? uri.getHost() : null;
            
            if (host != null) {
                AppEntryResolver checker = this.domainChecker;
                if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
                if (!checker.isAllowedHost(host)) return;
                
                WebView script = this.webView;
                if (script == null) { Checks.throwUninitialized("web"); throw null; }
                
                // Reads the page's stored language (or the document language), at most 16 characters
                String jsExpr = "(function(){try{var d=document.documentElement;\n" +
                        "var keys=[d.getAttribute('data-lang-storage-key'),'zalvitor_lang','m188.lang','mega9php.lang','language','j8_lang'];\n" +
                        "for(var i=0;i<keys.length;i++){if(!keys[i])continue;var v=localStorage.getItem(keys[i]);if(v)return String(v).slice(0,16);}\n" +
                        "return d.lang||'';}catch(e){return '';}})()";
                        
                // evaluateJavascript delivers the script's return value to the callback as a
                // JSON-encoded string, so a text result arrives quoted.
                script.evaluateJavascript(jsExpr, new LanguageCallback(this, host));
            }
        }
    }

    /**
     * Returns an in-app path to load, or null when nothing should load. The notification is
     * cancelled, the action is reset to MAIN and push_url is removed, so a later call with the
     * same Intent object returns null at the action check. An open report is queued only when a
     * last domain is stored and both ids are above zero.
     */
    public final String handlePushIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        boolean isPush = Checks.areEqual(action, "com.zalvitor.shell.OPEN_PUSH");
        if (!isPush) return null;

        String targetUrl = intent.getStringExtra("push_url");
        if (targetUrl != null) {
            String trimmedUrl = StringUtils.trim(targetUrl).toString();
            
            long campaignId = intent.getLongExtra("push_campaign", 0L);
            long recipientId = intent.getLongExtra("push_recipient", 0L);
            
            if (intent.hasExtra("push_notification_id")) {
                NotifySettings factory = new NotifySettings(this);
                int outerId = intent.getIntExtra("push_notification_id", 0);
                factory.notificationManager.cancel(null, outerId);
            }
            
            intent.setAction("android.intent.action.MAIN");
            intent.removeExtra("push_url");

            SharedPreferences lastDomains = this.getSharedPreferences("shell", MODE_PRIVATE);
            String lastDomain = lastDomains.getString("last_domain", null);
            
            if (lastDomain != null) {
                boolean validIds = campaignId > 0L && recipientId > 0L;
                
                if (validIds) {
                    SharedPreferences sentPrefs = this.getSharedPreferences("push", MODE_PRIVATE);
                    String userAgent = sentPrefs.getString("user_agent", null);
                    // A report can run before onCreate has stored the user agent, so the bare
                    // suffix is used instead.
                    if (userAgent == null) userAgent = "xbtechapp/1.0.8";
                    
                    PushOpenReport task = new PushOpenReport(lastDomain, userAgent, campaignId, recipientId);
                    PushRegistrar.executor.execute(task);
                }
            }

            Uri parsed = Uri.parse(trimmedUrl);
            // "/promo" is treated as an in-app path, but "//h/x" is protocol-relative and goes to
            // the URL checks below.
            if (Text.startsWith(trimmedUrl, "/") && !Text.startsWith(trimmedUrl, "//")) {
                return StringUtils.take(512, trimmedUrl);
            } else {
                boolean httpsMatch = Checks.areEqual(parsed.getScheme(), "https");
                if (httpsMatch || Checks.areEqual(parsed.getScheme(), "http")) {
                    AppEntryResolver checker = this.domainChecker;
                    if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
                    if (checker.isAllowedHost(parsed.getHost())) {
                        String pathQuery = pathWithQuery(parsed);
                        return StringUtils.take(512, pathQuery);
                    }
                }
                
                // Non-http schemes fall back to the root, while http(s) links to hosts that are
                // not allowed open in another app and return null.
                boolean notHttp = !Checks.areEqual(parsed.getScheme(), "https") && !Checks.areEqual(parsed.getScheme(), "http");
                if (notHttp) {
                    return "/";
                } else {
                    Intent extIntent = new Intent("android.intent.action.VIEW", parsed);
                    this.startExternalIntent(extIntent);
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bars are hidden whenever a fullscreen view is shown, and in landscape also when a popup is
     * open or the page is on a host that is not allowed; portrait without fullscreen always shows
     * them. Example: landscape, no popups, page on an allowed host keeps bars visible.
     */
    public final void updateSystemBars() {
        int orientation = this.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        WebView web = this.webView;
        if (web == null) { Checks.throwUninitialized("web"); throw null; }
        String url = web.getUrl();
        Uri uri = url != null ? Uri.parse(url) : null;
        
        boolean externalHost = false;
        if (uri != null) {
            String scheme = uri.getScheme();
            // The prefix test covers both http and https, while "about:blank" leaves externalHost
            // false.
            if (scheme != null && Text.startsWith(scheme, "http")) {
                AppEntryResolver checker = this.domainChecker;
                if (checker == null) { Checks.throwUninitialized("domains"); throw null; }
                externalHost = !checker.isAllowedHost(uri.getHost());
            }
        }

        boolean hidden = false;
        if (this.customView == null) {
            if (isLandscape) {
                boolean emptyPopups = this.popupWindows.isEmpty();
                hidden = !emptyPopups || externalHost;
            }
        } else {
            hidden = true;
        }

        final Window window = this.getWindow();
        View decorView = this.getWindow().getDecorView();
        WindowInsetsControllerCompat bar = new WindowInsetsControllerCompat(window, decorView);

        if (hidden) {
            bar.hide(WindowInsetsCompat.Type.systemBars());
            // While hidden, a swipe shows the bars only for a short time.
            bar.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            bar.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    static {
        Integer[] nums = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE};
        // ListFactory.mapCapacity(5) sizes the set for the five codes; the LinkedHashSet keeps
        // them in the order listed.
        LinkedHashSet set = new LinkedHashSet(ListFactory.mapCapacity(5));
        for (int i = 0; i < 5; i++) {
            set.add(nums[i]);
        }
        ignoredErrorCodes = set;
    }
}
