/*
 * Binds the camera screen's layout to typed fields. A single walk of the view tree fills one field
 * for each view with an id, plus the private root. The layout has no bound variables, so the
 * dirty-flag cycle of invalidateAll, requestRebind and executeBindings only sets and clears a
 * flag. Callers get an instance through bind, which accepts only a view whose tag names this
 * layout.
 */
package com.belletor.totalk.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belletor.totalk.R;

public class ActivityCameraBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the bindings array; slot 0 is not listed here and holds
        // the root layout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.camera_preview,1);
        sViewsWithIds.put(R.id.chronoRecordingImage,2);
        sViewsWithIds.put(R.id.textChrono,3);
        sViewsWithIds.put(R.id.buttonsLayout,4);
        sViewsWithIds.put(R.id.button_ChangeCamera,5);
        sViewsWithIds.put(R.id.button_capture,6);
        sViewsWithIds.put(R.id.buttonFlash,7);
    }

    public final ImageView buttonCapture;
    public final ImageView buttonChangeCamera;
    public final ImageView buttonFlash;
    public final LinearLayout buttonsLayout;
    public final LinearLayout cameraPreview;
    public final ImageView chronoRecordingImage;
    private final RelativeLayout rootLayout;
    public final Chronometer textChrono;

    /**
     * Starts with every bit set, so a new binding counts as pending even before invalidateAll
     * runs.
     */
    private long dirtyFlags = -1;

    public ActivityCameraBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Walks the tree once and returns an 8-slot array indexed as in the table above; each cast
        // below must match that view's class in the layout, or a ClassCastException is thrown.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, includes, sViewsWithIds);
        this.buttonCapture = (ImageView) bindings[6];
        this.buttonChangeCamera = (ImageView) bindings[5];
        this.buttonFlash = (ImageView) bindings[7];
        this.buttonsLayout = (LinearLayout) bindings[4];
        this.cameraPreview = (LinearLayout) bindings[1];
        this.chronoRecordingImage = (ImageView) bindings[2];
        this.rootLayout = (RelativeLayout) bindings[0];
        // After this, the root's plain tag is null, so calling bind again on the same view fails
        // its tag check.
        this.rootLayout.setTag(null);
        this.textChrono = (Chronometer) bindings[3];
        setRootTag(root);
        invalidateAll();
    }
    
    public void invalidateAll() {
        synchronized (this) {
                // Sets the single invalidate-all bit, so hasPendingBindings reports true until
                // executeBindings clears it.
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void executeBindings() {
        long dataDirtyFlags = 0;
        synchronized (this) {
            // Copying and resetting under the lock means that a flag set during a pass is kept for
            // the next pass. With no variables in this layout, the pass only clears the flags.
            dataDirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        // batch finished
    }

    public static ActivityCameraBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root view tagged "layout/activity_camera_0" is accepted; any other tag, including
        // null, throws.
        if (!"layout/activity_camera_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityCameraBinding(bindingComponent, view);
    }
}
