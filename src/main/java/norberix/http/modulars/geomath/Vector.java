/*
 * Converts a longitude and latitude in degrees into a unit vector on the sphere; the vector is
 * fixed at construction and exposes x and y.
 */
package norberix.http.modulars.geomath;

public class Vector
{
    private final double x;

    private final double y;

    /**
     * Example: lat 0, lng 90 gives x = 1, y = 0, z = 0, while lat 90 gives y = 1.
     */
    public Vector(final double lng, final double lat)
    {
        // 纬度转换为球坐标的phi值
        x = Math.cos(Math.toRadians(lat)) * Math.sin(Math.toRadians(lng));
        y = Math.sin(Math.toRadians(lat));
        z = Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lng));
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    private final double z;

}
