/*
 * Extends the integer point with a short Z height. The no-arg constructor copies OUT_OF_WORLD and
 * every other constructor writes through setXYZ, which stores Z and then hands X and Y to setXY.
 * Adds 3D distance and interpolation, an X/Y-only hash, and conversions between world coordinates
 * and a grid of 16-unit cells anchored at MAP_MIN_X / MAP_MIN_Y.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;

public class Point3D extends Point2D
{
	private static final long serialVersionUID = -196100825822551596L;
	
	/**
	 * Sentinel for a location outside the map, using the minimum value on every axis.
	 */
	public static final Point3D OUT_OF_WORLD = new Point3D(Integer.MIN_VALUE, Integer.MIN_VALUE, Short.MIN_VALUE);

	public static final Point3D CENTER = new Point3D(0, 0, 0);
	
	@XmlField(propertyName = "z")
	private short _z;
	
	/**
	 * Minimal X coordinate of the world map.
	 */
	public static int MAP_MIN_X = -163840;

	/**
	 * Minimal Y coordinate of the world map.
	 */
	public static int MAP_MIN_Y = -262144;
	
	/**
	 * Defaults to the OUT_OF_WORLD values rather than the origin.
	 */
	public Point3D()
	{
		this(OUT_OF_WORLD);
	}
	
	/**
	 * Z is narrowed to short, so out-of-range heights wrap, e.g. 40000 becomes -25536.
	 */
	public Point3D(int x, int y, int z)
	{
		this(x, y, (short) z);
	}
	
	public Point3D(int x, int y, short z)
	{
		setXYZ(x, y, z);
	}

	public Point3D(Point3D loc)
	{
		setXYZ(loc.getX(), loc.getY(), loc.getZ());
	}
	
	public Point3D(Point2D loc, short z)
	{
		setXYZ(loc.getX(), loc.getY(), z);
	}
	
    /**
     * Same single-space parsing rules as Point2D(String), with the third token parsed as int and
     * then narrowed to short.
     */
    public Point3D(String location)
    {
		final String[] coords = location.split(" ");
		int x = 0;
		int y = 0;
		short z = 0;
		
		x = coords.length > 0 ? Integer.parseInt(coords[0]) : 0;
		y = coords.length > 1 ? Integer.parseInt(coords[1]) : 0;
		z = (short) (coords.length > 2 ? Integer.parseInt(coords[2]) : 0);
		
		setXYZ(x, y, z);
    }

	public void setXYZ(Point3D loc)
	{
		setXYZ(loc.getX(), loc.getY(), loc.getZ());
	}

	/**
	 * Установка состояния праметров х, у ,z.
	 * 
	 * @param z
	 */
	public void setXYZ(int x, int y, short z)
	{
		_z = z;
		setXY(x, y);
	}
	
	/**
	 * Возвращает состояние праметра z.
	 * 
	 * @return short
	 */
	public final short getZ()
	{
		return _z;
	}

	/**
	 * Установка значения параметра z.
	 * @param z
	 */
	public final void setZ(short z)
	{
		setXYZ(getX(), getY(), z);
	}
	
	public double distanceTo(int x, int y, short z)
	{
		double dx = x - getX();
		double dy = y - getY();
		double dz = z - getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	public double distanceTo(Point3D loc)
	{
		return distanceTo(loc.getX(), loc.getY(), loc.getZ());
	}

	/**
	 * Same rules as the 2D version (0 returns this, overshoot returns the target, negative counts
	 * back from the target), with Z interpolated too and cast to short.
	 */
	public Point3D getPointForDistance(int x, int y, short z, double distance)
	{
		if (distance == 0D)
			return this;
		double dx = (double) (x - getX());
		double dy = (double) (y - getY());
		double dz = (double) (z - getZ());
		double distFrom = distanceTo(x, y, z);
		
		if (distance >= distFrom)
			return new Point3D(x, y, z);

		if (distance < 0D)
			distance += distFrom;
		double percentage = distance / distFrom;
		int ox = (int) (getX() + (dx * percentage));
		int oy = (int) (getY() + (dy * percentage));
		short oz = (short) (getZ() + (dz * percentage));
		return new Point3D(ox, oy, oz);
	}

	public Point3D getPointForDistance(Point3D loc, double distance)
	{
		return getPointForDistance(loc.getX(), loc.getY(), loc.getZ(), distance);
	}

	/**
	 * Low 16 bits of X in the upper half and low 16 bits of Y in the lower half, so Z is ignored;
	 * e.g. (1,2,z) gives 0x00010002 = 65538.
	 */
	@Override
	public int hashCode()
	{
		return (getX() << 16) & 0xFFFF0000 | (getY()) & 0xFFFF;
	}

	 @Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Point3D)
		{
			if(getX() == ((Point3D)obj).getX() && getY() == ((Point3D)obj).getY() && _z == ((Point3D)obj)._z)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Z is widened to int before comparing, so a z outside the short range never matches.
	 */
	public boolean equals(int x, int y, int z)
	{
		return getX() == x && getY() == y && getZ() == z;
	}
	
	/**
	 * Turns a cell index into world units: multiply by 16, add the map minimum, and add 8 to land
	 * on the cell centre. Geo (0,0) gives (-163832, -262136).
	 */
	public Point3D geo2world()
	{
		return new Point3D((getX() << 4) + MAP_MIN_X + 8, (getY() << 4) + MAP_MIN_Y + 8, getZ());
	}
	
    /**
     * Offsets X and Y as Point2D.random does and keeps this point's Z.
     */
    @Override
    public Point3D random(double locx, double locy) {
        Point2D fakec = super.random(locx, locy);
        return new Point3D(fakec.getX(), fakec.getY(), this.getZ());
    }	

	@Override
	public String toString()
	{
		return getX() + "," + getY() + "," + getZ();
	}
	
	/**
	 * Squared 3D distance in int, with no square root, for comparing against a squared range.
	 */
	public int distance2To(Point3D point) {
	    return distance2To(point.getX(), point.getY(), point.getZ());
	}
	
	public int distance2To(int x, int y, int z)
	{
		int dx = x - getX();
		int dy = y - getY();
		int dz = z - getZ();
		return dx * dx + dy * dy + dz * dz;
	}
	
	/**
	 * The arithmetic right shift floors, so world X from -163840 to -163825 all map to cell 0.
	 * geo2world(world2geo(p)) snaps p to its cell centre.
	 */
	public Point3D world2geo() {
	    return new Point3D((getX() - MAP_MIN_X) >> 4, (getY() - MAP_MIN_Y) >> 4, getZ());
	}
	
	/**
	 * Only point2's X and Y steer the direction; the result keeps this point's Z.
	 */
	public Point3D findPointOnLine(Point3D point2, int radius) {
	    Point2D res = findPointOnLine((Point2D) point2, radius);
	    return new Point3D(res, this.getZ());
	}
}
