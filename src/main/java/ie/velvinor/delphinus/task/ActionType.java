/*
 * Kinds of action a task can report; only LOGIN_TASK exists.
 */
package ie.velvinor.delphinus.task;

public enum ActionType {
    LOGIN_TASK
}
