// Stand-in for a Firebase transport backend that decorates events before they are sent.
package transport;

import events.EventPayload;

public interface TransportFactory {
   EventPayload decorate(EventPayload payload);
}
