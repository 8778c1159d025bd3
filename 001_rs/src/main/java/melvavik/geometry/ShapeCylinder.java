/*
 * Vertical cylinder zone: a circle in X/Y whose centre comes from the first loaded point, spanning
 * the inherited _zMin to _zMax. onLoad caches the centre and squared radius, which contains,
 * intersectsRectangle, getMiddleX/Y and getDistanceToZone read, so these need onLoad to have run
 * first.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.utils.Rnd;

public class ShapeCylinder extends Shape
{
	@XmlField(propertyName = "radius")
	private int _radius;
	private int _x;
	private int _y;
	/**
	 * Read by contains and intersectsRectangle; setRadius and loading keep it in step with _radius.
	 */
	private long _radiusSq;

	@Override
	public boolean contains(int x, int y)
	{
		// Boundary points count as inside, since the comparison is <=.
		return Math.pow(_x - x, 2) + Math.pow(_y - y, 2) <= _radiusSq;
	}

	@Override
	public int getMiddleX()
	{
		return _x;
	}

	@Override
	public int getMiddleY()
	{
		return _y;
	}

	/**
	 * Every test here is strict, so a circle that only touches the rectangle at a corner or edge
	 * does not count as intersecting.
	 */
	@Override
	public boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2)
	{
		// if center in rectangle
		if (_x > ax1 && _x < ax2 && _y > ay1 && _y < ay2)
			return true;
		// check each corner
		if (Math.pow(ax1 - _x, 2) + Math.pow(ay1 - _y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax1 - _x, 2) + Math.pow(ay2 - _y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax2 - _x, 2) + Math.pow(ay1 - _y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax2 - _x, 2) + Math.pow(ay2 - _y, 2) < _radiusSq)
			return true;
		// One of axis sides center is in rectangle
		if (_x > ax1 && _x < ax2)
		{
			if (Math.abs(_y - ay2) < _radius)
				return true;
			if (Math.abs(_y - ay1) < _radius)
				return true;
		}
		if (_y > ay1 && _y < ay2)
		{
			if (Math.abs(_x - ax2) < _radius)
				return true;
			if (Math.abs(_x - ax1) < _radius)
				return true;
		}
		return false;
	}

	/**
	 * Signed: negative inside the circle, e.g. 3 units from the centre with radius 10 gives -7.
	 */
	@Override
	public double getDistanceToZone(int x, int y)
	{
		return Math.sqrt(Math.pow(_x - x, 2) + Math.pow(_y - y, 2)) - _radius;
	}

	@Override
	public Point3D getRandomLocation()
	{
		int angle = Rnd.get(360);
		int rightlength = Rnd.get(_radius);
		return new Point3D(_x + (int) (Math.sin(angle) * rightlength), _y + (int) (Math.cos(angle) * rightlength), _zMin);
	}

	public void setRadius(int radius)
	{
		_radius = radius;
		_radiusSq = radius * radius;
	}

	@Override
	protected void onLoad()
	{
		_x = _points.get(0).getX();
		_y = _points.get(0).getY();
		_radiusSq = (long) _radius * _radius;
	}

	@Override
	public String toString()
	{
		return "Cyl, " + _zMin + "-" + _zMax + ", center " + _x + "," + _y;
	}
}
