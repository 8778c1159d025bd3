/*
 * Polygon zone over the inherited _points list, with vertices taken in order and the last one
 * closing back to the first. contains rejects points outside the bounding box, then applies
 * even-odd ray casting. intersectsRectangle and getRandomLocation both build on contains, and isOk
 * requires at least three vertices.
 */
package melvavik.geometry;

import melvavik.utils.Rnd;

public class ShapePoly extends Shape
{
	@Override
	public boolean contains(int x, int y)
	{
		if (x < getMinX() || x > getMaxX() || y < getMinY() || y > getMaxY())
			return false;
	
		int j = _points.size();
		Point2D prev = _points.get(j - 1);
		int crossings = 0;
		// ray casting: count polygon edges crossed by the ray from (x, y) to the left
		for (int i = 0; i < j; prev = _points.get(i++))
		{
			Point2D cur = _points.get(i);
			
			// Horizontal edges are skipped; they would need a division by a zero height
			// difference.
			if (cur.getY() == prev.getY())
				continue;
			
			int minX;
			if (cur.getX() < prev.getX())
			{
				// Edges lying wholly at or left of x can never be crossed, so only edges reaching
				// to the right of x remain.
				if (x >= prev.getX())
					continue;
				minX = cur.getX();
			}
			else
			{
				if (x >= cur.getX())
					continue;
				minX = prev.getX();
			}
			
			double k;
			double l;
			if (cur.getY() < prev.getY())
			{
				// The Y span is half-open [lower, upper), so a vertex shared by two edges is
				// counted once.
				if (y < cur.getY() || y >= prev.getY())
					continue;
				
				// An edge wholly to the right of x is crossed without the slope test.
				if (x < minX)
				{
					crossings++;
					continue;
				}
				
				k = x - cur.getX();
				l = y - cur.getY();
			}
			else
			{
				if (y < prev.getY() || y >= cur.getY())
					continue;
				
				if (x < minX)
				{
					crossings++;
					continue;
				}
				
				k = x - prev.getX();
				l = y - prev.getY();
			}
			
			// Compares x's offset from the lower endpoint with the edge's X offset at height y,
			// found by scaling the edge's X extent by l over its height.
			if (k < l / (prev.getY() - cur.getY()) * (prev.getX() - cur.getX()))
				crossings++;
		}
		
		// An odd number of crossings means inside.
		return (crossings & 1) != 0;
	}

	@Override
	public int getMiddleX()
	{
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
		// Three tests: the first vertex strictly inside the rectangle, the (ax1, ay1) corner
		// inside the polygon, or any polygon edge crossing any rectangle side.
		if (_points.get(0).getX() > ax1 && _points.get(0).getX() < ax2 && _points.get(0).getY() > ay1 && _points.get(0).getY() < ay2)
		{
			return true;
		}
		
		if (contains(ax1, ay1))
			return true;
		
		// check for side intersections (any intersection means intersect)
		int side_ax, side_ay, side_bx, side_by;
		for (int i = 0; i < _points.size(); i++)
		{
			side_ax = _points.get(i).getX();
			side_ay = _points.get(i).getY();
			
			// The modulo pairs the last vertex with the first to close the ring.
			side_bx = _points.get((i + 1) % _points.size()).getX();
			side_by = _points.get((i + 1) % _points.size()).getY();
			
			// rect side 1
			if (lineSegmentsIntersect(side_ax, side_ay, side_bx, side_by, ax1, ay1, ax1, ay2))
				return true;
			
			// rect side 2
			if (lineSegmentsIntersect(side_ax, side_ay, side_bx, side_by, ax1, ay1, ax2, ay1))
				return true;
			
			// rect side 3
			if (lineSegmentsIntersect(side_ax, side_ay, side_bx, side_by, ax2, ay2, ax1, ay2))
				return true;
			
			// rect side 4
			if (lineSegmentsIntersect(side_ax, side_ay, side_bx, side_by, ax2, ay2, ax2, ay1))
				return true;
		}
		
		return false;
	}

	/**
	 * A point inside the polygon still gets a positive value. Squared distances are compared, and
	 * only the minimum is square-rooted.
	 */
	@Override
	public double getDistanceToZone(int x, int y)
	{
		// distance to the nearest polygon vertex
		double distance = Math.pow(_points.get(0).getX() - x, 2) + Math.pow(_points.get(0).getY() - y, 2);
		for (int i = 1; i < _points.size(); i++)
		{
			double currentDist = Math.pow(_points.get(i).getX() - x, 2) + Math.pow(_points.get(i).getY() - y, 2);
			if (currentDist < distance)
				distance = currentDist;
		}
		return Math.sqrt(distance);
	}

	@Override
	public Point3D getRandomLocation()
	{
		int x, y;
		// Rejection sampling: draws from the bounding box until contains accepts, so it loops for
		// as long as no draw lands inside.
		do
		{
			x = Rnd.get(getMinX(), getMaxX());
			y = Rnd.get(getMinY(), getMaxY());
		}
		while (!contains(x, y));
		
		// Z is the integer midpoint of the height range, e.g. 100 to 301 gives 100 + 100 = 200.
		return new Point3D(x, y, (short) (_zMin + ((_zMax - _zMin) / 2)));
	}

	@Override
	public boolean isOk()
	{
		// Fewer than three vertices cannot enclose an area.
		return _points.size() > 2;
	}

	@Override
	public String toString()
	{
		return "Poly, " + _zMin + "-" + _zMax;
	}
}
