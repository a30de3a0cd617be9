// Stand-in for the Firebase transport's event dispatcher: backends by name, and the scheduler.
package scheduler;

import backends.TransportBackend;
import sync.TaskScheduler;

import java.util.Map;
import java.util.logging.Logger;

public final class EventDispatcher {
   public static final Logger logger = Logger.getLogger("EventDispatcher");
   public final Map<String, TransportBackend> backendRegistry;
   public final TaskScheduler scheduler;

   public EventDispatcher(Map<String, TransportBackend> backendRegistry, TaskScheduler scheduler) {
      this.backendRegistry = backendRegistry;
      this.scheduler = scheduler;
   }
}
