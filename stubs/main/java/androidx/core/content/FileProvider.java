// Stand-in for androidx.core's FileProvider, which no registry here serves as a jar: only the two
// calls the app makes, reading the provider's <paths> resource into named roots.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import app.share.ShareRoots;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FileProvider {
    /** The roots of the paths resource: resourceId, or with 0 the one the provider's meta-data names. */
    public static ShareRoots shareRoots(Context context, String authority, int resourceId) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser parser = resourceId != 0 ? context.getResources().getXml(resourceId)
                : info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        Map<String, File> roots = new HashMap<>();
        try {
            for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = "cache-path".equals(parser.getName()) ? context.getCacheDir()
                        : "files-path".equals(parser.getName()) ? context.getFilesDir() : null;
                if (base != null) {
                    File root = new File(base, parser.getAttributeValue(null, "path"));
                    roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (XmlPullParserException | IOException error) {
            throw new IllegalArgumentException("Failed to parse the paths of " + authority, error);
        }
        return new ShareRoots(authority, roots);
    }

    /** Drops one trailing '/'. */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
