// Stand-in for the Firebase transport's event context.
package contexts;

public final class EventContext {
}
