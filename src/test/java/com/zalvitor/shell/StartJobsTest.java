/*
 * Tests the start flow against SiteServer: which domain opens, the error view and Retry, and the
 * update dialog with its Later delay. It also tests how fetchEntry classifies the server's
 * answers, how EntryLoader chooses among results, and host matching. Each test builds its own
 * Shell, which waits for the entry load. verifiedShell gives the resolver the server's public key
 * so its signatures verify.
 */
package com.zalvitor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import app.domains.AppEntry;
import app.domains.AppEntryResolver;
import app.domains.FetchResult;
import app.domains.FetchStatus;
import app.tasks.EntryLoader;
import app.tasks.TaskRunnable;

import common.DomainLists;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import site.SiteServer;

/** Jobs 1-3: start and open the site, Retry, the update prompt; and the rules they rest on. */
public class StartJobsTest extends SiteTest {
   /**
    * SiteServer.key is generated anew each run, so the built-in key cannot verify it
    * (fetchEntryStatuses expects FAILED). The key is set after the constructor's first entry load,
    * so only later fetches use it.
    */
   private static Shell verifiedShell() {
      Shell shell = new Shell();
      ReflectionHelpers.setField(shell.activity.domainChecker, "publicKey", SiteServer.key.getPublic());
      return shell;
   }

   @Test
   public void startOpensTheFirstDomainThatAnswersAndHidesTheSplash() {
      Shell shell = new Shell();
      assertEquals("https://site1.example/", shell.activity.webView.getUrl());
      assertFalse(Shell.visible(shell.activity.splashView));
      // The opened domain is stored as last_domain in the "shell" preferences.
      assertEquals("site1.example", shell.activity.getSharedPreferences("shell", 0).getString("last_domain", null));
   }

   @Test
   public void noDomainShowsTheErrorViewAndRetryLoadsAgain() throws Exception {
      // Stopping the server before the Shell is built leaves every domain unreachable, so the
      // error view shows and no URL is loaded.
      SiteServer.stop();
      Shell shell = new Shell();
      assertTrue(Shell.visible(shell.activity.errorView));
      assertNull(shell.activity.webView.getUrl());
      shell.step("server", "");
      shell.step("retry", "");
      assertFalse(Shell.visible(shell.activity.errorView));
      assertEquals("https://site1.example/", shell.activity.webView.getUrl());
   }

   @Test
   public void verifiedNewerVersionPromptsAndNowOpensTheApk() throws Exception {
      Shell shell = verifiedShell();
      // Loads again now that the server's key is set, so the verified answer's latest version
      // reaches the update prompt.
      shell.activity.loadInitialPage("/home");
      shell.awaitEntry();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Version 1.2.0 is ready to install.", shadowOf(dialog).getMessage().toString());
      shell.step("now", "");
      assertEquals("https://site1.example/uploads/apk/shell-1.2.0.apk",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
      // The learned domains come from the domains list of the verified answer.
      assertEquals(Arrays.asList("site1.example", "site2.example", "mirror.example"), shell.activity.domainChecker.getLearnedDomains());
   }

   @Test
   public void updatePromptNeedsAVersionAboveNineAndWaitsADayAfterLater() throws Exception {
      Shell shell = new Shell();
      MainActivity activity = shell.activity;
      SharedPreferences prefs = activity.getSharedPreferences("shell", 0);
      // Each row is {version code, update_later_at, expect a prompt}. Code 9 never prompts, and
      // code 10 prompts with no Later recorded. A Later 3,600,000 ms (one hour) ago suppresses the
      // prompt; one 90,000,000 ms (25 hours) ago lets it show again.
      Object[][] cases = {
            {9, 0L, false}, {10, 0L, true},
            {10, System.currentTimeMillis() - 3_600_000L, false}, {10, System.currentTimeMillis() - 90_000_000L, true},
      };
      for (Object[] c : cases) {
         // The dialog and the shown flag are reset each round, so an earlier case's prompt cannot
         // count.
         ShadowAlertDialog.reset();
         activity.updateDialogShown = false;
         prefs.edit().putLong("update_later_at", (Long) c[1]).putInt("update_later_code", 10).apply();
         activity.domainChecker.activeEntry = new AppEntry((Integer) c[0], "", "/uploads/apk/a.apk");
         // Runs the task directly on this thread, so any dialog exists when the next line checks.
         new TaskRunnable(activity, "site1.example", "/", 4).run();
         AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
         assertEquals(Arrays.toString(c), c[2], dialog != null);
      }
      assertEquals("Version 10 is ready to install.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      shell.step("later", "");
      assertEquals(10, prefs.getInt("update_later_code", 0));
      // Later records the current time, checked here to within 10 seconds.
      assertTrue(System.currentTimeMillis() - prefs.getLong("update_later_at", 0) < 10_000);
   }

   @Test
   public void fetchEntryStatuses() throws Exception {
      AppEntryResolver builtInKey = new Shell().activity.domainChecker;
      AppEntryResolver resolver = verifiedShell().activity.domainChecker;
      FetchResult verified = resolver.fetchEntry("site2.example");
      assertEquals(FetchStatus.VERIFIED, verified.getStatus());
      assertEquals(new AppEntry(12, "1.2.0", "/uploads/apk/shell-1.2.0.apk"), verified.getItem());
      assertEquals(FetchStatus.FAILED, builtInKey.fetchEntry("site2.example").getStatus());
      assertEquals(FetchStatus.UNREACHABLE, resolver.fetchEntry("nowhere.invalid").getStatus());
      // Each row is {server mode, expected status}. An answer signed for "other.<host>" fails, and
      // a 503 fails. The v1 payload verifies but carries no entry, so the item is null in every
      // row.
      String[][] modes = {{"otherhost", "FAILED"}, {"challenge", "CHALLENGED"}, {"503", "FAILED"}, {"v1", "VERIFIED"}};
      for (String[] mode : modes) {
         SiteServer.mode = mode[0];
         FetchResult result = resolver.fetchEntry("site2.example");
         assertEquals(mode[0], mode[1], result.getStatus().name());
         assertNull(mode[0], result.getItem());
      }
      SiteServer.mode = "";
      // A path outside /uploads/apk/ still verifies but gives no entry; resetSite rereads
      // site.json afterwards.
      SiteServer.data.getJSONObject("latest").put("path", "/uploads/other/a.apk");
      FetchResult badPath = resolver.fetchEntry("site2.example");
      assertEquals(FetchStatus.VERIFIED, badPath.getStatus());
      assertNull(badPath.getItem());
   }

   @Test
   public void choiceAmongCandidates() {
      FetchResult verified = new FetchResult(FetchStatus.VERIFIED, List.of("a.example"), null);
      FetchResult challenged = new FetchResult(FetchStatus.CHALLENGED, List.of(), null);
      FetchResult failed = new FetchResult(FetchStatus.FAILED, List.of(), null);
      FetchResult unreachable = new FetchResult(FetchStatus.UNREACHABLE, List.of(), null);
      // The result is an index. These cases fit a ranking of verified over challenged over failed
      // over unreachable, with null elements allowed and -1 when all are unreachable.
      assertEquals(2, EntryLoader.Companion.choose(new FetchResult[]{failed, challenged, verified, null}));
      assertEquals(1, EntryLoader.Companion.choose(new FetchResult[]{unreachable, challenged, failed}));
      assertEquals(1, EntryLoader.Companion.choose(new FetchResult[]{unreachable, failed}));
      assertEquals(-1, EntryLoader.Companion.choose(new FetchResult[]{unreachable, unreachable}));
   }

   @Test
   public void allowedHostsAndLearnedDomains() {
      AppEntryResolver resolver = new Shell().activity.domainChecker;
      // Matching ignores case and admits subdomains. It matches only at a dot boundary, so
      // "badsite1.example" is rejected, and null gives false.
      assertTrue(resolver.isAllowedHost("SITE1.example"));
      assertTrue(resolver.isAllowedHost("cdn.site1.example"));
      assertFalse(resolver.isAllowedHost("badsite1.example"));
      assertFalse(resolver.isAllowedHost(null));
      // normalize trims and lowercases names and keeps the first of any duplicates. It drops names
      // starting with a hyphen, names without a dot, and empty names.
      assertEquals(List.of("a.example", "b-c.example"),
            DomainLists.INSTANCE.normalize(List.of(" A.example ", "b-c.example", "a.example", "-x.example", "nodot", "")));
   }
}
