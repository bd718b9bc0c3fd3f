// Stand-in for the UI engine, which is not part of this code: starts MainActivity under Robolectric
// and plays the engine's part over the named channels, one command a line from standard input:
//   CHANNEL METHOD     calls that method channel's handler and prints the reply
//   listen CHANNEL     attaches a sink that prints each event; cancel CHANNEL detaches it
// CHANNEL is the last part of a channel name. Each path given as an argument arrives as a VIEW intent.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import channels.MethodHandler;
import channels.StreamHandler;
import com.example.cargus_guitar_os.MainActivity;
import methods.MethodCall;
import methods.MethodResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public final class EngineStart {
    public static void main(String[] args) {
        // A system property reaches the test, which runs under another class loader.
        System.setProperty("engine.files", String.join("\n", args));
        Result result = new JUnitCore().run(EngineStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
    }

    @Test
    public void run() throws Exception {
        String[] files = System.getProperty("engine.files", "").isEmpty()
                ? new String[0] : System.getProperty("engine.files").split("\n");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, files.length > 0 ? view(files[0]) : null).setup();
        for (int i = 1; i < files.length; i++) controller.newIntent(view(files[i]));
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2) continue;
            String name = "com.example.cargus_guitar_os/" + words[1];
            StreamHandler stream = activity.streamHandlers.get(name);
            MethodHandler method = activity.methodHandlers.get("com.example.cargus_guitar_os/" + words[0]);
            if (words[0].equals("listen") && stream != null) {
                stream.onListen(event -> System.out.println("event " + words[1] + ": " + event));
            } else if (words[0].equals("cancel") && stream != null) {
                stream.onCancel();
            } else if (method != null) {
                method.onMethodCall(new MethodCall(words[1], null), new PrintedResult(line.trim()));
            } else {
                System.out.println("no such channel: " + line);
            }
        }
    }

    static final class PrintedResult extends MethodResult {
        final String call;

        PrintedResult(String call) {
            this.call = call;
        }

        @Override
        public void success(Object value) {
            System.out.println(call + " -> " + value);
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println(call + " -> error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println(call + " -> not implemented");
        }
    }
}
