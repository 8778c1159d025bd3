/*
 * Abstract 2D area with a z range, loaded from XML. Each child "point" node becomes a Point2D
 * through createNew and is passed to addObject, which appends it to _points and widens the running
 * x/y bounding box. contains(x, y, z) tests the z range first and only then calls the subclass's
 * 2D contains. Subclasses supply the centre, rectangle intersection, distance and random-point
 * logic, often from the bounds kept here, and can use lineSegmentsIntersect for edge tests.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLList;
import melvavik.data.xml.base.XMLObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

/**
 * Base class for all shapes. Contains some usefull functions.
 * 
 */
public abstract class Shape extends XMLList
{
	/** List of points that makes up this shape. */
	protected List<Point2D>	_points				= new ArrayList<>();
	/**
	 * zMin and zMax start at opposite extremes, so a shape whose XML sets neither has an empty z
	 * range, and contains(x, y, z) is false for every z.
	 */
	@XmlField(propertyName = "zMin")
	protected int _zMin		= Integer.MAX_VALUE;
	@XmlField(propertyName = "zMax")
	protected int _zMax		= Integer.MIN_VALUE;
	@XmlField(propertyName = "exclude")
	protected boolean _exclude = false;
	
	/**
	 * The bounds start inverted so that the first point added sets all four; until then each
	 * minimum is greater than its maximum.
	 */
	private int				_XMin				= Integer.MAX_VALUE;
	private int				_YMin				= Integer.MAX_VALUE;
	private int				_XMax				= Integer.MIN_VALUE;
	private int				_YMax				= Integer.MIN_VALUE;

	/**
	 * Are we including this shape that we have or other way around ?
	 */
	public boolean isExclude()
	{
		return _exclude;
	}

	/**
	 * @return Returns the zMax.
	 */
	public int getMaxZ()
	{
		return _zMax;
	}

	/**
	 * @return Returns the zMin.
	 */
	public int getMinZ()
	{
		return _zMin;
	}
	/**
	 * Check if the given Point3D is inside the Z min and max of this Shape, and within its X and Y coordinates
	 * @param loc Point3D object containing the X, Y and Z coordinates of the targeted position
	 * @return boolean: True if z coordinates is inside the z min and max of this Shape and if it is within
	 * the shape's area, False otherwise.
	 */
	public boolean contains(Point3D loc)
	{
		return contains(loc.getX(),loc.getY(),loc.getZ());
	}

	/**
	 * Check if the given coordinates are inside the Z min and max of this Shape, and within its X and Y coordinates
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param z Z coordinate
	 * @return boolean: True if z coordinates is inside the z min and max of this Shape and if it is within
	 * the shape's area, False otherwise.
	 */
	public boolean contains(int x, int y, int z)
	{
		// Both z limits are inclusive, and the subclass 2D test is skipped when z falls outside
		// them.
		if (z >= _zMin && z <= _zMax)
		{
			if (contains(x,y))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the center X, Y coord.
	 * @return int: The X coordinate of the center of the Shape
	 * @see #getMiddleY()
	 */
	public abstract int getMiddleX();

	/**
	 * Get the center X, Y coord.
	 * @return int: The Y coordinate of the center of the Shape
	 * @see #getMiddleX()
	 */
	public abstract int getMiddleY();

	/**
	 * Check if the given coordinates are within this Shape's area
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return boolean: True if the X and Y coordinate are within the shape's area, False otherwise.
	 */
	public abstract boolean contains(int x, int y);

	/**
	 * Check if this shape intersects a rectangle
	 * @param ax1 The rectangle's minimum X coordinate
	 * @param ax2 The rectangle's maximum X coordinate
	 * @param ay1 The rectangle's minimum Y coordinate
	 * @param ay2 The rectangle's maximum Y coordinate
	 * @return boolean: True if this shape intersects the rectangle, False otherwise.
	 */
	public abstract boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2);
	
	/**
	 * Get the distance from the Shape to the targeted X and Y coordinates
	 * @param x X coordinate of the targeted position
	 * @param y Y coordinate of the targeted position
	 * @return double: The distance from the Shape to the X and Y coordinates
	 */
	public abstract double getDistanceToZone(int x, int y);

	/**
	 * Method to generate a random Location anywhere within this Shape's area 
	 * @return A Point3D object containing the X, Y and Z coordinates of the randomly generated Location
	 */
	public abstract Point3D getRandomLocation();
	
	/**
	 * Solves both segments in parametric form. d is the cross product of their directions and is
	 * zero when they are parallel, collinear or one has zero length; that case is reported as no
	 * intersection. t and u place the crossing along a and along b, and both must lie in [0, 1].
	 * For a = (0,0)-(2,0) and b = (1,-1)-(1,1), d = 4, t = 0.5 and u = 0.5, so the result is true.
	 * The double casts keep the products from overflowing int.
	 */
	protected static boolean lineSegmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
	{
		double d = (double) (ax1 - ax2) * (by1 - by2) - (double) (ay1 - ay2) * (bx1 - bx2);
		if (d != 0)
		{
			// The crossing point of the two lines must lie on both segments
			double t = ((double) (ax1 - bx1) * (by1 - by2) - (double) (ay1 - by1) * (bx1 - bx2)) / d;
			double u = ((double) (ay1 - ay2) * (ax1 - bx1) - (double) (ax1 - ax2) * (ay1 - by1)) / d;
			return t >= 0 && t <= 1 && u >= 0 && u <= 1;
		}
		return false;
	}
	
	public int getMinX()
	{
		return _XMin;
	}

	public int getMinY()
	{
		return _YMin;
	}

	public int getMaxX()
	{
		return _XMax;
	}
	
	public int getMaxY()
	{
		return _YMax;
	}

	@Override
	protected XMLObject createNew(String nodeName, NamedNodeMap attr)
	{
		if (nodeName.equals("point"))
			return new Point2D();
		return null;
	}
	/**
	 * Every child must be a Point2D, the only type createNew builds. Each point grows the bounding
	 * box, so the bounds always enclose every point added.
	 */
	@Override
	public void addObject(XMLObject obj)
	{
		Point2D p = (Point2D)obj;
		
		_XMin = Math.min(_XMin, p.getX());
		_YMin = Math.min(_YMin, p.getY());

		_XMax = Math.max(_XMax, p.getX());
		_YMax = Math.max(_YMax, p.getY());
		_points.add(p);
	}

	/**
	 * True once at least one point has been added, which is also when the bounding box first holds
	 * real values.
	 */
	public boolean isOk() 
	{
		return !_points.isEmpty();
	}
}
