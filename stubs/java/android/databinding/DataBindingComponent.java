/*
 * Stand-in for android.databinding.DataBindingComponent of the Android data-binding runtime
 * (com.android.databinding:library, an AAR not served from Maven Central). The generated
 * bindings only pass it along; it declares nothing.
 */
package android.databinding;

public interface DataBindingComponent {
}
