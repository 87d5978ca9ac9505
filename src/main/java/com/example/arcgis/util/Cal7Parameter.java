/*
 * Projects a longitude/latitude pair given in degrees onto a Mercator plane, then rotates it by
 * te, scales it by k and shifts it by dx and dy into local planar coordinates; at (0, 0) both
 * Mercator values are 0, so the result is exactly (dx, dy).
 */
package com.example.arcgis.util;

public class Cal7Parameter {
    private static double xianX;
    private static double xianY;
    private static double longitude;
    private static double latitude;
    public static double[] Cal7Parameter(double[] oldXYZ){
        double te=-0.0002335177;    //x旋转参数
        double dx=-10607474.878072;//x平移参数 单位：m
        double dy=235779.05028;
        double k=0.881907757507;//尺度参数
        double sumX=0,sumY=0;//经纬度转换后的墨卡托平面坐标

            sumX=(oldXYZ[0]*20037508.34/180);
            sumY=(Math.log(Math.tan((90+oldXYZ[1])*Math.PI/360))/((Math.PI/180)));
            sumY=(sumY*20037508.34/180);

        // The result is also written to the static xianX and xianY fields, which each call
        // overwrites.
        xianX=(sumX-te*sumY)*k+dx;
        xianY=(te*sumX+sumY)*k+dy;

        double[] outpoint={xianX,xianY};
        return outpoint;
    }
}
