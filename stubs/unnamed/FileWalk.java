// Stand-in for Kotlin's bottom-up FileTreeWalk under another name; hands on to kotlin-stdlib.
package unnamed;

import java.io.File;

public final class FileWalk {
    public final kotlin.io.FileTreeWalk walk;

    public FileWalk(File start) {
        walk = kotlin.io.FilesKt.walkBottomUp(start);
    }
}
