// Stand-in for the Firebase transport's completion callback.
package callbacks;

public interface CompletionCallback {
   void onComplete(Exception error);
}
