// Stand-in for Kotlin's ByteStreamsKt under another name; hands on to kotlin-stdlib.
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
    public static long copyTo(InputStream in, OutputStream out) {
        return kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
    }
}
