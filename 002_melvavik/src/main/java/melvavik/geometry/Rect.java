/*
 * Holds an integer rectangle as left, top, width and height, filled from the XML attributes x, y,
 * w and h. Right and bottom are computed from these, and setters return this so calls can be
 * chained. isInside tests a point against the rectangle.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;

public class Rect extends XMLObject
{
	@XmlField(propertyName = "x")
	private int _left;
	@XmlField(propertyName = "y")
	private int _top;
	@XmlField(propertyName = "w")
	private int _width;
	@XmlField(propertyName = "h")
	private int _height;

	public Rect()
	{}

	public Rect(int x, int y, int w, int h)
	{
		_left = x;
		_top = y;
		_width = w;
		_height = h;
	}

	public Rect setX(int x)
	{
		_left = x;
		return this;
	}

	public Rect setY(int y)
	{
		_top = y;
		return this;
	}

	public Rect setWidth(int w)
	{
		_width = w;
		return this;
	}

	public Rect setHeight(int h)
	{
		_height = h;
		return this;
	}

	public boolean isInside(Point2D p)
	{
		return isInside(p.getX(), p.getY());
	}

	public boolean isInside(int x, int y)
	{
		// Both edges count as inside. For Rect(0,0,10,5), the point (10,5) is inside and (11,5) is
		// not.
		if(x < _left || x > getRight() || y < _top || y > getBottom())
			return false;
		return true;
	}

	public int getLeft()
	{
		return _left;
	}

	public int getTop()
	{
		return _top;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public int getRight()
	{
		return _left + _width;
	}

	public int getBottom()
	{
		return _top + _height;
	}

	@Override
	public String toString()
	{
		// Rect(0,0,10,5) prints as "0,0:10,5".
		return _left + "," + _top + ":" + getRight() + "," + getBottom();
	}
}
