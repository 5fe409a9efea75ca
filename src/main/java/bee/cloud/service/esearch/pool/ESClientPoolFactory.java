/*
 * Declares a class with no members; it has only the implicit default constructor.
 */
package bee.cloud.service.esearch.pool;

public class ESClientPoolFactory {
}
