/*
 * Holds one record and one payload. When run, it looks up the backend named by record.backendName
 * in the dispatcher's backendRegistry and sends the payload to it once.
 */
package app.tasks;

import events.EventPayload;
import events.EventRecord;
import scheduler.EventDispatcher;

/**
 * Sends a scheduled event to its backend.
 */
public final class DispatchTask implements Runnable {
   private final EventDispatcher dispatcher;
   private final EventRecord record;
   private final EventPayload payload;

   public DispatchTask(EventDispatcher dispatcher, EventRecord record, EventPayload payload) {
      this.dispatcher = dispatcher;
      this.record = record;
      this.payload = payload;
   }

   @Override
   public void run() {
      dispatcher.backendRegistry.get(record.backendName).send(payload);
   }
}
