/*
 * Fills static fields of a given class from a config XML made of set elements. load records the
 * class and parses the file through XMLFile, and addObject passes each NodeSet's name and val to
 * setProperty. setProperty finds the declared field by that name, converts the text with a
 * transformer from TransformFactory and stores the result.
 */
package melvavik.configurations;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;
import melvavik.logger.Logger;

import java.io.File;
import java.lang.reflect.Field;

import org.w3c.dom.NamedNodeMap;

/**
 * Класс для загрузки Ассоциативного массива из XML-файла формата:<br><br>
 * &lt;config&gt;<br>
 * &lt;set name="NAME" val="VALUE"/&gt;<br>
 * &lt;/config&gt;
 * 
 */
public class XMLConfig
{
	private static Logger _log = Logger.getLogger(XMLConfig.class);
	
	private static class Loader extends XMLFile {
		
		private class NodeSet extends XMLObject {
			@XmlField(propertyName = "name")
			private String _name;
			
			@XmlField(propertyName = "val")
			private String _value;
		}
		
		private Class<?> _parsedClass;
		
		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attr) {
			// A set element becomes a NodeSet; the config root maps to the loader itself, and any
			// other element name maps to null.
			if (nodeName.equals("set"))
				return new NodeSet();
			if (nodeName.equals("config")) {
				return this;
			}
			return null;
		}
		
		@Override
		public void addObject(XMLObject obj) {
			if (obj instanceof NodeSet)
			{
				NodeSet node = (NodeSet) obj;
				XMLConfig.setProperty(_parsedClass, node._name, node._value);
			}
		}
		
		public void load(File f, Class<?> parsedClass) {
			// Must be assigned before parseFile, because addObject reads it for every set element.
			_parsedClass = parsedClass;
			if (f.exists() && f.isFile()) {
				parseFile(f);
			} else {
				_log.error("Unable to load "+f.getName());
			}
		}
	}
	
	public static void load(Class<?> clazz, File file) {
		new Loader().load(file, clazz);
	}

	public static void load(Class<?> clazz, String configFile) {		
		load(clazz, new File(configFile));
	}
		
	@SuppressWarnings("unchecked")
	private static void setProperty(Class<?> clazz, String name, String value)
	{
		Field f = null;
		try{
			f = clazz.getDeclaredField(name);
			PropertyTransformer<?> transformer  = TransformFactory.getTransformer(f);
			// The owner passed to transform and to set is null, so target fields must be static.
			if (transformer != null)
				f.set(null, transformer.transform(value, f, null));
			else
				_log.error("Don't know how to set falue of "+name+" (datatype "+f.getType().getName()+")");
		}
		catch (Exception e)
		{
			// Any failure, whether a missing field or a failed conversion, is logged here and not
			// rethrown.
			_log.error("No such field "+name);
		}
	}
}
