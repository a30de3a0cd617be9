/*
 * Drives MainActivity under Robolectric through a script of named steps, playing the user, the web
 * engine and push delivery, and prints a text snapshot of the screen after each step. The
 * constructor sets up the activity and blocks in awaitEntry until the background entry load ends.
 * run splits the script and hands each step to step, which calls activity callbacks or Robolectric
 * shadows and then settle. settle reports each new page load to the web client once, using the
 * shown map, waits on PushRegistrar.executor and advances the main looper one second. print
 * remembers what it has already printed, so each intent, permission request and site request
 * appears once.
 */
package com.zalvitor.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.domains.PopupRecord;
import app.domains.PushRegistrar;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import site.SiteServer;

/**
 * Runs the app under Robolectric as a person, the web engine and FCM would, step by step, and
 * prints what a person would see after each step.
 */
public final class Shell {
   /**
    * Kept so later steps can change the configuration, recreate, pause and resume the activity, or
    * hand it new intents.
    */
   public final ActivityController<MainActivity> controller;
   /**
    * Not final because the recreate step replaces it with the new instance.
    */
   public MainActivity activity;
   /**
    * Built apart from the activity; the push and token steps call it directly, as FCM would.
    */
   public final PushService push = Robolectric.buildService(PushService.class).create().get();
   /**
    * Holds the last URL reported to the web client for each view, keyed by identity so each
    * WebView instance counts on its own.
    */
   private final Map<WebView, String> shown = new IdentityHashMap<>();
   /**
    * Starts at the current count so requests made before this Shell existed are not printed.
    */
   private int seenRequests = SiteServer.received.size();
   /**
    * Compared by identity in print, so an intent still at the head of the queue is printed only
    * once.
    */
   private Intent lastLaunched;
   /**
    * Does the same as lastLaunched, for permission requests.
    */
   private Object lastRequest;

   /** Starts the app as the launcher icon does, and waits for its first page. */
   public Shell(Intent intent) {
      controller = Robolectric.buildActivity(MainActivity.class, intent);
      // setup runs create, start and resume, so the entry flow has already begun when awaitEntry
      // starts waiting.
      activity = controller.setup().get();
      awaitEntry();
   }

   public Shell() {
      this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
   }

   /** Runs "step argument" lines separated by "; " and prints the screen after each. */
   public void run(String script) throws Exception {
      System.out.println("> start");
      print();
      for (String line : script.split(";(\\s+|$)")) {
         // Cuts at the first space only: "push title=Hi|body=Two words" gives the step "push" and
         // the argument "title=Hi|body=Two words".
         String[] words = line.trim().split(" ", 2);
         // An empty script yields one empty line, which is skipped; "offline" only tells
         // ShellStart to leave the server stopped.
         if (words[0].isEmpty() || words[0].equals("offline")) continue;
         System.out.println("> " + line.trim());
         step(words[0], words.length > 1 ? words[1].trim() : "");
         print();
      }
   }

   public void step(String name, String arg) throws Exception {
      // Taken before the switch: the newest popup if there is one, else the main view. The popup
      // step looks it up again after opening one.
      WebView web = newestWebView();
      switch (name) {
         case "server": SiteServer.start(); break;
         // The click starts a new load on a background thread, so awaitEntry waits for its page or
         // the error view.
         case "retry": activity.findViewById(R.id.errorRetry).performClick(); awaitEntry(); break;
         case "now": case "later":
            ShadowAlertDialog.getLatestAlertDialog().getButton(name.equals("now") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            break;
         case "link":
            // Plays the engine: the navigation reaches the web view only when the client does not
            // take it over.
            if (!activity.webClient.shouldOverrideUrlLoading(web, request(arg))) web.loadUrl(arg);
            break;
         case "popup":
            // Stands in for a page opening a window: the message carries a WebViewTransport on the
            // main looper and is passed with isDialog false and a user gesture.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()));
            message.obj = activity.webView.new WebViewTransport();
            activity.chromeClient.onCreateWindow(activity.webView, false, true, message);
            if (!arg.isEmpty()) newestWebView().loadUrl(arg);
            break;
         case "close": activity.chromeClient.onCloseWindow(web); break;
         case "video":
            activity.chromeClient.onShowCustomView(new View(activity), () -> System.out.println("  video: player told fullscreen ended"));
            break;
         case "upload":
            ValueCallback<Uri[]> files = picked -> System.out.println("  page got files: " + Arrays.toString(picked));
            activity.chromeClient.onShowFileChooser(web, files, chooserParams());
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, arg.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                  arg.isEmpty() ? null : new Intent().setData(Uri.parse("content://files/" + arg)));
            break;
         case "download": shadowOf(web).getDownloadListener().onDownloadStart(arg, "", "", "application/octet-stream", 0); break;
         case "back": activity.onBackPressed(); break;
         case "rotate":
            // "landscape" selects the land qualifier; any other argument selects portrait.
            RuntimeEnvironment.setQualifiers(arg.equals("landscape") ? "land" : "port");
            controller.configurationChange();
            break;
         // The recreated activity has new web views, so shown is cleared and settle reports their
         // pages again.
         case "recreate": controller.recreate(); activity = controller.get(); shown.clear(); break;
         case "allow": case "deny":
            // Answers the last request by its code, where 0 is PERMISSION_GRANTED and -1 is
            // PERMISSION_DENIED. The permission named is always POST_NOTIFICATIONS, whatever was
            // asked.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                  new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{name.equals("allow") ? 0 : -1});
            break;
         case "push":
            Bundle data = new Bundle();
            for (String pair : arg.split("\\|")) data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            push.onMessageReceived(new RemoteMessage(data));
            break;
         case "tap":
            Notification notification = newestNotification();
            // With no argument it taps the notification body; "tap 2" taps actions[1], the second
            // action button.
            PendingIntent tap = arg.isEmpty() ? notification.contentIntent : notification.actions[Integer.parseInt(arg) - 1].actionIntent;
            // The saved intent reaches the running activity as a new intent, as when the app is
            // already open.
            controller.newIntent(shadowOf(tap).getSavedIntent());
            break;
         case "token": push.onNewToken(arg); break;
         case "lang":
            controller.pause().resume();
            // After the pause and resume, the last evaluateJavascript callback gets the argument
            // as a JSON string literal, the form that method returns: "lang de" delivers "\"de\""
            // with its quotes.
            shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(arg));
            break;
         default: throw new IllegalArgumentException("unknown step " + name);
      }
      settle();
   }

   /** Waits for the entry flow's background thread to load a page or show the error view. */
   public void awaitEntry() {
      // Clears the shadow's last loaded URL by reflection so a page loaded earlier cannot end the
      // wait. It also forgets the main view's reported URL, so the same URL loaded again is
      // reported again.
      ReflectionHelpers.setField(shadowOf(activity.webView), "lastUrl", null);
      shown.remove(activity.webView);
      // Gives up after 30 seconds without failing; callers then see whatever state the activity
      // reached.
      long end = System.currentTimeMillis() + 30000;
      while (shadowOf(activity.webView).getLastLoadedUrl() == null && !visible(activity.errorView) && System.currentTimeMillis() < end) {
         // Runs main-thread work posted by the background load, then sleeps 20 ms to give that
         // thread time.
         shadowOf(Looper.getMainLooper()).idle();
         sleep(20);
      }
      settle();
   }

   /** The engine's part: each new page in a web view starts and finishes; then time passes. */
   public void settle() {
      // Runs queued main-thread work first, so loads it starts show up as last loaded URLs below.
      shadowOf(Looper.getMainLooper()).idle();
      List<WebView> views = new ArrayList<>();
      views.add(activity.webView);
      for (Object popup : activity.popupWindows) views.add(((PopupRecord) popup).webView);
      for (WebView view : views) {
         String url = shadowOf(view).getLastLoadedUrl();
         if (url != null && !url.equals(shown.get(view))) {
            shown.put(view, url);
            // Adds the URL to the view's history, as the engine does after a load, then reports
            // the page as started and at once finished, with no favicon.
            shadowOf(view).pushEntryToHistory(url);
            activity.webClient.onPageStarted(view, url, null);
            activity.webClient.onPageFinished(view, url);
         }
      }
      try {
         // Waits for an empty task on the push executor. If that executor runs tasks one at a time
         // in order, any work queued before it has then finished.
         PushRegistrar.executor.submit(() -> { }).get();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      // Moves the main looper's clock on one second, running posts that were delayed up to then.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
   }

   public void print() {
      // Checked in this order, so a fullscreen video hides the error view and the error view hides
      // the splash.
      if (activity.isFinishing()) System.out.println("  the app was left");
      else if (visible(activity.fullscreenLayer)) System.out.println("  screen: fullscreen video");
      else if (visible(activity.errorView)) System.out.println("  screen: error view with Retry");
      else if (visible(activity.splashView)) System.out.println("  screen: splash");
      else System.out.println("  screen: web view at " + activity.webView.getUrl());
      for (Object popup : activity.popupWindows) System.out.println("  popup over it at " + ((PopupRecord) popup).webView.getUrl());
      // 1 is SCREEN_ORIENTATION_PORTRAIT; every other requested value is printed as sensor.
      System.out.println("  orientation: " + (activity.getRequestedOrientation() == 1 ? "portrait" : "any (sensor)")
            + ", system bars " + (barsHidden() ? "hidden" : "shown"));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // The latest dialog may already be dismissed, so only a showing one is printed.
      if (dialog != null && dialog.isShowing()) {
         System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage()
               + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
      }
      if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
      // Cleared after printing, so a toast appears in one snapshot only.
      ShadowToast.reset();
      // peek leaves the intent queued, so comparing by identity with lastLaunched keeps it from
      // printing again. Only intents carrying data, such as a URL or a file, are printed.
      Intent launched = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
      if (launched != null && launched != lastLaunched && launched.getData() != null) System.out.println("  handed to another app: " + launched.getAction() + " " + launched.getDataString());
      lastLaunched = launched;
      Object request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != lastRequest) System.out.println("  asked for: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
      lastRequest = request;
      // Every notification is printed in full each time, unlike intents.
      for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
         System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
               + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + notification.extras.getString(Notification.EXTRA_TEMPLATE)
               + ")" + (notification.actions == null ? "" : " actions: " + Arrays.toString(Arrays.stream(notification.actions).map(a -> a.title).toArray())));
      }
      List<String> received = SiteServer.received;
      // Prints only requests past seenRequests and moves seenRequests to the end.
      for (; seenRequests < received.size(); seenRequests++) System.out.println("  site received: " + received.get(seenRequests));
   }

   public boolean barsHidden() {
      // Counts as hidden when the status bars bit is clear in the requested visible types;
      // navigation bars are not checked.
      return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & android.view.WindowInsets.Type.statusBars()) == 0;
   }

   public WebView newestWebView() {
      List windows = activity.popupWindows;
      return windows.isEmpty() ? activity.webView : ((PopupRecord) windows.get(windows.size() - 1)).webView;
   }

   public NotificationManager notifications() {
      return activity.getSystemService(NotificationManager.class);
   }

   public Notification newestNotification() {
      List<Notification> all = shadowOf(notifications()).getAllNotifications();
      // Throws IndexOutOfBoundsException when no notification has been posted, for example "tap"
      // before any "push".
      return all.get(all.size() - 1);
   }

   public static boolean visible(View view) {
      return view.getVisibility() == View.VISIBLE;
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static WebResourceRequest request(String url) {
      // Describes a main-frame GET made with a user gesture, not a redirect, with no headers, as a
      // tapped link would be.
      return new WebResourceRequest() {
         public Uri getUrl() { return Uri.parse(url); }
         public boolean isForMainFrame() { return true; }
         public boolean isRedirect() { return false; }
         public boolean hasGesture() { return true; }
         public String getMethod() { return "GET"; }
         public Map<String, String> getRequestHeaders() { return Map.of(); }
      };
   }

   static WebChromeClient.FileChooserParams chooserParams() {
      return new WebChromeClient.FileChooserParams() {
         public int getMode() { return MODE_OPEN; }
         public String[] getAcceptTypes() { return new String[]{"*/*"}; }
         public boolean isCaptureEnabled() { return false; }
         public CharSequence getTitle() { return null; }
         public String getFilenameHint() { return null; }
         public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
      };
   }
}
