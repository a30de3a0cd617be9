/*
 * Forwards to kotlin.jvm.internal.Intrinsics so Java code can call Kotlin's null checks and
 * equality under these names. Each check throws when its value is null, naming the parameter or
 * expression. checkExpression and checkExpressionValueIsNotNull run the same check, and areEqual
 * treats two nulls as equal.
 */
package app.checks;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null checks under the names the compiled code calls.
 */
public final class Checks {
   public static void throwUninitialized(String propertyName) {
      Intrinsics.throwUninitializedPropertyAccessException(propertyName);
   }

   public static void checkParameter(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   public static void checkExpression(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static void checkExpressionValueIsNotNull(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static boolean areEqual(Object first, Object second) {
      return Intrinsics.areEqual(first, second);
   }
}
