/*
 * Builds zones from XML with Shape.load. It checks containment, height limits, distances,
 * rectangle overlap and random locations for a polygon and a cylinder. It also checks Point3D and
 * Point2D arithmetic with large coordinates.
 */
package melvavik.geometry;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class ZonesTest {
	/**
	 * Parses the string, passes the root element to load and returns the same shape, so the caller
	 * can chain calls on it.
	 */
	private static <S extends Shape> S load(S shape, String xml) throws Exception {
		shape.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		return shape;
	}

	@Test
	public void polygonZonesFromXml() throws Exception {
		// an L shape: the notch at top right is outside
		ShapePoly poly = load(new ShapePoly(), "<zone zMin='0' zMax='100'><point x='0' y='0'/><point x='10' y='0'/>"
				+ "<point x='10' y='5'/><point x='5' y='5'/><point x='5' y='10'/><point x='0' y='10'/></zone>");
		assertTrue(poly.isOk());
		assertTrue(poly.contains(2, 8, 50));
		// (8,2) lies in the lower arm. (8,8) lies in the missing square x 5 to 10, y 5 to 10.
		assertTrue(poly.contains(8, 2));
		assertFalse(poly.contains(8, 8));
		// z 101 is above zMax 100, so this point is outside even though its x and y are inside.
		assertFalse(poly.contains(2, 8, 101));
		assertFalse(poly.contains(-1, 5));
		assertTrue(poly.contains(poly.getRandomLocation()));
		// (15,0) lies 5 to the right of the edge at x 10.
		assertEquals(5.0, poly.getDistanceToZone(15, 0), 0.001);
		assertTrue(poly.intersectsRectangle(-5, 1, -5, 1));
		// Two points make no polygon, so isOk is false.
		assertFalse(load(new ShapePoly(), "<zone><point x='0' y='0'/><point x='1' y='1'/></zone>").isOk());
	}

	@Test
	public void cylinderZonesFromXml() throws Exception {
		ShapeCylinder cyl = load(new ShapeCylinder(), "<zone zMin='0' zMax='10' radius='5'><point x='100' y='100'/></zone>");
		// (103,104) is exactly 5 from the centre (100,100), a 3-4-5 triangle, and counts as
		// inside. (104,104) is about 5.66 away.
		assertTrue(cyl.contains(103, 104, 5));
		assertFalse(cyl.contains(104, 104, 5));
		assertFalse(cyl.contains(100, 100, 11));
		assertEquals(100, cyl.getMiddleX());
		// An inside point gives a negative distance: it is 3 from the centre with radius 5, so the
		// result is -2.
		assertEquals(-2.0, cyl.getDistanceToZone(103, 100), 0.001);
		assertTrue(cyl.intersectsRectangle(104, 110, 90, 110));
		assertFalse(cyl.intersectsRectangle(106, 110, 90, 110));
		Point3D p = cyl.getRandomLocation();
		assertTrue(p.distanceTo(100, 100) <= 5);
	}

	@Test
	public void distancesOfFarPointsAndPointsAwayFromAnother() {
		Point3D a = new Point3D(0, 0, 0);
		// 60000 squared is 3.6e9, which is beyond int range, so these exact results need the
		// squares computed in a wider type.
		assertEquals(60000.0, a.distanceTo(new Point3D(60000, 0, 0)), 0.001);
		assertEquals(new Point3D(30000, 0, 0), a.getPointForDistance(new Point3D(60000, 0, 0), 30000));
		assertEquals(60000.0, a.distanceTo(-60000, 0), 0.001);
		// (50000,0) is 50000 away, which is outside the radius of 40000.
		assertFalse(a.isInRadius(50000, 0, 40000));
		assertEquals("5:10", new Point2D(0, 0).findPointOnLine(new Point2D(-2, -4), 10).toString());
		assertEquals("10:5", new Point2D(0, 0).findPointOnLine(new Point2D(-4, -2), 10).toString());
	}
}
