/*
 * Single-method mapping from a terminal's raw key code to the reported code.
 */
package rs.core.hw;

/**
 * Turns a terminal's own key code into the one that RS:Core reports.
 */
public interface KeyMapper {
	int mapKey(int keyIn);
}
