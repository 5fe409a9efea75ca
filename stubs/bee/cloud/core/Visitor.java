package bee.cloud.core;

/**
 * Stand-in for the framework's bee.cloud.core.Visitor: the online-user service.
 */
public interface Visitor {
}
