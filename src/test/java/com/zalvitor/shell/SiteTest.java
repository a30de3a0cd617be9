/*
 * Shares one site server across each subclass's tests. After each test it clears mode and the
 * recorded requests and restarts the server, which rereads site.json, so changed data or a stopped
 * server does not reach the next test.
 */
package com.zalvitor.shell;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

/** Tests run against the stand-in site server, which answers as the real site until told not to. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
   @BeforeClass
   public static void startSite() throws Exception {
      SiteServer.start();
   }

   @AfterClass
   public static void stopSite() {
      SiteServer.stop();
   }

   @After
   public void resetSite() throws Exception {
      SiteServer.mode = "";
      SiteServer.received.clear();
      SiteServer.stop();
      SiteServer.start();
   }
}
