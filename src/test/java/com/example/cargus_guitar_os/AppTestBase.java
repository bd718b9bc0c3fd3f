/*
 * Base class for the Robolectric tests: before each test it builds and starts a fresh
 * MainActivity. The helpers then look up the activity's method and stream handlers by prefixed
 * channel name and call them directly. Every call and every listen drains the main looper
 * afterwards, so work the activity posts there has run before the answers are checked. The
 * reflection helpers reach private framework fields, which device() uses to give a built
 * AudioDeviceInfo an id, a name and a role.
 */
package com.example.cargus_guitar_os;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;

import channels.StreamHandler;
import methods.MethodCall;
import methods.MethodResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and talks to it over its registered channels, as the engine does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The handler maps are keyed by this prefix plus the channel name; tests pass only the name.
     */
    static final String PREFIX = "com.example.cargus_guitar_os/";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, so its handlers exist
        // before each test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Each answer: the value, "error CODE: message" or "notImplemented". */
    static final class Reply extends MethodResult {
        /**
         * Answers are kept in arrival order; an empty list means the call is still waiting.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void success(Object value) {
            answers.add(value);
        }

        @Override
        public void error(String code, String message, Object details) {
            answers.add("error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    }

    Reply call(String channel, String method) {
        Reply reply = new Reply();
        // A channel name missing from the map makes get return null, and this line then throws
        // NullPointerException.
        activity.methodHandlers.get(PREFIX + channel).onMethodCall(new MethodCall(method, null), reply);
        idle();
        return reply;
    }

    /** The one answer of a call. */
    Object answer(String channel, String method) {
        List<Object> answers = call(channel, method).answers;
        if (answers.size() != 1) throw new AssertionError(method + " answered " + answers);
        return answers.get(0);
    }

    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        // The returned list keeps receiving events for as long as the stream delivers to it.
        stream(channel).onListen(events::add);
        idle();
        return events;
    }

    StreamHandler stream(String channel) {
        return activity.streamHandlers.get(PREFIX + channel);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService("audio"));
    }

    /** An audio device with the given type, id, product name and sink (else source) role. */
    static AudioDeviceInfo device(int type, int id, String name, boolean sink) throws Exception {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Id, name and role sit on the private AudioPort held in mPort, so they are set there by
        // reflection.
        Object port = get(info, AudioDeviceInfo.class, "mPort");
        set(get(port, AudioPort.class, "mHandle"), "mId", id);
        set(port, AudioPort.class, "mName", name);
        set(port, AudioPort.class, "mRole", sink ? AudioPort.ROLE_SINK : AudioPort.ROLE_SOURCE);
        return info;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The narrowing cast keeps the low 8 bits, so 0x90 (144) becomes the byte -112.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    static Object get(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField searches only owner itself, so owner must be the declaring class, not a
        // subclass.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
