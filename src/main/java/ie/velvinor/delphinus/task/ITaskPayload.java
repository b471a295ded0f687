/*
 * Empty marker interface that declares no methods for implementers.
 */
package ie.velvinor.delphinus.task;

public interface ITaskPayload {
}
