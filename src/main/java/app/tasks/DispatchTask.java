package app.tasks;

import events.EventPayload;
import events.EventRecord;
import scheduler.EventDispatcher;

/**
 * Sends a scheduled event to its backend.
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
}
