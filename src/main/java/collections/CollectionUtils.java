/*
 * Only a Collection gives its size without iterating, so any other Iterable falls back to 10.
 */
package collections;

import java.util.Collection;

public final class CollectionUtils {
   /** The size of a collection, else 10, as a first capacity. */
   public static int sizeOrDefault(Iterable items) {
      return items instanceof Collection ? ((Collection) items).size() : 10;
   }
}
