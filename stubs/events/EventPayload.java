// Stand-in for a Firebase transport event's payload.
package events;

public class EventPayload {
}
