/*
 * Connects the app's Dart side to Android deep links, app-to-app profile data and incoming shares,
 * through two named method channels set up in configureChannels. Link calls answer from the
 * current intent, the package manager and the "rims_link" preferences that RimsLinkReceiver
 * writes. A share intent is held in pendingShareIntent until Dart asks for it with
 * "getSharedData". copySharedFiles then copies each shared content URI into a fresh cache folder
 * and returns the text, subject and file list. onNewIntent swaps in the new intent and tells Dart
 * that a new link or share is waiting.
 */
package com.jalnelio.numerology_flutter;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import unnamed.HostActivity;
import unnamed.PlatformChannel;

public final class MainActivity extends HostActivity {
    public static final int defaultVersion = 0;
    public PlatformChannel linkChannel;
    public PlatformChannel shareChannel;
    /**
     * Holds the latest share intent until Dart fetches it. It is cleared on that fetch, so each
     * share is handed over at most once.
     */
    public Intent pendingShareIntent;

    /**
     * Null-safe: a null intent gives false.
     */
    public static boolean isShareIntent(Intent intent) {
        return Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND")
                || Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND_MULTIPLE");
    }

    /**
     * Returns the full URI string only for a VIEW intent whose data has the "rimsnumerology"
     * scheme. Any other action or scheme, or missing data, gives null.
     */
    public static String getDeepLinkUrl(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")
                        || !Intrinsics.areEqual(data.getScheme(), "rimsnumerology")) {
                    data = null;
                }
                if (data != null) {
                    return data.toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the major part of the package's versionName, or 0 when that part can't be used. For
     * example, "12.3.4" gives 12, while "9.1.0" (major too small), "12.3" (only one dot) and
     * "beta" (not a number) all give 0. It returns null if the lookup throws, for example when the
     * package is not installed.
     */
    public final Integer getVersionCode(String packageName) {
        try {
            int result = 0;
            String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
            if (versionName == null) {
                versionName = "";
            }
            Integer major;
            try {
                // A name with no dot yields "0" here, so major becomes 0 and the result is 0.
                major = Integer.parseInt(StringsKt.substringBefore(versionName, '.', "0"));
            } catch (NumberFormatException e) {
                major = null;
            }
            if (major != null) {
                int dots = 0;
                for (int index = 0; index < versionName.length(); index++) {
                    if (versionName.charAt(index) == '.') {
                        dots++;
                    }
                }
                // Only accepted for versions with at least three parts and a major above 9
                if (dots < 2 || major <= 9) {
                    major = null;
                }
                if (major != null) {
                    result = major;
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces a map with "text" and "subject" (empty strings when absent) and "files", a list of
     * maps holding path, name, mime and size for each content URI copied successfully. Older share
     * folders are pruned first, then the URIs are copied into a new folder.
     */
    public final Map copySharedFiles(Intent intent) {
        File sharedDir = new File(getCacheDir(), "shared");
        long now = System.currentTimeMillis();
        File[] children = sharedDir.listFiles();
        if (children != null) {
            // Remove share folders older than one day
            ArrayList<File> staleDirs = new ArrayList<>();
            for (File child : children) {
                // Age is judged by each top-level entry's own lastModified time, not by the files
                // inside it.
                if (now - child.lastModified() > DateUtils.DAY_IN_MILLIS) {
                    staleDirs.add(child);
                }
            }
            for (File staleDir : staleDirs) {
                // Bottom-up order deletes the files before their folder, because a folder can only
                // be removed once it is empty.
                Iterator<File> walk = FilesKt.walkBottomUp(staleDir).iterator();
                boolean deleted = true;
                while (walk.hasNext()) {
                    File entry = walk.next();
                    deleted = (entry.delete() || !entry.exists()) && deleted;
                }
            }
        }
        // The folder is named by the current millisecond time, so the pruning step above can
        // remove it a day later.
        File targetDir = new File(sharedDir, String.valueOf(now));
        targetDir.mkdirs();
        ArrayList<Object> sharedFiles = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (streams != null) {
                uris.addAll(streams);
            }
        } else {
            Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (stream != null) {
                uris.add(stream);
            }
        }
        // ClipData can repeat the STREAM URIs, so only URIs not already collected are added.
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            int itemCount = clipData.getItemCount();
            for (int index = 0; index < itemCount; index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        ArrayList<Uri> contentUris = new ArrayList<>();
        for (Uri uri : uris) {
            // URIs of any other scheme, such as file URIs, are dropped and never copied.
            if (Intrinsics.areEqual(uri.getScheme(), "content")) {
                contentUris.add(uri);
            }
        }
        int fileIndex = 0;
        for (Uri uri : contentUris) {
            fileIndex++;
            // The resolver's MIME type wins; otherwise the intent's type is used, then "".
            String type = getContentResolver().getType(uri);
            if (type == null) {
                type = intent.getType();
                if (type == null) {
                    type = "";
                }
            }
            String displayName;
            try (Cursor cursor = getContentResolver()
                    .query(uri, new String[]{"_display_name"}, null, null, null)) {
                displayName = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (Exception e) {
                displayName = null;
            }
            String fileName;
            if (displayName != null) {
                // Keeps only the part after the last '/'.
                String baseName = displayName.substring(displayName.lastIndexOf('/') + 1);
                // Replaces backslash, colon, wildcard, quote, angle brackets, pipe and control
                // characters with '_'.
                Pattern pattern = Pattern.compile("[\\\\:*?\"<>|\\x00-\\x1f]");
                String cleaned = pattern.matcher(baseName).replaceAll("_");
                int start = 0;
                int end = cleaned.length() - 1;
                // Trims Unicode whitespace and space characters from both ends, which is wider
                // than String.trim.
                while (start <= end && (Character.isWhitespace(cleaned.charAt(start))
                        || Character.isSpaceChar(cleaned.charAt(start)))) {
                    start++;
                }
                while (end >= start && (Character.isWhitespace(cleaned.charAt(end))
                        || Character.isSpaceChar(cleaned.charAt(end)))) {
                    end--;
                }
                String trimmed = cleaned.substring(start, end + 1);
                // Strip leading dots so the file is not hidden
                int firstNonDot = 0;
                while (firstNonDot < trimmed.length() && trimmed.charAt(firstNonDot) == '.') {
                    firstNonDot++;
                }
                fileName = trimmed.substring(firstNonDot);
            } else {
                fileName = null;
            }
            // Used when there is no display name or cleaning left nothing. For example, the second
            // URI with type "application/pdf" becomes "shared-2.pdf"; an unknown type gives just
            // "shared-2".
            if (fileName == null || fileName.length() == 0) {
                String suffix = "";
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (extension != null) {
                    suffix = ".".concat(extension);
                }
                fileName = "shared-" + fileIndex + suffix;
            }
            int length = fileName.length();
            // Caps the name at 120 characters. This happens before any collision prefix is added,
            // so the final name can be longer.
            if (120 <= length) {
                length = 120;
            }
            File target = new File(targetDir, fileName.substring(0, length));
            int counter = 1;
            // Prefixes keep stacking: "a.txt" becomes "1-a.txt", then "2-1-a.txt" if that also
            // exists.
            while (target.exists()) {
                target = new File(targetDir, counter + "-" + target.getName());
                counter++;
            }
            boolean copiedOk;
            try {
                Long copied = null;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        try (FileOutputStream out = new FileOutputStream(target)) {
                            copied = ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        }
                    }
                }
                // A null stream from openInputStream leaves copied null, so the URI is counted as
                // failed.
                copiedOk = copied != null;
            } catch (Exception e) {
                copiedOk = false;
            }
            // Failed copies are left out of "files" without any error being reported.
            if (copiedOk) {
                Pair[] entries = new Pair[4];
                entries[0] = new Pair("path", target.getPath());
                entries[1] = new Pair("name", target.getName());
                entries[2] = new Pair("mime", type);
                entries[3] = new Pair("size", target.length());
                sharedFiles.add(MapsKt.mapOf(entries));
            }
        }
        CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
        String text = textExtra != null ? textExtra.toString() : "";
        String subjectExtra = intent.getStringExtra("android.intent.extra.SUBJECT");
        String subject = subjectExtra != null ? subjectExtra : "";
        return MapsKt.mapOf(new Pair("text", text), new Pair("subject", subject),
                new Pair("files", sharedFiles));
    }

    @Override
    public final void configureChannels() {
        // The launch intent is captured before the channels exist, so a share that starts the app
        // is not lost.
        if (isShareIntent(getIntent())) {
            this.pendingShareIntent = getIntent();
        }
        this.linkChannel = new PlatformChannel("com.jalnelio.numerology_flutter/link");
        this.linkChannel.setMethodCallHandler((method, arguments) -> {
            switch (method) {
                case "getInitialLink":
                    // Reads the activity's current intent, which onNewIntent replaces, so this
                    // returns the latest link and not only the launch one.
                    return getDeepLinkUrl(getIntent());
                case "getVersionCode":
                    return getVersionCode((String) arguments);
                case "getLinkPackages":
                    return getLinkPackages();
                case "getProfile":
                    // Returns the value stored by RimsLinkReceiver, or null if none has arrived
                    // yet.
                    return getSharedPreferences("rims_link", MODE_PRIVATE).getString("profile", null);
                default:
                    return null;
            }
        });
        this.shareChannel = new PlatformChannel("com.jalnelio.numerology_flutter/share");
        this.shareChannel.setMethodCallHandler((method, arguments) -> {
            Intent intent = this.pendingShareIntent;
            // Other method names, or a call made with nothing pending, return null.
            if (!Intrinsics.areEqual(method, "getSharedData") || intent == null) {
                return null;
            }
            // Cleared before copying, so a second call for the same share returns null.
            this.pendingShareIntent = null;
            return copySharedFiles(intent);
        });
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getInitialLink in step with the newest link.
        setIntent(intent);
        String link = getDeepLinkUrl(intent);
        if (link != null) {
            // The channels may not be set up yet. The intent is still saved above, so Dart can
            // pull it later.
            if (this.linkChannel != null) {
                this.linkChannel.invokeMethod("newLink", link, null);
            }
        }
        if (isShareIntent(intent)) {
            this.pendingShareIntent = intent;
            if (this.shareChannel != null) {
                this.shareChannel.invokeMethod("shareWaiting", null, null);
            }
        }
    }

    public final List getLinkPackages() {
        try {
            // Lists the package name of every activity that handles the "com.jalnelio.link.APP"
            // action. One package can appear more than once if it has several such activities. Any
            // exception gives an empty list.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(new Intent("com.jalnelio.link.APP"), 0);
            ArrayList<String> packages = new ArrayList<>(activities.size());
            Iterator<ResolveInfo> iterator = activities.iterator();
            while (iterator.hasNext()) {
                packages.add(iterator.next().activityInfo.packageName);
            }
            return packages;
        } catch (Exception e) {
            return CollectionsKt.emptyList();
        }
    }
}
