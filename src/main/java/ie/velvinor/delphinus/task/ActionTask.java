/*
 * Lets a task report which ActionType it represents.
 */
package ie.velvinor.delphinus.task;

public interface ActionTask {

    ActionType getType();
}
