// Stand-in for Kotlin's Intrinsics under another name; hands on to kotlin-stdlib.
package unnamed;

public final class KtUtils {
    public static boolean areEqual(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }
}
