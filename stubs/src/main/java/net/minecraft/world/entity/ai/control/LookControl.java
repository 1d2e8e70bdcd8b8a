// Stand-in for Minecraft's LookControl: records where its mob wants to look.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
