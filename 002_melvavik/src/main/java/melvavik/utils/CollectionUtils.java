package melvavik.utils;

import melvavik.utils.collections.Comparator;
import melvavik.utils.collections.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils 
{
	public static <T> T getRandomElement(final Collection<T> collection)
	{
		final int index = Rnd.get(0, collection.size() - 1);
		
		int i = 0;
		for(final T element : collection)
			if(i++ == index)
				return element;
		
		// Reached only when no element has the drawn index.
		return null;
	}
	
	/**
	 * Return merged collection. 
	 * Union of specified collections.
	 * 
	 * @param col1
	 * @param col2
	 * @return merged collection.
	 */
	public static <T> Collection<T> merge(final Collection<T> col1, final Collection<T> col2)
	{
		// Keeps duplicates and order: col1 first, then col2, so [1,2] and [2] give [1,2,2].
		final Collection<T> result = new ArrayList<T>();
		result.addAll(col1);
		result.addAll(col2);
		return result;
	}

	/**
	 * Sort the specified collection according to the order induced by the specified comparator.
	 * 
	 * @param coll
	 * @param comp
	 */
	public static <T> void sort(final Collection<T> coll, final Comparator<T> comp)
	{
		// Sort collection
		final SortedList<T> sorted = new SortedList<T>(comp, coll);
		
		// Fill the collection in sorted order
		coll.clear();
		// coll must support clear and addAll; whether the sorted order survives depends on coll's
		// own type, e.g. a HashSet loses it.
		coll.addAll(sorted);
	}
	
	/**
	 * Searches the specified collection for the specified object by iterating over it
	 * and comparing each element with the specified comparator.
	 * 
	 * @param coll
	 * @param item
	 * @param comp
	 * @return position of the first matching item in the collection, -1 if item not found
	 */
	public static <T> int binarySearch(final Collection<T> coll, final T item, Comparator<T> comp)
	{
		// Linear scan, so unsorted input works; the result is the iteration position.
		int index = 0;
		
		for(final T obj : coll)
		{
			if(comp.compare(obj, item) == 0)
				return index;
			
			index++;
		}
		
		return -1;
	}
}
