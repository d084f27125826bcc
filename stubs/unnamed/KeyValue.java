// Stand-in for Kotlin's Pair under another name; hands on to kotlin-stdlib.
package unnamed;

public final class KeyValue {
    public final kotlin.Pair<Object, Object> pair;

    public KeyValue(Object key, Object value) {
        pair = new kotlin.Pair<>(key, value);
    }
}
