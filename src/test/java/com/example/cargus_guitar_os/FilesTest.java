/*
 * Tests how MainActivity takes in files. Files shared through a start or a new intent are copied
 * into cache folders under cleaned, unique names, a .cargus pack is set aside as the pending one,
 * and the engine gets one call per import. The tests also check the share chooser for a pack, and
 * window drag and drop forwarded to the engine with its permission grant held until destroy. They
 * also check the FileHelper path, reader and text view helpers.
 */
package com.example.cargus_guitar_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;

import app.files.FileHelper;
import app.midi.ReceivedFileImporter;
import com.android.internal.view.IDragAndDropPermissions;
import widget.AppTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilesTest extends AppTestBase {
    @Test
    public void startIntentImportsPacksAndTimbresAndSignalsOnce() throws Exception {
        // A file left from an earlier import; afterwards the folder must hold only the new pack,
        // so older content is removed.
        File old = new File(activity.getCacheDir(), "cargus_recebidos/old/pack.bin");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Lead.WAV is kept, and the trimmed second Lead.WAV becomes Lead (2).WAV. The slash and
        // colon turn into underscores. The second .wav gets its suffix at the end, since there is
        // no base name before the dot. notes.txt is skipped, and the unnamed last share ends up as
        // the pending pack instead of first.cargus.
        ArrayList<Uri> uris = new ArrayList<>(List.of(shared(1, "Lead.WAV", "lead"), shared(2, " Lead.WAV", "lead 2"),
                shared(3, "a/b:c.nam", "model"), shared(4, ".wav", "dot"), shared(5, ".wav", "dot 2"),
                shared(6, "notes.txt", "text"), shared(7, "first.cargus", "pack 1"), shared(8, null, "pack 2")));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // The share intent is passed at launch, so the import runs during setup.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ReceivedFileImporter importer = (ReceivedFileImporter) started.fileImporter.getValue();
        List<String> names = new ArrayList<>();
        for (Object path : importer.importedPaths) names.add(new File((String) path).getName() + "=" + read(new File((String) path)));
        assertEquals(List.of("Lead.WAV=lead", "Lead (2).WAV=lead 2", "a_b_c.nam=model", ".wav=dot", ".wav (2)=dot 2"), names);
        File folder = new File(started.getCacheDir(), "cargus_recebidos");
        assertEquals(new File(folder, "recebido.cargus").getAbsolutePath(), importer.pendingPath);
        assertEquals(List.of("recebido.cargus"), Arrays.asList(folder.list()));
        assertEquals("pack 2", read(new File(importer.pendingPath)));
        // Eight shares still produce a single incoming call to the engine.
        assertEquals(1, started.channel(started.usbAudioChannelName).calls.size());
        assertEquals("incoming", started.channel(started.usbAudioChannelName).calls.get(0)[0]);
    }

    @Test
    public void newIntentImportsAFileAndAFailedCopyLeavesNothing() throws Exception {
        // This activity shares the application with the base activity, so resolver stubs and cache
        // paths set through activity also apply here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Uri broken = Uri.parse("content://shared/broken");
        shadowOf(activity.getContentResolver()).setCursor(broken, named("broken.wav"));
        // The stream fails on the first read, so the copy breaks before any byte is written.
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, broken));
        ReceivedFileImporter importer = (ReceivedFileImporter) controller.get().fileImporter.getValue();
        assertEquals(List.of(), importer.importedPaths);
        // The failed copy leaves its session folder empty, and no engine call is made.
        File[] sessions = new File(activity.getCacheDir(), "cargus_timbres_recebidos").listFiles();
        assertEquals(List.of(), Arrays.asList(sessions[0].list()));
        assertEquals(List.of(), controller.get().channel(activity.usbAudioChannelName).calls);

        File sent = new File(activity.getFilesDir(), "Voice.Nam");
        Files.writeString(sent.toPath(), "voice");
        // A file: uri sent by VIEW is imported as well, despite the mixed-case .Nam extension, and
        // it triggers one engine call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        assertEquals("voice", read(new File((String) importer.importedPaths.get(0))));
        assertEquals(1, controller.get().channel(activity.usbAudioChannelName).calls.size());
    }

    @Test
    public void shareFileOffersTheProviderUri() throws Exception {
        ReceivedFileImporter importer = (ReceivedFileImporter) activity.fileImporter.getValue();
        // The pack is never created, yet the uri is still built: the path maps under the
        // provider's cargus root with the space escaped as %20.
        File pack = new File(activity.getCacheDir(), "packs/meu som.cargus");

        importer.shareFile(pack, "Meu som");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Enviar som da CARGUS", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(List.of(Intent.ACTION_SEND, "application/octet-stream", "Meu som",
                        "content://com.example.cargus_guitar_os.cargusfiles/cargus/packs/meu%20som.cargus", true),
                List.of(send.getAction(), send.getType(), send.getStringExtra(Intent.EXTRA_TITLE),
                        send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString(),
                        (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        // A file directly in filesDir lies outside the provider's roots and is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> importer.shareFile(new File(activity.getFilesDir(), "x.cargus"), "x"));
    }

    @Test
    public void dragAndDropOnTheWindowIsSentToTheEngine() throws Exception {
        View window = activity.getWindow().getDecorView();
        // The drag listener is read from the decor view's private listener info, since View offers
        // no getter for it.
        View.OnDragListener listener = (View.OnDragListener) get(get(window, View.class, "mListenerInfo"),
                Class.forName("android.view.View$ListenerInfo"), "mOnDragListener");
        // Two uri items surround a text item, and only the uris are forwarded, in order.
        ClipData clip = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(Uri.parse("content://a/1")));
        clip.addItem(new ClipData.Item("text"));
        clip.addItem(new ClipData.Item(Uri.parse("content://a/2")));

        // Enter and location report the point (10, 20), while exit sends null.
        listener.onDrag(window, drag(DragEvent.ACTION_DRAG_ENTERED, null, null));
        listener.onDrag(window, drag(DragEvent.ACTION_DRAG_LOCATION, null, null));
        listener.onDrag(window, drag(DragEvent.ACTION_DRAG_EXITED, null, null));
        // A drop without permissions sends nothing; only the drop that carries permissions is
        // forwarded as performOperation.
        listener.onDrag(window, drag(DragEvent.ACTION_DROP, clip, null));
        boolean[] released = {false};
        listener.onDrag(window, drag(DragEvent.ACTION_DROP, clip, new IDragAndDropPermissions.Default() {
            @Override
            public void release() {
                released[0] = true;
            }
        }));

        List<String> sent = new ArrayList<>();
        for (Object[] call : activity.channel(activity.usbAudioChannelName).calls) sent.add(call[0] + " " + call[1]);
        assertEquals(List.of("entered [10.0, 20.0]", "updated [10.0, 20.0]", "exited null",
                "performOperation [content://a/1, content://a/2]"), sent);
        // The engine reads the dropped files later, so the grant holds until the activity goes.
        assertFalse(released[0]);
        controller.destroy();
        assertTrue(released[0]);
    }

    @Test
    public void fileHelperCalls() throws Exception {
        Path base = Path.of("/data/base");
        // A relative path resolves against base, and an absolute one comes back unchanged.
        assertEquals(base.resolve("a/b.txt"), FileHelper.resolvePath("a/b.txt", base));
        assertEquals(Path.of("/etc"), FileHelper.resolvePath("/etc", base));

        Path temp = FileHelper.createTempExternalFile(new FileAttribute<?>[0]);
        assertTrue(temp.getFileName().toString().startsWith("tika-external2-") && Files.size(temp) == 0);
        Files.writeString(temp, "ação\n");
        // The reader decodes UTF-8, so the accented text reads back whole and readLine drops the
        // newline.
        assertEquals("ação", FileHelper.openReader(temp).readLine());
        Files.delete(temp);

        AppTextView text = new AppTextView(activity);
        FileHelper.applyAutoSizeUniform(text, 10, 40, 5);
        assertEquals(List.of(10, 40, 5), List.of(text.getAutoSizeMinTextSize(), text.getAutoSizeMaxTextSize(),
                text.getAutoSizeStepGranularity()));
        FileHelper.applyAutoSizePresets(text, new int[]{12, 24});
        assertEquals("[12, 24]", Arrays.toString(text.getAutoSizeTextAvailableSizes()));
        FileHelper.setFontVariation(text, "'wght' 700");
        assertEquals("'wght' 700", text.getFontVariationSettings());
    }

    static DragEvent drag(int action, ClipData clip, IDragAndDropPermissions permissions) {
        // Every event is at (10, 20); only the action, the clip and the permissions vary.
        return DragEvent.obtain(action, 10f, 20f, 0f, 0f, 0, null, (ClipDescription) null, clip, null, permissions, false);
    }

    Uri shared(int number, String name, String content) {
        Uri uri = Uri.parse("content://shared/" + number);
        // Without a name no cursor is registered, so the display name query finds none.
        if (name != null) shadowOf(activity.getContentResolver()).setCursor(uri, named(name));
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** The display name query's answer. */
    static BaseCursor named(String name) {
        // A minimal cursor: moveToFirst always succeeds and every column reads as the name,
        // whichever column is asked for.
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        };
    }

    static String read(File file) throws IOException {
        // Files.readString decodes UTF-8 by default.
        return Files.readString(file.toPath());
    }
}
