/*
 * Runs one of three deferred jobs behind a single Runnable, selected by kind. Kind 0 hands an
 * Intent to an IntentHandler and then signals a CompletionCallback. Kind 1 looks up the event's
 * transport backend, decorates the payload and queues a DispatchTask on the dispatcher's
 * scheduler. Any other kind loads a host and path into the MainActivity's WebView and may show an
 * update prompt. What owner, data and extra hold depends on kind, and run() casts them to match.
 */
package app.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import backends.TransportBackend;
import callbacks.CompletionCallback;
import app.checks.Checks;
import contexts.EventContext;
import app.domains.AppEntry;
import app.domains.AppEntryResolver;
import app.domains.UpdateLaterListener;
import app.domains.UpdateNowListener;
import events.EventPayload;
import events.EventRecord;
import queue.TaskQueue;
import scheduler.EventDispatcher;
import sync.TaskScheduler;
import app.text.StringUtils;
import transport.TransportFactory;

import com.zalvitor.shell.MainActivity;
import com.zalvitor.shell.R;

public final class TaskRunnable implements Runnable {
   // Selects which task run() performs.
   public final int kind;
   /**
    * Depending on kind, this is an IntentHandler, an EventDispatcher or a MainActivity.
    */
   public final Object owner;
   public final Object data;
   public final Object extra;

   /**
    * Always sets kind 1; the context argument is not stored.
    */
   public TaskRunnable(EventDispatcher dispatcher, EventRecord record, EventContext context, EventPayload payload) {
      this.kind = 1;
      this.owner = dispatcher;
      this.data = record;
      this.extra = payload;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         Intent intent = (Intent)this.data;
         CompletionCallback callback = (CompletionCallback)this.extra;
         IntentHandler handler = (IntentHandler)this.owner;

         try {
            handler.handleIntent(intent);
         } finally {
            // The callback fires with null even when handleIntent throws, so the caller always
            // learns the job ended; the exception still propagates afterwards.
            callback.onComplete(null);
         }

         return;
      }
      case 1: {
         EventRecord record = (EventRecord)this.data;
         String backendName = record.backendName;
         EventPayload payload = (EventPayload)this.extra;
         EventDispatcher dispatcher = (EventDispatcher)this.owner;

         try {
            TransportBackend backend = dispatcher.backendRegistry.get(backendName);
            // An unregistered backend name is only logged, and the event is not dispatched.
            if (backend == null) {
               StringBuilder builder = new StringBuilder();
               builder.append("Transport backend '");
               builder.append(backendName);
               builder.append("' is not registered");
               String message = builder.toString();
               EventDispatcher.logger.warning(message);
            } else {
               EventPayload decorated = ((TransportFactory)backend).decorate(payload);
               TaskScheduler scheduler = dispatcher.scheduler;
               DispatchTask task = new DispatchTask(dispatcher, record, decorated);
               // If the scheduler is not a TaskQueue, the ClassCastException is caught below and
               // logged as a scheduling error.
               TaskQueue queue = (TaskQueue) scheduler;
               queue.execute(task);
            }
         } catch (Exception exception) {
            EventDispatcher.logger.warning("Error scheduling event " + exception.getMessage());
         }

         return;
      }
      default: {
         MainActivity activity = (MainActivity)this.owner;
         String host = (String)this.data;
         String path = (String)this.extra;
         if (!activity.isDestroyed()) {
            // A null host is handled as a failure, and path is passed to showError instead of
            // being used in a URL.
            if (host == null) {
               activity.showError(path);
               return;
            }

            AppEntryResolver domains = activity.domainChecker;
            if (domains == null) {
               Checks.throwUninitialized("domains");
               throw null;
            }

            // Stores the host under "last_domain" in the resolver's preferences before loading it.
            domains.prefs.edit().putString("last_domain", host).apply();
            WebView web = activity.webView;
            if (web == null) {
               Checks.throwUninitialized("web");
               throw null;
            }

            web.loadUrl("https://" + host + path);
            AppEntryResolver resolver = activity.domainChecker;
            if (resolver == null) {
               Checks.throwUninitialized("domains");
               throw null;
            }

            AppEntry entry = resolver.activeEntry;
            // The prompt continues only if an entry exists, no dialog was shown yet, and
            // versionCode is above 9. For example, 10 proceeds and 9 stops.
            if (entry == null || activity.updateDialogShown || entry.versionCode <= 9) {
               return;
            }

            SharedPreferences prefs = activity.getSharedPreferences("shell", Context.MODE_PRIVATE);
            long laterAt = prefs.getLong("update_later_at", 0L);
            // With the defaults of 0 and a versionCode above 9, nothing matches. If code 12 was
            // postponed at time T, the prompt is skipped at T+3h and shown again at T+25h.
            int laterCode = prefs.getInt("update_later_code", 0);
            // Skip the prompt if this version was postponed less than a day ago.
            if (laterCode == entry.versionCode && System.currentTimeMillis() - laterAt < 86400000L) {
               return;
            }

            // The flag is set before the dialog is built, so later runs skip the prompt even if
            // the user dismisses it.
            activity.updateDialogShown = true;
            String versionName = entry.versionName;
            // A null or blank name falls back to the numeric code, for example "12".
            if (StringUtils.isNullOrBlank(versionName)) {
               versionName = String.valueOf(entry.versionCode);
            }

            (new AlertDialog.Builder(activity)).setTitle(R.string.update_available_title).setMessage(
                    activity.getString(R.string.update_available_msg_fmt, versionName)
            ).setPositiveButton(R.string.update_available_now, new UpdateNowListener(activity, host, entry)).setNegativeButton(R.string.update_available_later, new UpdateLaterListener(prefs, entry)).show();
            return;
         }

         return;
      }
      }
   }

   /**
    * Used for kind 0 and the WebView job; nothing checks that the objects passed fit the chosen
    * kind.
    */
   public TaskRunnable(ContextWrapper wrapper, Object data, Object extra, int kind) {
      this.kind = kind;
      this.owner = wrapper;
      this.data = data;
      this.extra = extra;
   }
}
