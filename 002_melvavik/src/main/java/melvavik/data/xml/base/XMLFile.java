/*
 * Parses the whole file with the JDK DOM builder and loads from its root element; any failure is
 * printed to standard error and not rethrown.
 */
package melvavik.data.xml.base;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XMLList loaded from the root element of an XML file.
 */
public abstract class XMLFile extends XMLList
{
	public void parseFile(File file)
	{
		try
		{
			load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
		}
		catch (Exception e)
		{
			System.err.println("Error parsing " + file.getPath() + ":");
			e.printStackTrace();
		}
	}
}
