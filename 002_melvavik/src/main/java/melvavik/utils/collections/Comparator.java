/*
 * A two-argument ordering that SortedList adapts for ArrayList.sort.
 */
package melvavik.utils.collections;

public interface Comparator<T>
{
	/** Negative, zero or positive as a comes before, with or after b */
	int compare(T a, T b);
}
