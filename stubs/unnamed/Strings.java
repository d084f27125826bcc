// Stand-in for Kotlin's StringsKt under another name; hands on to kotlin-stdlib.
package unnamed;

public final class Strings {
    public static String substringByDelimiter(String text, char delimiter, String missingDelimiterValue) {
        return kotlin.text.StringsKt.substringBefore(text, delimiter, missingDelimiterValue);
    }
}
