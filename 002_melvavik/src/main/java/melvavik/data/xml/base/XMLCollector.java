/*
 * Implementations fill their own state from the given DOM node.
 */
package melvavik.data.xml.base;

import org.w3c.dom.Node;

/**
 * A field value that loads itself from its XML node.
 */
public interface XMLCollector
{
	void load(Node node);
}
