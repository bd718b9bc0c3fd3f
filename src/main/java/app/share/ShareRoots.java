package app.share;

import java.util.Map;

/** A file provider's authority and its configured roots by name. */
public final class ShareRoots {
    public final String authority;
    public final Map roots;

    public ShareRoots(String authority, Map roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
