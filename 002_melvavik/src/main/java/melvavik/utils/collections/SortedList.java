/*
 * Sorts a copy of the collection once, on construction; later adds go to the end unsorted, as
 * ArrayList puts them.
 */
package melvavik.utils.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The elements of a collection in the order that the comparator gives; equal elements keep their
 * order.
 */
public class SortedList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	public SortedList(Comparator<T> comparator, Collection<T> elements)
	{
		super(elements);
		sort(comparator::compare);
	}
}
