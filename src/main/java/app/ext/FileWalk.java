package app.ext;

import java.io.File;

/** A walk over a folder's whole tree. */
public final class FileWalk {
    public final File root;

    public FileWalk(File root) {
        this.root = root;
    }
}
