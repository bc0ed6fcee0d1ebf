/*
 * Checks CoordinateUtils with JUnit: the east and north offset in metres between two points, given
 * either as plain doubles or as GlobalCoordinates, and the grid cell id of points around an
 * origin.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.jupiter.api.Test;

import norberix.http.modulars.geomath.CoordinateUtils;

/** Grid and offset arithmetic of modulars/geomath: a point about 260 m east and 333 m north of 116.0, 39.0. */
class GeomathTest {
    @Test
    void relativeOffsetKeepsMetres() {
        // The double overload takes longitude before latitude, while GlobalCoordinates takes
        // latitude first, so both tests describe the same pair of points and expect the same
        // offset.
        Point2D.Double offset = CoordinateUtils.getRelativeCoordinates(116.0, 39.0, 116.003, 39.003);
        // X runs east: 0.003 degrees of longitude at latitude 39 is shorter than 0.003 degrees of
        // latitude, hence 259.88 against 333.05.
        assertEquals(259.88, offset.getX(), 0.01);
        assertEquals(333.05, offset.getY(), 0.01);
    }

    @Test
    void relativeOffsetOfCoordinatesKeepsMetres() {
        Point2D.Double offset = CoordinateUtils.getRelativeCoordinates(new GlobalCoordinates(39.0, 116.0), new GlobalCoordinates(39.003, 116.003));
        assertEquals(259.88, offset.getX(), 0.01);
        assertEquals(333.05, offset.getY(), 0.01);
    }

    @Test
    void cellsWestAndEastOfTheOriginDiffer() {
        GlobalCoordinates origin = new GlobalCoordinates(39.0, 116.0);
        // With 100 m cells, points 0.0005 degrees of longitude west and east of the origin get
        // different first indices, 0 and 1, while the second index stays 1.
        assertEquals("G_0_1", CoordinateUtils.calGridID(new GlobalCoordinates(39.0, 115.9995), origin, 100d, 100d));
        assertEquals("G_1_1", CoordinateUtils.calGridID(new GlobalCoordinates(39.0, 116.0005), origin, 100d, 100d));
    }
}
