/*
 * Reads the script from the shell system property and starts the site server unless the script
 * begins with offline. It stops the server in finally, even when a step throws.
 */
package com.zalvitor.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

/**
 * The start command (see README): starts the stand-in site unless the script begins with
 * "offline", launches the app and runs the -Dshell script.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStart {
   @Test
   public void start() throws Exception {
      String script = System.getProperty("shell", "").trim();
      if (!script.startsWith("offline")) SiteServer.start();
      try {
         new Shell().run(script);
      } finally {
         SiteServer.stop();
      }
   }
}
