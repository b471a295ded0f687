/*
 * Callback invoked for an action bar item tap, returning a boolean.
 */
package ie.velvinor.delphinus.view;

public interface ActionBarItemOnTapListener {

	boolean onActionBarItemTap();
}
