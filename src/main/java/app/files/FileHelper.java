package app.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import android.util.TypedValue;

import widget.AppTextView;

public abstract class FileHelper {

    /** Resolves [name] against [base]. */
    public static Path resolvePath(String name, Path base) {
        // A relative name resolves under base; an absolute name is returned as is, ignoring base.
        return base.resolve(name);
    }

    /** Creates an empty temporary file in the default directory with a Tika prefix. */
    public static Path createTempExternalFile(FileAttribute<?>[] attrs) throws IOException {
        // An empty suffix, unlike null, leaves the name without the default ".tmp" suffix.
        return Files.createTempFile("tika-external2-", "", attrs);
    }

    public static void applyAutoSizeUniform(AppTextView textView, int minSize, int maxSize, int step) {
        // Sizes are in pixels, so callers convert from sp or dp first.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, step, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(AppTextView textView, String variationSettings) {
        textView.setFontVariationSettings(variationSettings);
    }

    public static void applyAutoSizePresets(AppTextView textView, int[] presetSizes) {
        // Preset sizes are also read as pixels.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    /** Opens [path] as a UTF-8 reader. */
    public static BufferedReader openReader(Path path) throws IOException {
        // Malformed UTF-8 input raises an exception while reading, not when opening.
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }
}
