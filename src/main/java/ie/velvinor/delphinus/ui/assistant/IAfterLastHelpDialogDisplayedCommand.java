/*
 * Single-method callback that Screen runs once the last help section has been passed.
 */
package ie.velvinor.delphinus.ui.assistant;

public interface IAfterLastHelpDialogDisplayedCommand {
    void doCommand();
}
