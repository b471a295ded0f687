/*
 * Empty class: declares no fields, constructors or methods of its own.
 */
package ie.velvinor.delphinus.view;

public class PressableMapView {

}
