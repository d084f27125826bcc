// Stand-in for Kotlin's empty list under another name; hands on to kotlin-stdlib.
package unnamed;

import java.util.List;

public final class EmptyLists {
    public static final List EMPTY = kotlin.collections.CollectionsKt.emptyList();
}
