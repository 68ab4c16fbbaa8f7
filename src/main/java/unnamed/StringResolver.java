package unnamed;

/**
 * Maps a key string to a resolved string through one method.
 */
public interface StringResolver {

	String resolve(String key);
}
