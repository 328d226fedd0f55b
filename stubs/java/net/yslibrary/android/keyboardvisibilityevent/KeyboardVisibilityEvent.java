/*
 * Stand-in for net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent of the
 * KeyboardVisibilityEvent library (not served here). After each layout of the activity's window
 * it compares the window's visible frame with the root view's height: when more than 15% of the
 * height is covered from below, the soft keyboard is taken as open. The listener hears each
 * change (the keyboard starts closed).
 */
package net.yslibrary.android.keyboardvisibilityevent;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityEvent {

    private KeyboardVisibilityEvent() {
    }

    public static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasOpen = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getHeight();
                boolean isOpen = height - visible.bottom > height * 0.15;
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
