/*
 * Detects three fingers landing together: posts delayed message 100 to the owner's handler, and
 * removes it when a finger lifts within 2.5 seconds or a fourth finger arrives.
 */
package app.stat;

import android.view.KeyEvent;
import android.view.MotionEvent;

public final class MultiTouchListener implements TouchDispatcher.Listener {
    public final GestureTracker owner;

    @Override
    public final void onTouch(MotionEvent event) {
        // These two resets happen on every touch, before the action filter, so even ignored
        // actions apply them.
        ViewTreeSnapshotter.activityCount = 0;
        GestureTracker.active = true;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_POINTER_DOWN) {
            if (action != MotionEvent.ACTION_POINTER_UP) {
                return;
            }
            if (event.getEventTime() - event.getDownTime() < 2500L) {
                owner.handler.removeMessages(100);
                return;
            }
            return;
        }
        int count = event.getPointerCount();
        // The 50 ms limit from the first down counts only a third finger that lands almost at once
        // with the others.
        if (count == 3 && event.getEventTime() - event.getDownTime() <= 50L) {
            owner.handler.sendEmptyMessageDelayed(100, 2500L);
        } else if (count > 3) {
            owner.handler.removeMessages(100);
        }
    }

    @Override
    public final void onKeyEvent(KeyEvent keyEvent) {
    }

    public MultiTouchListener(GestureTracker owner) {
        this.owner = owner;
    }
}
