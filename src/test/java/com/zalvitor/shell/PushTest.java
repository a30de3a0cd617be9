/*
 * Covers notifications built from push fields, what a tap opens and reports, token registration
 * with its once-a-day rule and backoff, and the page language. Push steps take key=value fields
 * separated by "|". Results are read from the shadow notification manager, the "push" preferences,
 * and SiteServer's request log and token map; the log is cleared before any count that matters.
 */
package com.zalvitor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import site.SiteServer;

/** Jobs 13-16: show and open a push, register the token, the page language. */
public class PushTest extends SiteTest {
   private final Shell shell = new Shell();
   private final SharedPreferences push = shell.activity.getSharedPreferences("push", 0);

   private List<Notification> posted() {
      return shadowOf(shell.notifications()).getAllNotifications();
   }

   /**
    * Carries the same extras as NotificationParts.buildClickIntent, without push_notification_id.
    */
   private Intent pushIntent(String url, long campaign, long recipient) {
      return new Intent("com.zalvitor.shell.OPEN_PUSH").putExtra("push_url", url)
            .putExtra("push_campaign", campaign).putExtra("push_recipient", recipient);
   }

   @Test
   public void pushShowsWithImageAndItsFirstTwoValidActions() throws Exception {
      // Only the first two actions are considered, and the second is dropped for its blank title,
      // leaving one; the third never counts.
      shell.step("push", "title=Sale|body=Half price|tag=sale|url=/promo|image=https://cdn.site2.example/banner.png"
            + "|actions=[{\"title\":\"Open\",\"url\":\"/a\"},{\"title\":\" \",\"url\":\"/b\"},{\"title\":\"Third\",\"url\":\"/c\"}]");
      // Notifications are keyed by the hashCode of their tag.
      Notification notification = shadowOf(shell.notifications()).getNotification("sale".hashCode());
      assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
      assertEquals(1, notification.actions.length);
      assertEquals("Open", notification.actions[0].title.toString());
      // The logged image request names site1.example with the image's path, though the push named
      // a host under site2.example.
      assertTrue(SiteServer.received.contains("GET https://site1.example/banner.png"));
      Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals("com.zalvitor.shell.OPEN_PUSH", tap.getAction());
      assertEquals("/promo", tap.getStringExtra("push_url"));
      assertEquals("sale".hashCode(), tap.getIntExtra("push_notification_id", 0));
   }

   @Test
   public void imageUrlBranches() throws Exception {
      // Each row holds the image value, the request expected in the log or null for none, and the
      // expected style suffix.
      String[][] cases = {
            {"/banner.png", "GET https://site1.example/banner.png", "BigPictureStyle"},
            {"https://elsewhere.example/banner.png", null, "BigTextStyle"},
            {"javascript:alert(1)", null, "BigTextStyle"},
            {"/missing.png", "GET https://site1.example/missing.png", "BigTextStyle"},
      };
      // A host outside the allowed domains and a javascript: URL are never fetched, and a fetch
      // that finds no image falls back to BigTextStyle.
      for (String[] c : cases) {
         SiteServer.received.clear();
         shell.step("push", "title=T|body=B|tag=t|image=" + c[0]);
         assertEquals(c[0], c[1] == null ? List.of() : List.of(c[1]), SiteServer.received);
         assertTrue(c[0], shell.newestNotification().extras.getString(Notification.EXTRA_TEMPLATE).endsWith(c[2]));
      }
      // Without last_domain a relative image has no host, so nothing is requested.
      shell.activity.getSharedPreferences("shell", 0).edit().remove("last_domain").apply();
      SiteServer.received.clear();
      shell.step("push", "title=T|body=B|tag=t|image=/banner.png");
      assertTrue(SiteServer.received.isEmpty());
   }

   @Test
   public void tagKeepsOneNotificationThatAlertsAgainOnlyWithRenotify() throws Exception {
      shell.step("push", "title=One|body=B|tag=news");
      // The same tag replaces the notification, and the replacement alerts only once.
      shell.step("push", "title=Two|body=B|tag=news");
      assertEquals(1, posted().size());
      assertTrue((shell.newestNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
      // renotify=1 clears that flag so the replacement alerts again.
      shell.step("push", "title=Three|body=B|tag=news|renotify=1");
      assertEquals(0, shell.newestNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE);
      // An empty title and body post nothing, so the count stays 1.
      shell.step("push", "title=|body=");
      assertEquals(1, posted().size());
   }

   @Test
   public void tapCancelsReportsAndOpensThePath() throws Exception {
      shell.step("push", "title=Sale|body=B|tag=sale|url=/promo?x=1|campaign=7|recipient=9");
      // A tap cancels the notification, loads the path on last_domain and reports both ids.
      shell.step("tap", "");
      assertTrue(posted().isEmpty());
      assertEquals("https://site1.example/promo?x=1", shell.activity.webView.getUrl());
      assertTrue(SiteServer.received.toString(), SiteServer.received.contains("POST https://site1.example/api/push/open {\"campaignId\":7,\"recipientId\":9}"));
      SiteServer.received.clear();
      // Without a recipient its id is 0, so the path still loads but no report is sent.
      shell.step("push", "title=Sale|body=B|url=/other|campaign=7");
      shell.step("tap", "");
      assertEquals("https://site1.example/other", shell.activity.webView.getUrl());
      assertTrue(SiteServer.received.isEmpty());
   }

   @Test
   public void pushPathRules() {
      MainActivity activity = shell.activity;
      String longPath = "/" + "a".repeat(600);
      // The path is trimmed; a path starting with // gives /; an allowed absolute URL is cut to
      // path and query; a non-http scheme gives /; long paths are cut to 512 characters.
      assertEquals("/news?id=1", activity.handlePushIntent(pushIntent(" /news?id=1 ", 0, 0)));
      assertEquals("/", activity.handlePushIntent(pushIntent("//evil.example/x", 0, 0)));
      assertEquals("/deals?x=2", activity.handlePushIntent(pushIntent("https://site2.example/deals?x=2", 0, 0)));
      assertEquals("/", activity.handlePushIntent(pushIntent("ftp://site1.example/x", 0, 0)));
      assertEquals(512, activity.handlePushIntent(pushIntent(longPath, 0, 0)).length());
      // A host outside the allowed ones returns null, and the URL is handed to another app.
      assertNull(activity.handlePushIntent(pushIntent("https://elsewhere.example/x", 0, 0)));
      assertEquals("https://elsewhere.example/x", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
      Intent used = pushIntent("/x", 0, 0);
      activity.handlePushIntent(used);
      // An intent is handled only once, so the second call returns null.
      assertNull(activity.handlePushIntent(used));
   }

   @Test
   public void pushOpenedAtLaunchLoadsItsPath() {
      // A push intent at launch loads its path as the first page.
      Shell launched = new Shell(pushIntent("/promo", 3, 4).setClassName(shell.activity, MainActivity.class.getName()));
      assertEquals("https://site1.example/promo", launched.activity.webView.getUrl());
   }

   @Test
   public void tokenIsRegisteredOnceADayWithItsSessionCookie() throws Exception {
      // Registration stores the server's session cookie and stores the token as token_sent.
      shell.step("token", "tok-1");
      assertEquals("tok-1", SiteServer.tokens.get("site1.example"));
      assertEquals("sid", push.getString("session_cookie", null));
      assertEquals("tok-1", push.getString("token_sent", null));
      SiteServer.received.clear();
      // The same token again within a day sends nothing.
      shell.step("token", "tok-1");
      assertTrue(SiteServer.received.isEmpty());
      // A new token carries the old one as previous, and token_previous is empty after success.
      shell.step("token", "tok-2");
      assertTrue(SiteServer.received.get(0).contains("\"previous\":\"tok-1\""));
      assertNull(push.getString("token_previous", null));
   }

   @Test
   public void failedRegistrationBacksOff() throws Exception {
      // A 503 answer sets retry_at about six hours ahead, within 5 seconds, and sent_at is 0.
      SiteServer.mode = "503";
      long start = System.currentTimeMillis();
      shell.step("token", "tok-1");
      assertEquals(6 * 3600_000L, push.getLong("retry_at", 0) - start, 5000);
      assertEquals(0, push.getLong("sent_at", -1));
      SiteServer.received.clear();
      // Before retry_at, the same token is not sent again.
      shell.step("token", "tok-1");
      assertTrue(SiteServer.received.isEmpty());
      // With the server stopped, a new token is still tried, and it backs off 10 minutes instead.
      SiteServer.stop();
      shell.step("token", "tok-2");
      assertEquals(600_000L, push.getLong("retry_at", 0) - start, 5000);
   }

   @Test
   public void pageLanguageIsStoredAndTheTokenRegisteredAgain() throws Exception {
      shell.step("token", "tok-1");
      SiteServer.received.clear();
      // The language is cut to 16 characters and sent in a new registration.
      shell.step("lang", "pt-BR-with-a-long-tail");
      assertEquals("pt-BR-with-a-lon", push.getString("language", null));
      assertTrue(SiteServer.received.get(0).contains("\"language\":\"pt-BR-with-a-lon\""));
      SiteServer.received.clear();
      // The same language again sends nothing, and the user agent has been stored.
      shell.step("lang", "pt-BR-with-a-long-tail");
      assertTrue(SiteServer.received.isEmpty());
      assertFalse(push.getString("user_agent", "").isEmpty());
   }
}
