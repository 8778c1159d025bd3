package melvavik.geometry;

import melvavik.annotations.XmlField;

public class Point3D extends Point2D
{
	/**
	 * The no-argument constructor copies these values, so new points do not share this instance.
	 */
	public static final Point3D OUT_OF_WORLD = new Point3D(Integer.MIN_VALUE, Integer.MIN_VALUE, Short.MIN_VALUE);
	public static final Point3D CENTER = new Point3D(0, 0, 0);

	private static final long serialVersionUID = -196100825822551596L;

	/** Original minimum X position */
	public static int MAP_MIN_X = -163840;
	/** Original minimum Y position */
	public static int MAP_MIN_Y = -262144;

	@XmlField(propertyName = "z")
	private short _z;

	public Point3D()
	{
		this(OUT_OF_WORLD);
	}

	public Point3D(int x, int y, int z)
	{
		this(x, y, (short) z);
	}

	public Point3D(int x, int y, short z)
	{
		setXYZ(x, y, z);
	}

	/* Clone point X, Y and Z */
	public Point3D(Point3D src)
	{
		setXYZ(src.getX(), src.getY(), src.getZ());
	}

	/* Complite point to 3D */
	public Point3D(Point2D src, short z)
	{
		setXYZ(src.getX(), src.getY(), z);
	}

	/* Create from string X, Y, Z */
	public Point3D(String csv)
	{
		String[] v = csv.split(" ");
		int x = 0, y = 0, z = 0;

		if(v.length > 0)
			x = Integer.parseInt(v[0]);
		if(v.length > 1)
			y = Integer.parseInt(v[1]);
		if(v.length > 2)
			z = Integer.parseInt(v[2]);

		setXYZ(x, y, (short) z);
	}

	public void setXYZ(Point3D src)
	{
		setXYZ(src.getX(), src.getY(), src.getZ());
	}

	public void setXYZ(int x, int y, short z)
	{
		// z is set before setXY, so an override of setXY already sees the new z.
		_z = z;
		setXY(x, y);
	}

	public final short getZ()
	{
		return _z;
	}

	public final void setZ(short z)
	{
		setXYZ(getX(), getY(), z);
	}

	/* Get 3D distance from this point to xyz coordinate */
	public double distanceTo(int x, int y, short z)
	{
		double dx = x - getX();
		double dy = y - getY();
		double dz = z - getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/* Get 3D distance from this point to dest */
	public double distanceTo(Point3D dest)
	{
		return distanceTo(dest.getX(), dest.getY(), dest.getZ());
	}

	/* Get point for certain distance from current to destination */
	public Point3D getPointForDistance(int x, int y, short z, double distance)
	{
		// Returns this point itself, not a copy.
		if(distance == 0.)
			return this; // return our point

		double fullDistance = distanceTo(x, y, z); // get distance to destination
		if(distance >= fullDistance) // If given distance is longer than vector-itself, return vector_end
			return new Point3D(x, y, z);

		if(distance < 0)
			distance = fullDistance + distance; // if distance is negative ->result is distance plus fullDistance

		double t = distance / fullDistance; // scale t from [0, distance] to [0, 1]
		double l = x - getX();
		double m = y - getY();
		double n = z - getZ();
		int dx = (int) (getX() + l * t);
		int dy = (int) (getY() + m * t);
		// z is interpolated like x and y, then truncated to short.
		short dz = (short) (getZ() + n * t);
		return new Point3D(dx, dy, dz);
	}

	public Point3D getPointForDistance(Point3D dest, double distance)
	{
		return getPointForDistance(dest.getX(), dest.getY(), dest.getZ(), distance);
	}

	@Override
	public int hashCode()
	{
		// Only the low 16 bits of x and y are used and z is ignored, so points differing only in z
		// collide: 1,2,z gives 0x00010002. Equal points still hash equally.
		return (((getX() << 16) & 0xffff0000) | (getY() & 0x0000ffff));
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Point3D)
		{
			if(getX() == ((Point3D) o).getX() && getY() == ((Point3D) o).getY() && getZ() == ((Point3D) o).getZ())
				return true;
			return false;
		}
		return false;
	}

	/** Checks if the coordinate is on its location. */
	public boolean equals(int x, int y, int z)
	{
		if(getX() == x && getY() == y && getZ() == z)
			return true;
		return false;
	}

	public Point3D geo2world()
	{
		// Each geo cell spans 16 world units, and the +8 lands on the cell centre: geo x 0 gives
		// -163840 + 8 = -163832.
		return new Point3D((getX() << 4) + MAP_MIN_X + 8, (getY() << 4) + MAP_MIN_Y + 8, getZ());
	}

	@Override
	public Point3D random(double min, double max)
	{
		Point2D p = super.random(min, max);
		return new Point3D(p.getX(), p.getY(), getZ());
	}

	@Override
	public String toString()
	{
		return getX() + "," + getY() + "," + getZ();
	}

	public int distance2To(Point3D dest)
	{
		return distance2To(dest.getX(), dest.getY(), dest.getZ());
	}

	public int distance2To(int x, int y, int z)
	{
		int dx = x - getX();
		int dy = y - getY();
		int dz = z - getZ();

		return dx * dx + dy * dy + dz * dz;
	}

	public Point3D world2geo()
	{
		// Subtraction binds before >>, so this is (x - MAP_MIN_X) >> 4. For example, -163832 maps
		// back to 0, and the arithmetic shift rounds toward negative infinity.
		return new Point3D(getX() - MAP_MIN_X >> 4, getY() - MAP_MIN_Y >> 4, getZ());
	}

	public Point3D findPointOnLine(Point3D second, int distance)
	{
		// Keeps this point's z; the target's z plays no part.
		return new Point3D(findPointOnLine((Point2D) second, distance), getZ());
	}
}
