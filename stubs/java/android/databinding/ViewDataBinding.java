/*
 * Stand-in for android.databinding.ViewDataBinding of the Android data-binding runtime
 * (com.android.databinding:library, an AAR not served from Maven Central): the members that a
 * generated binding without variables (ActivityCameraBinding) uses. mapBindings finds the views
 * of a layout the way the runtime does; a rebind runs the binding's executeBindings on the
 * root's next message loop turn.
 */
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {

    /**
     * Layouts included with bindings; a binding without includes passes null.
     */
    protected static class IncludedLayouts {
    }

    private final View root;
    private boolean rebindPending = false;

    /**
     * bindingComponent and localFieldCount are ignored here; the runtime keeps them to track
     * observable fields, which this stub cannot do.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    /**
     * Lets the root view lead back to its binding.
     */
    protected void setRootTag(View view) {
        // Uses the view's plain tag, replacing whatever it held; the runtime on current Android
        // stores the binding under a keyed tag instead.
        view.setTag(this);
    }

    protected void requestRebind() {
        synchronized (this) {
            if (rebindPending) {
                return;
            }
            rebindPending = true;
        }
        // Posted on the root view; the runtime schedules the rebind through Choreographer on API
        // 16 and later.
        root.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ViewDataBinding.this) {
                    rebindPending = false;
                }
                if (hasPendingBindings()) {
                    executeBindings();
                }
            }
        });
    }

    /**
     * Returns the views of a layout by binding index: a view whose tag is "layout/NAME_N" or
     * "binding_N" goes to index N, any other view whose id is in viewsWithIds to the index given
     * there.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String s = (String) tag;
            if (s.startsWith("layout/") || s.startsWith("binding_")) {
                try {
                    index = Integer.parseInt(s.substring(s.lastIndexOf('_') + 1));
                } catch (NumberFormatException e) {
                    index = -1;
                }
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }
}
