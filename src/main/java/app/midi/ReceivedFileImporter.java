/*
 * Imports files shared into the app and shares files out. handleIntent collects the URIs of a
 * VIEW, SEND or SEND_MULTIPLE intent and sorts them by display name. .nam and .wav files are
 * copied into a time-stamped cache folder and recorded in importedPaths, while .cargus files and
 * unnamed ones replace the single pack file held in pendingPath. Each copy goes through
 * copyUriToFile, and listener, when set, is told "incoming" once per intent that produced a file.
 * shareFile turns a local file into a content URI and offers it through a chooser.
 */
package app.midi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.channel.ChannelInvoker;
import app.check.Equality;
import app.error.Failures;
import app.ext.FileWalk;
import app.ext.StringSearch;
import app.iter.WalkIterator;
import app.share.ShareRoots;
import app.util.CollectionUtils;
import app.util.EmptyList;
import app.util.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ReceivedFileImporter {
    public ChannelInvoker listener;
    /**
     * Absolute paths of timbre files copied by handleIntent, appended in arrival order across
     * intents.
     */
    public final ArrayList importedPaths;
    /**
     * Only ever set to the recebido.cargus file in the cargus_recebidos cache folder.
     */
    public String pendingPath;
    public final Activity activity;

    public ReceivedFileImporter(Activity activity) {
        this.activity = activity;
        this.importedPaths = new ArrayList();
    }

    /**
     * Streams the URI's content into file in 64 KiB chunks and returns true on success. A null
     * stream from the resolver returns false without creating the file. Any exception, including
     * passing the 209715200-byte total, is logged, the partial file is deleted and false is
     * returned.
     */
    public final boolean copyUriToFile(Uri uri, File file) {
        long total = 0;
        try {
            boolean copied;
            try (InputStream in = this.activity.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    copied = false;
                } else {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) >= 0) {
                            total += read;
                            // The total is checked before writing, so the chunk that crosses the
                            // limit never reaches the file.
                            if (total > 209715200L) throw new IllegalStateException("grande demais");
                            out.write(buffer, 0, read);
                        }
                    }
                    copied = true;
                }
            }

            Log.i("CARGUS_PACK", "copiado " + total + " bytes para " + file.getAbsolutePath());
            return copied;
        } catch (Exception error) {
            Log.w("CARGUS_PACK", "não copiou o arquivo recebido: " + error.getMessage());

            file.delete();
            return false;
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // Stays empty for a null or unsupported action or missing extras, and the method then
        // returns without touching the cache.
        List uris = EmptyList.INSTANCE;
        if (action != null) {
            switch (action) {
                case Intent.ACTION_VIEW:
                    {
                        Uri data = intent.getData();
                        if (data != null) uris = Lists.listOf(data);
                    }
                    break;
                case Intent.ACTION_SEND_MULTIPLE:
                    {
                        List streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                        if (streams != null) uris = CollectionUtils.toList(streams);
                    }
                    break;
                case Intent.ACTION_SEND:
                    {
                        Parcelable stream = intent.getParcelableExtra("android.intent.extra.STREAM");
                        Uri uri = stream instanceof Uri ? (Uri) stream : null;
                        if (uri != null) uris = Lists.listOf(uri);
                    }
                    break;
                default:
                    break;
            }
        }

        if (uris.isEmpty()) return;

        File tempRoot = this.activity.getCacheDir();
        // The folder name carries the current time in milliseconds, giving each call its own
        // folder unless two calls share a millisecond; it is created only once a timbre arrives.
        String folderStamp = "cargus_timbres_recebidos/"
                + System.currentTimeMillis();
        File sessionFolder = new File(tempRoot, folderStamp);
        int received = 0;
        boolean changed = false;
        for (Uri uri : (List<Uri>) uris) {
            String displayName = null;
            // file URIs take the last path segment as the name; other schemes query the
            // _display_name column, and a null cursor, empty result or query failure leaves the
            // name null.
            if (Equality.areEqual(uri.getScheme(), "file")) {
                displayName = uri.getLastPathSegment();
            } else {
                try (Cursor cursor = this.activity.getContentResolver()
                        .query(uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null) {
                        displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                    }
                } catch (Exception e) {
                    displayName = null;
                }
            }
            Log.i("CARGUS_PACK",
                    "recebido action=" + intent
                            .getAction() + " type=" + intent
                            .getType() + " nome=" + displayName);
            // Extension matching ignores case, so "Clean.WAV" counts as a timbre, while the stored
            // file keeps the original case.
            String lowerName = displayName == null ? null : displayName.toLowerCase(Locale.ROOT);
            if (lowerName != null && (lowerName.endsWith(".nam") || lowerName
                    .endsWith(".wav"))) {
                sessionFolder.mkdirs();
                // Backslash, slash, colon, the characters * ? " < > | and control characters
                // become underscores, so "a/b.wav" is stored as "a_b.wav" rather than in a
                // subfolder.
                Pattern ILLEGAL_PATH_CHARS = Pattern.compile(
                        "[\\\\/:*?\"<>|\\p{Cntrl}]"
                );
                String sanitizedName = ILLEGAL_PATH_CHARS
                        .matcher(displayName)
                        .replaceAll("_");
                // trim whitespace and Unicode space characters from both ends
                int start = 0;
                int end = sanitizedName.length() - 1;
                boolean startFound = false;
                // Trims both ends: for "  amp.nam " start stops at index 2, end backs up from the
                // trailing space to the last m, and the result is "amp.nam".
                while (start <= end) {
                    char current = sanitizedName.charAt(startFound ? end : start);
                    boolean blank = Character.isWhitespace(current) || Character.isSpaceChar(current);
                    if (!startFound) {
                        if (!blank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                        continue;
                    }
                    if (!blank) {
                        break;
                    }
                    end--;
                }
                String baseName = sanitizedName.subSequence(start, end + 1).toString();
                if (baseName.length() == 0) baseName = "timbre";

                File target = new File(sessionFolder, baseName);
                int dot = StringSearch.lastIndexOf(baseName, '.');
                int duplicate = 2;
                // A taken name gets a counter before its last dot: if "amp.wav" exists, "amp
                // (2).wav" is tried, then "amp (3).wav". When the only dot is at index 0, the
                // counter goes at the end, as in ".wav (2)".
                while (target.exists()) {
                    String candidate;
                    if (dot > 0) {
                        String stem = baseName.substring(0, dot);
                        String extension = baseName.substring(dot);
                        candidate = stem + " (" + duplicate + ")" + extension;
                    } else candidate = baseName + " (" + duplicate + ")";
                    target = new File(sessionFolder, candidate);
                    ++duplicate;
                }

                // Only a successful copy counts toward received and triggers the notification; a
                // failed timbre leaves just the log line.
                if (this.copyUriToFile(uri, target)) {
                    this.importedPaths.add(target.getAbsolutePath());
                    ++received;
                    changed = true;
                }
                continue;
            }

            // A named file that is not .cargus is skipped, while a null name falls through and is
            // handled as a pack.
            if (lowerName != null && !lowerName.endsWith(
                    ".cargus")) {
                Log.i(
                        "CARGUS_PACK", "ignorado: nao e .cargus, .nam nem .wav");
                continue;
            }

            File cacheRoot = this.activity.getCacheDir();
            File folder = new File(cacheRoot, "cargus_recebidos");

            // clear the previously received pack folder
            WalkIterator walk = new WalkIterator(new FileWalk(folder));
            // Each file the walk yields is deleted first, so the new pack replaces what was
            // received before; several packs in one intent all overwrite the same recebido.cargus.
            while (walk.hasNext()) {
                File file = (File) walk.next();
                file.delete();
            }

            {
                folder.mkdirs();
                File packFile = new File(folder, "recebido.cargus");
                if (this.copyUriToFile(uri, packFile)) {
                    this.pendingPath = packFile.getAbsolutePath();
                    changed = true;
                }
            }
        }
        // received counts timbres only, so a pack alone still notifies but logs zero timbres.
        if (changed) {
            Log.i("CARGUS_PACK", "timbres recebidos: " + received);
            ChannelInvoker sink = this.listener;
            if (sink != null) sink.invoke("incoming", null, null);
        }
    }

    /**
     * Offers file to other apps through a SEND chooser, using a content URI whose authority is the
     * package name plus ".cargusfiles". The URI is built from the file's canonical path and the
     * configured share roots. If the path cannot be resolved or lies under no root, Failures is
     * called and nothing is sent.
     */
    public final void shareFile(File file, String label) {
        Activity context = this.activity;
        String authority = context.getPackageName() + ".cargusfiles";
        ShareRoots provider = FileProvider.shareRoots(context, authority, 0);

        String filePath;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException error) {
            Failures.failFor(file, "Failed to resolve canonical path for ");
            return;
        }

        // pick the longest configured root that contains the file
        Map.Entry mapping = null;
        for (Map.Entry element : (Set<Map.Entry>) provider.roots.entrySet()) {
            String currentPath = ((File) element
                    .getValue())
                    .getPath();
            String descendant = FileProvider.removeTrailingSlash(filePath);
            String root = FileProvider.removeTrailingSlash(
                    currentPath);
            // A root matches when the file equals it or lies under it plus a slash, so root /a/b
            // matches /a/b/c but not /a/bc. Among matches the longest root wins, e.g. /a/b/c over
            // /a/b for /a/b/c/d.
            if ((descendant.equals(root) ||
                    descendant.startsWith(root.concat("/")))
                    && (mapping == null
                    || currentPath.length() > ((File) mapping.getValue()).getPath().length())) {
                mapping = element;
            }
        }

        if (mapping == null) {
            Failures.fail("Failed to find configured root that contains "
                    + filePath);
            return;
        }

        String realRoot = ((File) mapping
                .getValue())
                .getPath();
        // Drops the root and its separator: root /a/b with file /a/b/c/x.cargus gives c/x.cargus,
        // and a root already ending in a slash needs no extra character skipped.
        String subPath = realRoot.endsWith("/") ? filePath.substring(realRoot.length()) : filePath.substring(realRoot.length() + 1);
        String encodedBasePath = Uri.encode((String) mapping.getKey());
        // The root's key is fully encoded while the subpath keeps its slashes, so the path reads
        // key/c/x.cargus with each segment escaped.
        String encodedPath = encodedBasePath + "/" + Uri.encode(subPath, "/");
        Uri uri = (new Uri.Builder()).scheme("content")
                .authority(provider.authority)
                .encodedPath(encodedPath)
                .build();

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("application/octet-stream");
        intent.putExtra("android.intent.extra.STREAM", (Parcelable) uri);
        intent.putExtra("android.intent.extra.TITLE", label);
        // The receiving app may read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(
                Intent.createChooser(intent, "Enviar som da CARGUS")
        );
    }
}
