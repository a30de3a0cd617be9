package app.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import events.EventPayload;
import events.EventRecord;
import scheduler.EventDispatcher;

/**
 * Sends a scheduled event to its backend; also makes the "site" notification channel.
 */
public final class DispatchTask implements Runnable {
   public final int kind;
   private final EventDispatcher dispatcher;
   private final EventRecord record;
   private final EventPayload payload;

   public DispatchTask(EventDispatcher dispatcher, EventRecord record, EventPayload payload, int kind) {
      this.dispatcher = dispatcher;
      this.record = record;
      this.payload = payload;
      this.kind = kind;
   }

   @Override
   public void run() {
      dispatcher.backendRegistry.get(record.backendName).send(payload);
   }

   public static void prepareChannel() {
   }

   public static NotificationChannel createChannel(String name) {
      return new NotificationChannel("site", name, NotificationManager.IMPORTANCE_HIGH);
   }
}
