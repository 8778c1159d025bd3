/*
 * Treats the bounding box of the shape's points as an axis-aligned rectangle and answers every
 * geometric query from its four bounds alone, so the individual points play no further role.
 */
package melvavik.geometry;

import melvavik.utils.Rnd;

/**
 * Calculates zone for rectangular zones.
 * 
 */
public class ShapeRect extends Shape
{
	@Override
	public boolean contains(int x, int y)
	{
		// Edges are inclusive. With no points, each minimum exceeds its maximum, so no point is
		// contained.
		if ((x >= getMinX()) && (x <= getMaxX()) && (y >= getMinY()) && (y <= getMaxY()))
		{
			return true;
		}
		return false;
	}

	@Override
	public int getMiddleX()
	{
		// Integer division truncates toward zero: bounds 10 and 15 give 12.
		return (getMinX() + getMaxX()) / 2;
	}

	@Override
	public int getMiddleY()
	{
		return (getMinY() + getMaxY()) / 2;
	}

	@Override
	public boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2)
	{
		// Three groups of tests run in turn. First, whether a corner of the given rectangle lies
		// inside this one. Second, whether a corner of this one lies strictly inside the given
		// one. Third, whether each horizontal edge of either rectangle crosses the other's
		// vertical edges. The last group catches cross-shaped overlaps where no corner is inside:
		// a rectangle 0..10 by 4..6 against x 4..6, y 0..10 has its bottom edge (0,4)-(10,4)
		// crossing the other's left edge (4,0)-(4,10).
		if (contains(ax1, ay1))
		{
			return true;
		} else if (contains(ax1, ay2))
		{
			return true;
		} else if (contains(ax2, ay1))
		{
			return true;
		} else if (contains(ax2, ay2))
		{
			return true;
		} else if ((getMinX() > ax1) && (getMinX() < ax2) && (getMinY() > ay1) && (getMinY() < ay2))
		{
			return true;
		} else if ((getMinX() > ax1) && (getMinX() < ax2) && (getMaxY() > ay1) && (getMaxY() < ay2))
		{
			return true;
		} else if ((getMaxX() > ax1) && (getMaxX() < ax2) && (getMinY() > ay1) && (getMinY() < ay2))
		{
			return true;
		} else if ((getMaxX() > ax1) && (getMaxX() < ax2) && (getMaxY() > ay1) && (getMaxY() < ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMinY(), getMaxX(), getMinY(), ax1, ay1, ax1, ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMinY(), getMaxX(), getMinY(), ax2, ay1, ax2, ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMaxY(), getMaxX(), getMaxY(), ax1, ay1, ax1, ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMaxY(), getMaxX(), getMaxY(), ax2, ay1, ax2, ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMinY(), getMinX(), getMaxY(), ax1, ay1, ax2, ay1))
		{
			return true;
		} else if (lineSegmentsIntersect(getMinX(), getMinY(), getMinX(), getMaxY(), ax1, ay2, ax2, ay2))
		{
			return true;
		} else if (lineSegmentsIntersect(getMaxX(), getMinY(), getMaxX(), getMaxY(), ax1, ay1, ax2, ay1))
		{
			return true;
		} else if (lineSegmentsIntersect(getMaxX(), getMinY(), getMaxX(), getMaxY(), ax1, ay2, ax2, ay2))
		{
			return true;
		}
		return false;
	}

	@Override
	public double getDistanceToZone(int x, int y)
	{
		// Takes the smallest squared distance to the four corners and takes the square root once.
		// For a rectangle 0..10 by 0..10 and point (13,14), the nearest corner gives 9 + 16 = 25,
		// so 5. A point inside the rectangle or level with an edge still gets its distance to the
		// nearest corner, not zero.
		double shortestDist = Math.pow((getMinX() - x), 2) + Math.pow((getMinY() - y), 2);

		double test = Math.pow((getMinX() - x), 2) + Math.pow((getMaxY() - y), 2);
		if (test < shortestDist)
		{
			shortestDist = test;
		}

		test = Math.pow((getMaxX() - x), 2) + Math.pow((getMinY() - y), 2);
		if (test < shortestDist)
		{
			shortestDist = test;
		}

		test = Math.pow((getMaxX() - x), 2) + Math.pow((getMaxY() - y), 2);
		if (test < shortestDist)
		{
			shortestDist = test;
		}

		return Math.sqrt(shortestDist);
	}

	@Override
	public Point3D getRandomLocation()
	{
		int x = Rnd.get(getMinX(), getMaxX());
		int y = Rnd.get(getMinY(), getMaxY());

		// z is the midpoint of the z range, taken as zMin plus half the span: -100 and 300 give
		// 100.
		return new Point3D(x, y, (short)(_zMin + ((_zMax - _zMin) / 2)));
	}

	@Override
	public String toString()
	{
		return "Rect, " + _zMin + "-" + _zMax + " " + getMinX() + "," + getMinY() + "x" + getMaxX() + "," + getMaxY();
	}
}
