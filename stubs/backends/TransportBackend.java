// Stand-in for a Firebase transport backend: it takes the events dispatched to it.
package backends;

import events.EventPayload;

public interface TransportBackend {
   void send(EventPayload payload);
}
