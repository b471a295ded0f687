/*
 * A callback that receives one result value of type T.
 */
package ie.velvinor.delphinus.command;

public interface ActionCommand<T> {
    void executeAction(T data);
}
