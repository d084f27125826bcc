/*
 * Robolectric tests drive MainActivity through its "link" and "share" channels. Each test launches
 * its own activity and either calls a channel handler directly or reads the message the channel
 * stub logged when the activity invoked Dart. Those messages are logged under the tag
 * "com.jalnelio.numerology_flutter/<channel>". A fake content provider under the authority "files"
 * and shadow package manager entries stand in for other apps.
 */
package com.jalnelio.numerology_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    public static final String[] NAMES = {"photos/cat.jpg", "cat.jpg", " ..."};

    public static final class FilesProvider extends ContentProvider {
        @Override
        public final boolean onCreate() {
            return true;
        }

        @Override
        public final Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A non-numeric last segment throws NumberFormatException, and an index above 2 runs
            // past NAMES.
            cursor.addRow(new Object[]{NAMES[Integer.parseInt(uri.getLastPathSegment())]});
            return cursor;
        }

        @Override
        public final String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public final Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public final int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public final int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its channels exist before a
     * test calls them.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Returns the newest message for the tag; it throws when nothing has been logged there, since
     * get(-1) is out of range.
     */
    public static String lastLog(String channel) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.jalnelio.numerology_flutter/" + channel);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void deepLinkReachesDartSide() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rimsnumerology://reading?id=7"));
        ActivityController<MainActivity> controller = launch(intent);
        MainActivity activity = controller.get();
        // Confirms the manifest's intent filter routes the rimsnumerology scheme to MainActivity.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertEquals("rimsnumerology://reading?id=7", activity.linkChannel.call("getInitialLink", null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rimsnumerology://chart")));
        // The stub logs the method name, a space, then the arguments, so this checks that a new
        // custom-scheme link was pushed to Dart.
        assertEquals("newLink rimsnumerology://chart", lastLog("link"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/chart")));
        // After an https link arrives, the stored link reads null rather than keeping the earlier
        // one.
        assertNull(activity.linkChannel.call("getInitialLink", null));
    }

    @Test
    public void sharedFilesAreCopied() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        File stale = new File(activity.getCacheDir(), "shared/1/old");
        stale.mkdirs();
        stale.getParentFile().setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Robolectric.setupContentProvider(FilesProvider.class, "files");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int index = 0; index < NAMES.length; index++) {
            uris.add(Uri.parse("content://files/" + index));
            shadowOf(activity.getContentResolver()).registerInputStream(uris.get(index),
                    new ByteArrayInputStream(NAMES[index].getBytes()));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_TEXT, "my reading").putExtra(Intent.EXTRA_SUBJECT, "numbers");
        controller.newIntent(share);
        // The stub prints the null arguments as "null", so Dart was told data is waiting with no
        // payload.
        assertEquals("shareWaiting null", lastLog("share"));
        Map data = (Map) activity.shareChannel.call("getSharedData", null);
        assertEquals("my reading", data.get("text"));
        assertEquals("numbers", data.get("subject"));
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType("image/png");
        // "photos/cat.jpg" keeps only its last segment, the duplicate "cat.jpg" gets a "1-"
        // prefix, and " ..." falls back to "shared-3". The extension is added only if MimeTypeMap
        // knows image/png.
        String[] expected = {"cat.jpg", "1-cat.jpg", "shared-3" + (extension == null ? "" : "." + extension)};
        List<Map> files = (List<Map>) data.get("files");
        assertEquals(3, files.size());
        for (int index = 0; index < files.size(); index++) {
            Map file = files.get(index);
            assertEquals(expected[index], file.get("name"));
            assertEquals("image/png", file.get("mime"));
            // Size comes back boxed as a Long, so the int length is cast to compare equal.
            assertEquals((long) NAMES[index].length(), file.get("size"));
            assertArrayEquals(NAMES[index].getBytes(), Files.readAllBytes(new File((String) file.get("path")).toPath()));
        }
        assertFalse(stale.getParentFile().exists());
        // A second read returns null, so shared data is handed out once.
        assertNull(activity.shareChannel.call("getSharedData", null));
    }

    @Test
    public void versionCodeNeedsThreePartsAndMajorAboveNine() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Only "12.3.4" has three parts with a major above nine, giving 12. "9.1.2" and "12.3"
        // give 0, and an uninstalled package gives null.
        String[] versions = {"12.3.4", "9.1.2", "12.3"};
        for (String version : versions) {
            PackageInfo info = new PackageInfo();
            info.packageName = "app" + version;
            info.versionName = version;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertEquals(12, activity.linkChannel.call("getVersionCode", "app12.3.4"));
        assertEquals(0, activity.linkChannel.call("getVersionCode", "app9.1.2"));
        assertEquals(0, activity.linkChannel.call("getVersionCode", "app12.3"));
        assertNull(activity.linkChannel.call("getVersionCode", "missing"));
    }

    @Test
    public void linkPackagesListsLinkApps() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // With no app registered for the action, an empty list is returned rather than null.
        assertEquals(List.of(), activity.linkChannel.call("getLinkPackages", null));
        for (String name : new String[]{"com.one", "com.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            // Both entries go under the same action, and the expected list keeps their
            // registration order.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.jalnelio.link.APP"), info);
        }
        assertEquals(List.of("com.one", "com.two"), activity.linkChannel.call("getLinkPackages", null));
    }

    @Test
    public void profileBroadcastIsStored() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.sendBroadcast(new Intent("com.jalnelio.link.PROFILE").putExtra("profile", "Ana 7"));
        // A broadcast without the "profile" extra must not overwrite the stored value.
        activity.sendBroadcast(new Intent("com.jalnelio.link.PROFILE"));
        // Broadcasts are delivered on the main looper, so it is drained before reading the
        // profile.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana 7", activity.linkChannel.call("getProfile", null));
    }
}
