// Stand-in for the Firebase transport's scheduler.
package sync;

public interface TaskScheduler {
}
