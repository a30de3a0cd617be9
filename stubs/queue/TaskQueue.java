// Stand-in for the Firebase transport's task queue.
package queue;

public interface TaskQueue {
   void execute(Runnable task);
}
