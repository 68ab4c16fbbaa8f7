/*
 * Takes keyed values through two methods, putValue and putDefault.
 */
package unnamed;

public interface Store {
	void putValue(String key, Object value);
	void putDefault(String key, Object value);
}
