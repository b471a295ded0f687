package ie.velvinor.delphinus.activity;

/**
 * Marks the screens that are used before anyone has logged in, such as account registration.
 */
public interface InsecureContext {
}
