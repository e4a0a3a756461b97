package androidx.databinding;

/**
 * The component interface that a data-binding build generates for the app. No binding adapter here
 * needs an instance, so it has no getters.
 */
public interface DataBindingComponent {
}
