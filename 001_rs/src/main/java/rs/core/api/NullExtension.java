package rs.core.api;

/**
 * The built-in "Null" extension that stands for the core itself.
 */
public class NullExtension extends CoreExtension {
}
