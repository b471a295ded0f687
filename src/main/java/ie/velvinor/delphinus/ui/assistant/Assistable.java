/*
 * Declares a single callback, displayHelp, with no arguments and no result.
 */
package ie.velvinor.delphinus.ui.assistant;

public interface Assistable {
    void displayHelp();
}
