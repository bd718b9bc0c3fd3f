/*
 * Wraps a MainActivity so it can be passed where an ActivityHost is expected.
 */
package app.midi;

import com.example.cargus_guitar_os.MainActivity;

import core.ActivityHost;

public final class ActivityHolder implements ActivityHost {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
