/*
 * Builds a field value from config text for two kinds of types: a JObject, filled by its load
 * method, or an Externalizable, read from Base64-encoded object-stream bytes. The constructor is
 * private, so SHARED_INSTANCE is the only instance.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.crypt.Base64;
import melvavik.json.JObject;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

public class ObjectTransformer  implements PropertyTransformer<Object> {

	public static final ObjectTransformer SHARED_INSTANCE = new ObjectTransformer();
	
	private ObjectTransformer() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		Class<?> clazz = field.getType();
		try {
			if (JObject.class.isAssignableFrom(clazz)) {
				JObject o = null;
				// When an owner is given, the object already in the field is reused and refilled;
				// otherwise a new one comes from the no-arg constructor.
				if (fieldOwner != null)
					o = (JObject)field.get(fieldOwner);
				if (o == null)
					o = (JObject)clazz.newInstance();
				o.load(value);
				return o;
			}
			if (Externalizable.class.isAssignableFrom(clazz)) {
				ObjectInputStream ois = new ObjectInputStream(
						new ByteArrayInputStream(Base64.decode(value))); 
				try {
					Externalizable o = null;
					if (fieldOwner != null)
						o = (Externalizable)field.get(fieldOwner);
					if (o == null)
						o = (Externalizable)clazz.newInstance();
					o.readExternal(ois);
					return o;
				} finally {
					ois.close();
				}
			}			
		} catch (Exception e) {
			// Any failure prints its stack trace and yields null, as does a field type of neither
			// kind.
			e.printStackTrace();
		} 
		return null;
	}

}
