package norberix.http.modulars.geomath;

public class Vector
{
    private final double x;

    private final double y;

    /**
     * Maps degrees onto a unit sphere: lng 0, lat 0 gives x 0, y 0, z 1, and lat 90 gives y 1. z
     * has no getter.
     */
    public Vector(final double lng, final double lat)
    {
        final double lngTo = lng;
        // 纬度转换为球坐标的phi值
        final double phiTo = lat;

        x = Math.cos(Math.toRadians(phiTo)) * Math.sin(Math.toRadians(lngTo));
        y = Math.sin(Math.toRadians(phiTo));
        z = Math.cos(Math.toRadians(phiTo)) * Math.cos(Math.toRadians(lngTo));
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
