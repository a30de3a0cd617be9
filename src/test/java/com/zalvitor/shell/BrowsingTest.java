/*
 * Drives a MainActivity through named Shell steps, then checks the web view's URL, the intents
 * started through the application, toasts, layer children and SiteServer's request log. JUnit
 * builds a new instance for each test, so every test starts with a fresh Shell and activity.
 * Intents handed to other apps are taken one at a time by handedOn. SiteServer.received is cleared
 * before a count is checked, because earlier steps log requests too.
 */
package com.zalvitor.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import site.SiteServer;

/** Jobs 4-12 and 17: in-app browsing through MainActivity's own wiring. */
public class BrowsingTest extends SiteTest {
   private final Shell shell = new Shell();
   private final MainActivity activity = shell.activity;
   private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

   /**
    * Takes the next started activity from the application's queue, so each call consumes one; null
    * means nothing was handed to another app.
    */
   private String handedOn() {
      Intent intent = app.getNextStartedActivity();
      return intent == null ? null : intent.getDataString();
   }

   @Test
   public void linksStayOrGoToOtherApps() throws Exception {
      shell.step("link", "https://site2.example/news?id=3");
      assertEquals("https://site2.example/news?id=3", activity.webView.getUrl());
      // A host on the external list leaves the app as an ACTION_VIEW intent instead of loading.
      shell.step("link", "https://m.youtube.com/watch?v=1");
      assertEquals("https://m.youtube.com/watch?v=1", handedOn());
      shell.step("link", "mailto:help@site1.example");
      assertEquals("mailto:help@site1.example", handedOn());
      app.checkActivities(true);
      // No app handles scheme zx, so the percent-decoded browser_fallback_url loads in the main
      // view.
      shell.step("link", "intent://scan/#Intent;scheme=zx;S.browser_fallback_url=https%3A%2F%2Fsite1.example%2Fscan;end");
      assertEquals("https://site1.example/scan", activity.webView.getUrl());
      ResolveInfo store = new ResolveInfo();
      store.activityInfo = new ActivityInfo();
      store.activityInfo.packageName = "store";
      store.activityInfo.name = "Store";
      Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.zx"));
      // Registers a store for exactly this market URL, so only the link that names a package can
      // resolve.
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
      // With a package named and no app installed for it, the market details page for that package
      // is handed on.
      shell.step("link", "intent://scan/#Intent;scheme=zx;package=com.example.zx;end");
      assertEquals("market://details?id=com.example.zx", handedOn());
      // With no app, no fallback and no package, only a toast is shown.
      shell.step("link", "intent://scan/#Intent;scheme=zx;end");
      assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void externalUrlSchemesAndHosts() {
      WebView web = activity.webView;
      // All of these load inside; nott.me shows that a host merely ending in an external host's
      // letters is not external.
      String[] inApp = {"blob:https://site1.example/1", "data:text/plain,hi", "about:blank", "javascript:void(0)",
            "https://other.example/", "https://nott.me/", "/relative"};
      for (String url : inApp) assertFalse(url, activity.handleExternalUrl(web, Uri.parse(url)));
      // Host matching ignores case and scheme, and tel: and intent: links leave the app too.
      String[] outside = {"https://T.ME/x", "http://wa.me/1", "tel:123", "intent:#Intent;end"};
      for (String url : outside) assertTrue(url, activity.handleExternalUrl(web, Uri.parse(url)));
   }

   @Test
   public void entryLinkClosesItsPopupAndLoadsOnlyWithAQuery() throws Exception {
      shell.step("popup", "https://site1.example/login");
      WebView popup = shell.newestWebView();
      // The entry URL opened from a popup closes the popup and loads in the main view.
      assertTrue(MainActivity.shouldOverrideUrl(activity, popup, Uri.parse("https://site1.example/")));
      assertTrue(activity.popupWindows.isEmpty());
      assertEquals("https://site1.example/", activity.webView.getUrl());
      // In the main view, the entry URL with a query is taken over and loaded there, while any
      // other path on the site is left to the web view.
      assertTrue(MainActivity.shouldOverrideUrl(activity, activity.webView, Uri.parse("https://site1.example/?ok=1")));
      assertEquals("https://site1.example/?ok=1", activity.webView.getUrl());
      assertFalse(MainActivity.shouldOverrideUrl(activity, activity.webView, Uri.parse("https://site1.example/a")));
   }

   @Test
   public void mainFrameErrorsShowTheErrorViewUnlessIgnored() {
      // -2 is in ignoredErrorCodes and leaves the error view hidden; -1 then shows it.
      for (int code : new int[]{-2, -1}) {
         activity.webClient.onReceivedError(activity.webView, Shell.request("https://site1.example/a?b=1"), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
         });
         assertEquals(code == -1, Shell.visible(activity.errorView));
      }
      assertEquals("/a?b=1", activity.pendingPath);
   }

   @Test
   public void popupOpensAndClosesByIdentity() throws Exception {
      shell.step("popup", "https://site1.example/pay");
      WebView popup = shell.newestWebView();
      assertEquals(1, activity.popupLayer.getChildCount());
      // A WebView that is not a popup changes nothing, because closePopup removes only the exact
      // view it is given.
      activity.closePopup(new WebView(activity));
      assertEquals(1, activity.popupWindows.size());
      // Closing from the page empties both the list and the layer, and the popup's web view is
      // destroyed.
      shell.step("close", "");
      assertTrue(activity.popupWindows.isEmpty());
      assertEquals(0, activity.popupLayer.getChildCount());
      assertTrue(shadowOf(popup).wasDestroyCalled());
   }

   @Test
   public void fullscreenVideoFillsItsLayerUntilHidden() throws Exception {
      List<String> calls = new ArrayList<>();
      View video = new View(activity);
      // The lambda is the CustomViewCallback and records each time the page is told the view is
      // hidden.
      activity.chromeClient.onShowCustomView(video, () -> calls.add("hidden"));
      assertSame(video, activity.fullscreenLayer.getChildAt(0));
      assertTrue(Shell.visible(activity.fullscreenLayer));
      activity.chromeClient.onHideCustomView();
      assertFalse(Shell.visible(activity.fullscreenLayer));
      assertNull(activity.customView);
      // The page is told exactly once, after the layer was hidden and customView cleared.
      assertEquals(List.of("hidden"), calls);
   }

   @Test
   public void fileUploadGivesThePickedFilesOrNull() throws Exception {
      List<Object> answers = new ArrayList<>();
      ValueCallback<Uri[]> first = answers::add;
      activity.chromeClient.onShowFileChooser(activity.webView, first, Shell.chooserParams());
      ValueCallback<Uri[]> second = answers::add;
      // Opening a second chooser first answers the pending one with null.
      activity.chromeClient.onShowFileChooser(activity.webView, second, Shell.chooserParams());
      assertEquals(1, answers.size());
      assertNull(answers.get(0));
      Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
      // Result code -1 is Activity.RESULT_OK. A single data Uri without clipData reaches the
      // second callback as a one-element array, and the callback is then cleared.
      shadowOf(activity).receiveResult(chooser, -1, new Intent().setData(Uri.parse("content://files/a.png")));
      assertArrayEquals(new Uri[]{Uri.parse("content://files/a.png")}, (Uri[]) answers.get(1));
      assertNull(activity.filePathCallback);
   }

   @Test
   public void downloadIsHandedOnAndItsBlankPopupClosed() throws Exception {
      // An empty URL gives a popup with no page of its own.
      shell.step("popup", "");
      // The download is that popup's first navigation, so the URL is handed on and the blank popup
      // is closed.
      shell.step("download", "https://site1.example/files/a.zip");
      assertEquals("https://site1.example/files/a.zip", handedOn());
      assertTrue(activity.popupWindows.isEmpty());
      // A later download from the main view leaves the activity running.
      shell.step("download", "https://site1.example/files/b.zip");
      assertFalse(activity.isFinishing());
   }

   @Test
   public void backLeavesFullscreenThenPopupThenHistoryThenTheApp() throws Exception {
      // The history built here is the main view at / and then /a, a popup at p1 and then p2, and a
      // fullscreen video on top; each back press then undoes one level in BackHandler's order.
      shell.step("link", "https://site1.example/a");
      shell.step("popup", "https://site1.example/p1");
      shell.newestWebView().loadUrl("https://site1.example/p2");
      shell.step("video", "");
      shell.step("back", "");
      assertNull(activity.customView);
      // The popup goes back from p2 to p1 before it can be closed.
      shell.step("back", "");
      assertEquals("https://site1.example/p1", shell.newestWebView().getUrl());
      shell.step("back", "");
      assertTrue(activity.popupWindows.isEmpty());
      shell.step("back", "");
      assertEquals("https://site1.example/", activity.webView.getUrl());
      assertFalse(activity.isFinishing());
      shell.step("back", "");
      assertTrue(activity.isFinishing());
   }

   @Test
   public void orientationAndSystemBars() throws Exception {
      assertEquals(1, activity.getRequestedOrientation());
      // A /game/ path changes the requested orientation from 1 to 10.
      shell.step("link", "https://site1.example/game/7");
      assertEquals(10, activity.getRequestedOrientation());
      shell.step("link", "https://site1.example/");
      // Back on the root page in landscape, the system bars stay shown.
      shell.step("rotate", "landscape");
      assertFalse(shell.barsHidden());
      // A popup in landscape requests orientation 10 and hides the bars.
      shell.step("popup", "https://site1.example/p");
      assertEquals(10, activity.getRequestedOrientation());
      assertTrue(shell.barsHidden());
      shell.step("close", "");
      // Another host in landscape hides the bars as well. Portrait shows them again, and
      // fullscreen video hides them.
      shell.step("link", "https://other.example/");
      assertTrue(shell.barsHidden());
      shell.step("rotate", "portrait");
      assertFalse(shell.barsHidden());
      shell.step("video", "");
      assertTrue(shell.barsHidden());
   }

   @Test
   public void edgeToEdgeWithContentPaddedByTheBars() {
      // The window draws into the display cutout.
      assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
      // systemBars covers both the status bar and the navigation bar, so the content layer gets
      // both paddings.
      WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
      activity.contentLayer.dispatchApplyWindowInsets(insets);
      assertEquals(24, activity.contentLayer.getPaddingTop());
      assertEquals(48, activity.contentLayer.getPaddingBottom());
   }

   @Test
   public void pageIsKeptAcrossRecreation() throws Exception {
      shell.step("link", "https://site2.example/deep?x=1");
      // The activity built after recreation shows the same URL with its query, and its splash is
      // not visible.
      shell.step("recreate", "");
      assertEquals("https://site2.example/deep?x=1", shell.activity.webView.getUrl());
      assertFalse(Shell.visible(shell.activity.splashView));
   }

   @Test
   public void notificationPermissionIsAskedOnceAndItsAnswerRegistersTheToken() throws Exception {
      // The first finished page dismissed the splash, which asked for POST_NOTIFICATIONS without
      // any step.
      assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
      ShadowNotificationManager notifications = shadowOf(shell.notifications());
      // The token is first sent while notifications are off, and only then are notifications
      // turned on.
      notifications.setNotificationsEnabled(false);
      shell.step("token", "tok-1");
      shell.step("link", "https://site1.example/next");
      notifications.setNotificationsEnabled(true);
      SiteServer.received.clear();
      // Answering the permission registers token_sent again for last_domain, now reporting enabled
      // as true, and that is the only request.
      shell.step("allow", "");
      assertEquals(1, SiteServer.received.size());
      assertTrue(SiteServer.received.get(0).contains("\"enabled\":true"));
   }
}
