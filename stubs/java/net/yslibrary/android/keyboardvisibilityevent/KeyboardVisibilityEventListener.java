/*
 * Stand-in for net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener of
 * the KeyboardVisibilityEvent library (not served here). Told when the soft keyboard opens or
 * closes over an activity.
 */
package net.yslibrary.android.keyboardvisibilityevent;

public interface KeyboardVisibilityEventListener {

    void onVisibilityChanged(boolean isOpen);
}
