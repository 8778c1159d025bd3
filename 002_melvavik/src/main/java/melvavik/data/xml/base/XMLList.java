/*
 * Makes no object for the node flagged as root. Each object is loaded from its node before
 * addObject receives it, and subclasses choose by node name and attributes which nodes count.
 */
package melvavik.data.xml.base;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XMLObject whose child elements become objects: createNew makes one for a child (null skips
 * it), which is loaded from that child and handed to addObject.
 */
public abstract class XMLList extends XMLObject
{
	protected abstract XMLObject createNew(String nodeName, NamedNodeMap attributes);

	public abstract void addObject(XMLObject obj);

	@Override
	protected void readNode(Node node, boolean isRoot)
	{
		if (isRoot)
			return;
		XMLObject obj = createNew(node.getNodeName(), node.getAttributes());
		if (obj == null)
			return;
		obj.load(node);
		addObject(obj);
	}
}
