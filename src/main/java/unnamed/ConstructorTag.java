/*
 * Empty type; its only shown use is as TestFile's constructor parameter.
 */
package unnamed;

public final class ConstructorTag {
}
