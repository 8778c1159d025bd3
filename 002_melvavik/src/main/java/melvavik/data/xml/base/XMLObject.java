/*
 * Fills annotated fields of a subclass from a DOM node by reflection. On the first load of each
 * concrete class, load scans that class and its superclasses up to XMLObject and wraps every
 * @XmlField field. It groups the wrappers in a static cache by the annotation's node name, with an
 * empty name filed under NODE. Each load applies the NODE wrappers to the node itself and those
 * matching each child's name to that child. It calls readNode on the root and on element children,
 * then marks the object loaded and runs onLoadImpl, which runs onLoad.
 */
package melvavik.data.xml.base;

import melvavik.annotations.XmlField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.json.JSONObject;
import melvavik.utils.JarUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public abstract class XMLObject
{	
	/**
	 * Cache key for fields with an empty nodeName, whose values come from the node passed to load
	 * rather than from a child.
	 */
	public static final String	NODE		= "**NODE**";
	
	private static class XMLFieldWrapper
	{
		private Field	_f;
		private String	_prop;
		private Method _setter;

		public XMLFieldWrapper(Field f, XMLObject owner)
		{
			_f = f;
			XmlField info = f.getAnnotation(XmlField.class);
			_prop = info.propertyName();
			// The setter is looked up by name on the owner's runtime class; if it is not found,
			// only a warning is printed, and set falls back to the JSON or transformer paths.
			if(!info.set().isEmpty())
			{
				Class<?> cl = owner.getClass();
				_setter = JarUtils.getMethod(cl, info.set());
				if(_setter != null)
					_setter.setAccessible(true);
				else
					System.err.println("Can't find method "+info.set()+" for field "+f.getName()+" in "+owner.getClass().getName());
			}
		}

		public void set(Node node, XMLObject obj)
		{
			try
			{
				Object o = _f.get(obj);
				// A field that already holds an XMLObject or XMLCollector has the node loaded into
				// that existing instance, so such fields must be initialised before load.
				if (o instanceof XMLObject)
				{
					((XMLObject) o).load(node);
					return;
				}
				
				if (o instanceof XMLCollector)
				{
					((XMLCollector) o).load(node);
					return;
				}

				Object value = node.getTextContent();

				// With a propertyName, the attribute value replaces the text content, and a
				// missing attribute leaves the field untouched.
				if (!_prop.isEmpty())
				{
					Node prop = node.getAttributes().getNamedItem(_prop);

					if (prop == null)
						return;

					value = prop.getNodeValue();
				}
				
				if(_setter != null)
				{
					// A setter taking Node gets the node itself instead of the string; a static
					// setter is invoked with no receiver, and only a non-null result is written
					// back to the field.
					if(_setter.getParameterTypes()[0] == Node.class)
						value = node;

					if(value == null || value.toString().isEmpty())
						return;	
					
					if(Modifier.isStatic(_setter.getModifiers()))
						value = _setter.invoke(null, value);
					else
						value = _setter.invoke(obj, value);

					if(value != null)
						_f.set(obj, value);
					
					return;
				}

				// Null or empty text leaves the field at its current value.
				if (value == null || value.toString().isEmpty())
					return;
				
				if (o instanceof JSONObject)
				{
					JSONObject.load(o, value.toString());
					return;
				}

				PropertyTransformer<?> t = TransformFactory.getTransformer(_f);

				if (t == null)
					throw new Exception("Transformer for type " + _f.getType().getName() + " does not exists");

				// With no transformer for the field type, the exception above is caught below, so
				// the field keeps its value and loading of other fields goes on.
				_f.set(obj, t.transform(value.toString(), _f, obj));
			} catch (Exception e)
			{
				System.err.println("Error setting field " + _f.getName() + " in " + obj.getClass().getSimpleName()+":");
				e.printStackTrace();
			}
		}

	}

	protected void onLoad()
	{
		
	}
	
	protected void readNode(Node node, boolean isRoot)
	{
		
	}

	private boolean _loaded;
	/**
	 * Keyed by concrete class, then by node name to the wrappers that read from nodes of that
	 * name; shared by all instances.
	 */
	private static Map<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>> _fieldMap = new HashMap<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>>();

	public void load(Node node)
	{
		Collection<XMLFieldWrapper> fields = null;
		Map<String, Collection<XMLFieldWrapper>> nodes = _fieldMap.get(getClass());
		if (nodes == null)
		{
			nodes = new HashMap<String, Collection<XMLFieldWrapper>>();
			_fieldMap.put(getClass(), nodes);
			// The loop stops before XMLObject itself, so only subclass fields are scanned.
			for (Class<?> cl = getClass(); cl != XMLObject.class; cl = cl.getSuperclass())
			{
				for (Field f : cl.getDeclaredFields())
					try
					{
						if (f.isAnnotationPresent(XmlField.class))
						{
							f.setAccessible(true);
							String nodeName = f.getAnnotation(XmlField.class).nodeName();

							if (nodeName.isEmpty())
								nodeName = NODE;

							
							fields = nodes.get(nodeName);
							if (fields == null)
							{
								fields = new ArrayList<XMLFieldWrapper>();
								nodes.put(nodeName, fields);
							}
							fields.add(new XMLFieldWrapper(f, this));
						}

					} catch (Exception e)
					{
						System.err.println("Error while building field list for " + cl.getName() + ":");
						e.printStackTrace();

						return;
					}
			}
		}

		fields = nodes.get(NODE);
		if (fields != null)
			for (XMLFieldWrapper f : fields)
				f.set(node, this);

		readNode(node, true);

		// Every direct child, text nodes included, is matched by its node name, so several fields
		// may read the same child; readNode runs only for element children.
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
		{
			fields = nodes.get(n.getNodeName());
			if (fields != null)
				for (XMLFieldWrapper f : fields)
					f.set(n, this);

			if (n.getNodeType() == Node.ELEMENT_NODE)
				readNode(n, false);
		}
		
		// Set before onLoadImpl, so onLoad already sees isLoaded return true.
		_loaded = true;
		onLoadImpl();  
	}
	
	protected void onLoadImpl()
	{
		onLoad();
	}

	public boolean isLoaded()
	{
		return _loaded;
	}

	/**
	 * Empties the field cache; the next load of each class rebuilds its entry.
	 */
	public static void recycle()
	{
		_fieldMap.clear();
	}
}
