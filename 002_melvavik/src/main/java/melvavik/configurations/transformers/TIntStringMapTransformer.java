/*
 * Parses text of comma-separated int=string pairs, optionally wrapped in braces, into a Trove
 * int-keyed map.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Field;

public class TIntStringMapTransformer implements PropertyTransformer<TIntObjectMap<String>> {
	
	@Override
	public TIntObjectMap<String> transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		// Braces are optional: "{1=a,2=b}" and "1=a,2=b" both give 1→a and 2→b.
		if (value.startsWith("{")) {
			value = value.substring(1);
		}
		if (value.endsWith("}")) {
			value = value.substring(0, value.length() - 1);
		}
		System.out.println("Transform "+value);
		TIntObjectHashMap<String> result = new TIntObjectHashMap<String>();
		for (String s : value.split(",")) {
			String[] kv = s.split("=");
			// A pair without "=" or with a non-integer key throws an unchecked exception, and any
			// text after a second "=" is dropped.
			result.put(Integer.parseInt(kv[0]), kv[1]);			
		}
		System.out.println(result.size());
		return result;
	}

}
