// Stand-in for the iterator of Kotlin's FileTreeWalk under another name; hands on to kotlin-stdlib.
package unnamed;

import java.io.File;
import java.util.Iterator;

public final class FileWalkIterator implements Iterator<File> {
    public final Iterator<File> files;

    public FileWalkIterator(FileWalk fileWalk) {
        files = fileWalk.walk.iterator();
    }

    @Override
    public final boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public final File next() {
        return files.next();
    }
}
