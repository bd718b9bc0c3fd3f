/*
 * Walks the whole tree eagerly in the constructor and then hands out files one at a time from the
 * finished list, so changes on disk after construction are not seen.
 */
package app.iter;

import app.ext.FileWalk;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Every file and folder of the walk, the root too, each folder after its children. */
public final class WalkIterator implements Iterator {
    private final Iterator<File> files;

    public WalkIterator(FileWalk walk) {
        List<File> order = new ArrayList<>();
        add(walk.root, order);
        files = order.iterator();
    }

    private static void add(File file, List<File> order) {
        // listFiles gives null for a plain file or an unreadable folder, so such an entry adds
        // only itself.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) add(child, order);
        order.add(file);
    }

    @Override
    public boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public Object next() {
        return files.next();
    }
}
