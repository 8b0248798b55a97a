/*
 * Stand-in for android.databinding.DataBindingUtil of the Android data-binding runtime
 * (com.android.databinding:library, an AAR not served from Maven Central): setContentView only.
 * The runtime finds the binding class through the generated DataBinderMapper; here it is found
 * by the same naming rule the generator uses: layout "activity_camera" of package P gives
 * P.databinding.ActivityCameraBinding, made through its static bind(View, DataBindingComponent).
 */
package android.databinding;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBindingUtil {

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        return bind(activity.getResources(), root, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(Resources res, View root, int layoutId) {
        String name = res.getResourceEntryName(layoutId);
        StringBuilder className = new StringBuilder(res.getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : name.split("_")) {
            if (part.length() > 0) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        className.append("Binding");
        try {
            Class<?> cls = Class.forName(className.toString(), true, root.getContext().getClassLoader());
            Method bind = cls.getMethod("bind", View.class, DataBindingComponent.class);
            return (T) bind.invoke(null, root, null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no binding for layout " + name, e);
        }
    }
}
