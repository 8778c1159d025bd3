/*
 * Integer 2D point whose x and y fields are mapped to XML, with helpers for distance, angles,
 * headings, interpolation and random offsets. Every constructor except the empty one, and the
 * single-axis setters, write through setXY(int, int), so a subclass overriding it sees each of
 * those coordinate changes. Most methods come in pairs: an (int x, int y) form does the work and a
 * Point2D form unpacks its argument and delegates.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;
import melvavik.utils.Rnd;

import java.io.Serializable;

/**
 * Класс описывающий точку в 2D мере.
 */
public class Point2D extends XMLObject implements Serializable
{
	private static final long serialVersionUID = -901859914286104044L;

	@XmlField(propertyName = "x")
	private int _x;
	@XmlField(propertyName = "y")
	private int _y;

	public Point2D()
	{
		
	}
	
	public Point2D(int x, int y)
	{
		setXY(x, y);
	}
	
	public Point2D(Point2D loc)
	{
		setXY(loc.getX(), loc.getY());
	}
	
    /**
     * Parses "x y" split on single spaces: a missing second token becomes 0 and extra tokens are
     * ignored. A non-numeric or empty token (for example from two spaces in a row) makes
     * Integer.parseInt throw NumberFormatException. Example: "10 -5" gives (10, -5), and "7" gives
     * (7, 0).
     */
    public Point2D(String location)
    {
		final String[] coords = location.split(" ");
		int x = 0;
		int y = 0;
		
		x = coords.length > 0 ? Integer.parseInt(coords[0]) : 0;
		y = coords.length > 1   ? Integer.parseInt(coords[1]) : 0;
		
		setXY(x, y);
    }
	
	public final void setXY(Point2D loc)
	{
		setXY(loc.getX(), loc.getY());
	}
	
	/**
	 * Установка состояния праметров х и у.
	 *
	 */
	public void setXY(int x, int y)
	{
		_x = x;
		_y = y;
	}

	/**
	 * Возвращает параметр х.
	 * 
	 * @return int
	 */
	public final int getX()
	{
		return _x;
	}
	
	/**
	 * Установка состояния параметра х.
	 * 
	 * @param x
	 */
	public final void setX(int x)
	{
		setXY(x, getY());
	}
	
	public final void setY(int y)
	{
		setXY(getX(), y);
	}

	/**
	 * Возвращает параметр у.
	 * 
	 * @return int
	 */
	public final int getY()
	{
		return _y;
	}

	/**
	 * Euclidean distance computed in double, e.g. from (0,0) to (3,4) it is 5.0.
	 */
	public double distanceTo(int x, int y)
	{
		double dx = x - getX();
		double dy = y - getY();
		return Math.sqrt(dx * dx + dy * dy);
	}

	public double distanceTo(Point2D loc)
	{
		return distanceTo(loc.getX(), loc.getY());
	}
	
	/**
	 * Same sum as distanceTo without the square root, for comparing against an already squared
	 * range.
	 */
	public double squareDistanceTo(int x, int y)
	{
		double dx = x - getX();
		double dy = y - getY();
		return dx * dx + dy * dy;
	}
	
	/**
	 * Squares are summed in long, and a point exactly on the circle counts as inside: from (0,0)
	 * with radius 5, (3,4) gives 25 <= 25, so true.
	 */
	public boolean isInRadius(int x, int y, int radius)
	{
		long dx = x - getX();
		long dy = y - getY();
		return dx * dx + dy * dy <= radius * radius;
	}
	
	public boolean isInRadius(Point2D loc, int radius)
	{
		return isInRadius(loc.getX(), loc.getY(), radius);
	}
	
	/**
	 * atan2 gets the X difference first, so the angle is measured from the +Y axis towards +X, in
	 * degrees, moved into [0, 360) and truncated. Example: a target one unit towards -X gives
	 * atan2(-1, 0) = -90, so 270.
	 */
	public final int calculateAngleFrom(int x2, int y2)
	{
		double angleTarget = Math.toDegrees(Math.atan2(x2 - getX(), y2 - getY()));
		if (angleTarget < 0) angleTarget += 360;
		return (int) angleTarget;
	}
	
	public int calculateAngleFrom(Point2D loc)
	{
		return calculateAngleFrom(loc.getX(), loc.getY());
	}
	
	@Override
	public int hashCode()
	{
		int a = getX();
		int b = getX();
		return getY() ^ getY() >>> 32;
	}
	
	/**
	 * Compares only the two coordinate fields; the argument may be any Point2D subtype.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Point2D)
		{
			if(_x == ((Point2D)obj)._x && _y == ((Point2D)obj)._y)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Takes the unit vector from this point towards (x, y) and scales its atan2 angle by
	 * 10430.378, which is 65536 / (2 * pi), so a full turn is 65536 units. Results run negative
	 * for angles below zero and are not wrapped. A target straight towards +Y gives about 16384,
	 * truncated to 16383. When the target equals this point, 0/0 yields NaN, which the int cast
	 * turns into 0.
	 */
	public int calcHeadingTo(int x, int y)
	{
		
		double dx = (double) (getX() - x);
		double dy = (double) (getY() - y);
		double distance = Math.sqrt(dx * dx + dy * dy);
		double  heading = Math.atan2(-(dy/distance), -(dx/distance));
		heading *= 10430.378;
		return (int) heading;
	}

	public int calcHeadingTo(Point2D loc)
	{
		return calcHeadingTo(loc.getX(), loc.getY());
	}

	/**
	 * Walks from this point towards (x, y). A distance of 0 returns this same instance, and a
	 * distance at or past the target returns a new point at the target. A negative distance is
	 * counted back from the target. Coordinates are truncated toward zero. Example: from (0,0)
	 * towards (10,0), 4 gives 0.4 of the way, so (4,0), and -3 becomes 7, so (7,0).
	 */
	public Point2D getPointForDistance(int x, int y, double distance)
	{
		if (distance == 0D)
			return this;
		double dx = (double) (x - getX());
		double dy = (double) (y - getY());
		double distFrom = distanceTo(x, y);
		
		if (distance >= distFrom)
			return new Point2D(x, y);

		if (distance < 0D)
			distance += distFrom;
		double percentage = distance / distFrom;
		int ox = (int) (getX() + (dx * percentage));
		int oy = (int) (getY() + (dy * percentage));
		return new Point2D(ox, oy);
	}

	public Point2D getPointForDistance(Point2D loc, double distance)
	{
		return getPointForDistance(loc.getX(), loc.getY(), distance);
	}
	
    /**
     * Each axis gets its own Rnd.get draw from the truncated bounds and its own 50% sign flip,
     * then is added to this point.
     */
    public Point2D random(double locx, double locy) {
        int random_x = Rnd.get((int) locx, (int) locy);
        int random_y = Rnd.get((int) locx, (int) locy);

        random_x = Rnd.chance(50) ? random_x * -1 : random_x;
        random_y = Rnd.chance(50) ? random_y * -1 : random_y;

        return new Point2D(this.getX() + random_x, this.getY() + random_y);
    }
    
    /**
     * Builds the vector from this point to point2, reverses it, and divides by the
     * larger-magnitude component so that component becomes ±1. The result is scaled by radius from
     * this point, on the far side from point2. Example: this (0,0), point2 (4,2), radius 10 gives
     * the direction (-1, -0.5), so (-10, -5). When point2 equals this point, the last branch
     * yields (0, +radius).
     */
    public Point2D findPointOnLine(Point2D point2, int radius) {
        float x = point2.getX() - getX();
        float y = point2.getY() - getY();
        if (x != 0) {
            if (y == 0) {
                if (x > 0) {
                    x = -1;
                    y = 0;
                } else {
                    x = 1;
                    y = 0;
                }
            } else if (x > 0 && y > 0) {
                if (x <= y) {
                    x = -1 * x / y;
                    y = -1;
                } else {
                    y = -1 * y / x;
                    x = -1;
                }
            } else if (x > 0 && y < 0) {
                if (x > -1 * y) {
                    y = y / x * -1;
                    x = -1;
                } else {
                    x = x / y;
                    y = 1;
                }
            } else if (x < 0 && y > 0) {
                if (-1 * x > y) {
                    y = y / x;
                    x = 1;
                } else {
                    x = x / y * -1;
                    y = -1;
                }
            } else if (x < 0 && y < 0) {
                if (x < y) {
                    y = y / x;
                    x = 1;
                } else {
                    x = x / y;
                    y = 1;
                }
            } else if (x == 0 && y == 0) {
                x = -1;
                y = -1;
            }
        } else {
            if (y > 0) {
                x = 0;
                y = -1;
            } else {
                x = 0;
                y = 1;
            }
        }
        return new Point2D((int) (getX() + x * radius), (int) (getY() + y * radius));
    }
     
	
	@Override
	public String toString()
	{
		return getX() + ":" + getY();
	}
	
	/**
	 * 182.044444444 is 65536 / 360 truncated, so the product can fall just short: 90 degrees gives
	 * 16383.99999… and casts to 16383.
	 */
	public static final int convertDegreeToHeading(float degree)
	{
		return (int) (degree * 182.044444444);
	}
	
	/**
	 * Division, then truncation toward zero: 16384 gives 90.0000000002, so 90.
	 */
	public static final int convertHeadingToDegree(int heading)
	{
		return (int) (heading / 182.044444444);
	}
}
