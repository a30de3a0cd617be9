// Stand-in for a Firebase transport event: the name of the backend it goes to.
package events;

public final class EventRecord {
   public final String backendName;

   public EventRecord(String backendName) {
      this.backendName = backendName;
   }
}
