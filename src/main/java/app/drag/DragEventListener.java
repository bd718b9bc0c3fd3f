package app.drag;

import android.content.ClipData;
import android.net.Uri;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import app.channel.ChannelInvoker;
import app.util.Lists;

import java.util.ArrayList;
import java.util.List;

public final class DragEventListener implements View.OnDragListener {
    public final DragDropHost owner;
    /** Grants of the drops so far, released when the activity is destroyed. */
    public final List<DragAndDropPermissions> permissions = new ArrayList<>();

    public DragEventListener(DragDropHost owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onDrag(View view, DragEvent dragEvent) {
        // Without a channel the drop is declined by returning false, so this view gets no further
        // events for that drag.
        DragDropHost host = this.owner;
        ChannelInvoker channel = host.channel;
        if (channel == null) {
            return false;
        }
        switch (dragEvent.getAction()) {
            // A location is reported as "updated" with the view-relative x and y.
            case DragEvent.ACTION_DRAG_LOCATION: {
                channel.invoke("updated", Lists.listOf(dragEvent.getX(),
                        dragEvent.getY()), null);
                return true;
            }
            // On a drop, permission must be requested before reading content URIs
            // from the clip; if it is refused the drop is still consumed but nothing is sent.
            case DragEvent.ACTION_DROP: {
                DragAndDropPermissions dragAndDropPermission = host.activity
                        .requestDragAndDropPermissions(dragEvent);
                if (dragAndDropPermission == null) {
                    return true;
                }
                List<String> urisAsStringList = new ArrayList();
                int count = (dragEvent.getClipData()).getItemCount();
                // Items without a URI, such as plain text, are skipped, so the list may be empty.
                for (int i = 0; i < count; ++i) {
                    ClipData.Item item = (dragEvent.getClipData()).getItemAt(i);
                    if (item != null) {
                        Uri uri = item.getUri();
                        if (uri != null) {
                            urisAsStringList.add(uri.toString());
                        }
                    }
                }
                // The grant is kept so the receiver can still read the URIs after this call.
                permissions.add(dragAndDropPermission);
                channel.invoke("performOperation", urisAsStringList, null);
                return true;
            }
            // Exit carries no coordinates.
            case DragEvent.ACTION_DRAG_ENTERED: {
                channel.invoke("entered", Lists.listOf(dragEvent.getX(),
                        dragEvent.getY()), null);
                return true;
            }
            case DragEvent.ACTION_DRAG_EXITED: {
                channel.invoke("exited", null, null);
                return true;
            }
            // Returning true for every other action, including ACTION_DRAG_STARTED, keeps this
            // view receiving the rest of the drag.
            default: {
                return true;
            }
        }
    }
}
