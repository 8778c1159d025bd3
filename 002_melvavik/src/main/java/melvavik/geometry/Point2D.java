package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;
import melvavik.utils.Rnd;

import java.io.Serializable;

/**
 * Integer 2D point with x and y read from XML attributes.
 */
public class Point2D extends XMLObject implements Serializable
{
	private static final long serialVersionUID = -901859914286104044L;

	@XmlField(propertyName = "x")
	private int _x;
	@XmlField(propertyName = "y")
	private int _y;

	public Point2D()
	{}

	public Point2D(int x, int y)
	{
		setXY(x, y);
	}

	/* Clone point X and Y */
	public Point2D(Point2D src)
	{
		setXY(src.getX(), src.getY());
	}

	/* Create from string X, Y */
	public Point2D(String csv)
	{
		// Input is space separated: "10 20" gives 10:20, and missing parts default to 0. A
		// non-numeric part throws NumberFormatException.
		String[] v = csv.split(" ");
		int x = 0, y = 0;

		if(v.length > 0)
			x = Integer.parseInt(v[0]);
		if(v.length > 1)
			y = Integer.parseInt(v[1]);

		setXY(x, y);
	}

	public final void setXY(Point2D point)
	{
		setXY(point.getX(), point.getY());
	}

	public void setXY(int x, int y)
	{
		_x = x;
		_y = y;
	}

	public final int getX()
	{
		return _x;
	}

	public final void setX(int x)
	{
		setXY(x, getY());
	}

	public final void setY(int y)
	{
		setXY(getX(), y);
	}

	public final int getY()
	{
		return _y;
	}

	/* Get 2D distance from this point to xy coordinate */
	public double distanceTo(int x, int y)
	{
		double dx = x - getX();
		double dy = y - getY();

		return Math.sqrt(dx * dx + dy * dy);
	}

	/* Get 2D distance from this point to dest */
	public double distanceTo(Point2D dest)
	{
		return distanceTo(dest.getX(), dest.getY());
	}

	/* This method without square root */
	public double squareDistanceTo(int x, int y)
	{
		double dx = x - getX();
		double dy = y - getY();

		return dx * dx + dy * dy;
	}

	/* Check is point in circle of radius r, which have center in xy */
	public boolean isInRadius(int x, int y, int radius)
	{
		long dx = x - getX();
		long dy = y - getY();
		// The boundary is inclusive: a point exactly radius away counts as inside.
		if(dx * dx + dy * dy <= radius * radius)
			return true;
		else
			return false;
	}

	/* Check is point in circle with cetner dest, and radius r */
	public boolean isInRadius(Point2D dest, int radius)
	{
		return isInRadius(dest.getX(), dest.getY(), radius);
	}

	/** Retrieve the hiding angle in coordinate. */
	public final int calculateAngleFrom(int x, int y)
	{
		// atan2(dx, dy) measures from the +Y axis toward +X. A target 10 units along +X gives 90;
		// negatives are shifted into 0..359 and then truncated.
		double angleTarget = Math.toDegrees(Math.atan2(x - getX(), y - getY()));

		if(angleTarget < 0)
			angleTarget += 360;

		return (int) angleTarget;
	}

	/** Retrieve the hiding angle. */
	public int calculateAngleFrom(Point2D dest)
	{
		return calculateAngleFrom(dest.getX(), dest.getY());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		int elementHash = getX() ^ getX() >>> 32;
		result = prime * result + elementHash;
		elementHash = getY() ^ getY() >>> 32;
		result = prime * result + elementHash;
		return elementHash;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Point2D)
		{
			if(_x == ((Point2D) o)._x && _y == ((Point2D) o)._y)
				return true;
			return false;
		}
		return false;
	}

	public static final int convertHeadingToDegree(int clientHeading)
	{
		// Worked example: 16384 / 182.044444444 = 90, and convertDegreeToHeading(90) gives 16384
		// back.
		return (int) (clientHeading / 182.044444444);
	}

	public static final int convertDegreeToHeading(float degree)
	{
		return (int) (degree * 182.044444444);
	}

	/* Calculate heading from this point to dest */
	public int calcHeadingTo(int x, int y)
	{
		double dx = getX() - x;
		double dy = getY() - y;
		double distance = Math.sqrt(dx * dx + dy * dy);
		double sin = dy / distance;
		double cos = dx / distance;

		// Negating both components points the heading from this point toward x,y. For the same
		// point, distance is 0, the values are NaN, and the cast yields 0.
		double heading = Math.atan2(-sin, -cos);
		heading *= 10430.378;
		return (int) heading;
	}

	public int calcHeadingTo(Point2D dest)
	{
		return calcHeadingTo(dest.getX(), dest.getY());
	}

	/* Get point for certain distance from current to destination, from beginning or from end of vector */
	public Point2D getPointForDistance(int x, int y, double distance)
	{
		// Returns this point itself, not a copy, so mutating the result moves this point.
		if(distance == 0.)
			return this;

		double fullDistance = distanceTo(x, y);
		if(distance >= fullDistance) // If given distance is longer than vector-itself, return vector_end
			return new Point2D(x, y);

		// A negative distance counts back from the destination: with a full length of 100, -30
		// gives a point 70 from the start.
		if(distance < 0)
			distance = fullDistance + distance; // if distance is negative ->result is distance plus fullDistance

		double t = distance / fullDistance;
		double l = x - getX();
		double m = y - getY();
		// Truncation toward zero can land a unit short of the exact point.
		int dx = (int) (getX() + l * t);
		int dy = (int) (getY() + m * t);

		return new Point2D(dx, dy);
	}

	public Point2D getPointForDistance(Point2D dest, double distance)
	{
		return getPointForDistance(dest.getX(), dest.getY(), distance);
	}

	/* Generate a random point in radius */
	public Point2D random(double min, double max)
	{
		// Each axis gets its own random size and sign, so results fill a square ring around this
		// point, not a circle. min and max are truncated to int.
		int dx = Rnd.get((int) min, (int) max);
		int dy = Rnd.get((int) min, (int) max);
		if(Rnd.chance(50))
			dx *= -1;
		if(Rnd.chance(50))
			dy *= -1;
		return new Point2D(getX() + dx, getY() + dy);
	}

	/**
	 * The direction points away from second. For example, this at 0:0, second at 10:5 and distance
	 * 4 give -4:-2. When both points coincide, the first branch applies and the result lies
	 * distance along +Y.
	 */
	public Point2D findPointOnLine(Point2D second, int distance)
	{
		float _dX = second.getX() - getX();
		float _dY = second.getY() - getY();

		if(_dX == 0)
		{
			_dX = 0f;
			if(_dY > 0)
				_dY = -1f;
			else
				_dY = 1f;
		}
		else if(_dY == 0)
		{
			_dY = 0f;
			if(_dX > 0)
				_dX = -1f;
			else
				_dX = 1f;
		}
		else if(_dX > 0 && _dY > 0)
		{
			if(_dX > _dY)
			{
				_dY = (-1 * _dY) / _dX;
				_dX = -1f;
			}
			else
			{
				_dX = (-1 * _dX) / _dY;
				_dY = -1f;
			}
		}
		else if(_dX > 0 && _dY < 0)
		{
			if(_dX > (-1 * _dY))
			{
				_dY = (-1 * (_dY / _dX));
				_dX = -1f;
			}
			else
			{
				_dX = _dX / _dY;
				_dY = 1f;
			}
		}
		else if(_dX < 0 && _dY > 0)
		{
			if((-1 * _dX) > _dY)
			{
				_dY = _dY / _dX;
				_dX = 1f;
			}
			else
			{
				_dX = (-1 * (_dX / _dY));
				_dY = -1f;
			}
		}
		else if(_dX < 0 && _dY < 0)
		{
			if(_dX < _dY)
			{
				_dY = _dY / _dX;
				_dX = 1f;
			}
			else
			{
				_dX = _dX / _dY;
				_dY = 1f;
			}
		}
		else if(_dX == 0 && _dY == 0)
		{
			_dX = -1f;
			_dY = -1f;
		}
		return new Point2D((int) (getX() + (_dX * distance)), (int) (getY() + (_dY * distance)));
	}

	@Override
	public String toString()
	{
		// Uses ":" and not a space, so this output cannot be fed back into the String constructor.
		return getX() + ":" + getY();
	}
}
