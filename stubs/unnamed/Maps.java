// Stand-in for Kotlin's MapsKt under another name; hands on to kotlin-stdlib.
package unnamed;

import java.util.Map;

public final class Maps {
    public static Map<Object, Object> mapOf(KeyValue... entries) {
        kotlin.Pair[] pairs = new kotlin.Pair[entries.length];
        for (int index = 0; index < entries.length; index++) {
            pairs[index] = entries[index].pair;
        }
        return kotlin.collections.MapsKt.mapOf(pairs);
    }
}
