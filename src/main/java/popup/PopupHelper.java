/*
 * Holds one PopupWindow sized to its content until setWidth changes it. setContentView and
 * setGravity configure it, and showAt shows it over the root view found by id.
 */
package popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow shown over a view of the activity, at the given gravity.
 */
public class PopupHelper {

    private final Activity activity;
    private final PopupWindow popupWindow;
    /**
     * Stays CENTER until setGravity is called.
     */
    private int gravity = Gravity.CENTER;

    public PopupHelper(Activity activity) {
        this.activity = activity;
        popupWindow = new PopupWindow(activity);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setContentView(View view) {
        popupWindow.setContentView(view);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /** Width in pixels; a negative value (-1.0) fills the width. */
    public void setWidth(double width) {
        // Fractions are dropped, so 300.7 gives 300 px; any negative value fills the width.
        popupWindow.setWidth(width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) width);
    }

    public void showAt(int rootId) {
        View root = activity.findViewById(rootId);
        // The root view supplies the window token, and with offsets of 0 the gravity alone decides
        // placement. The root must be attached to the window.
        popupWindow.showAtLocation(root, gravity, 0, 0);
    }
}
