/*
 * Declares a class with one no-argument method, test, whose body is empty.
 */
package bee.cloud.service.esearch.pool;

public class ESClientPool {
	public void test() {
	}

}
