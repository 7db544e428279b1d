// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public class ArmorStand extends LivingEntity {
    private boolean marker, small, visible = true, arms, basePlate = true;
    private EulerAngle body = EulerAngle.ZERO, leftLeg = EulerAngle.ZERO, rightLeg = EulerAngle.ZERO;

    public boolean isMarker() { return marker; }
    public void setMarker(boolean b) { marker = b; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean b) { small = b; }
    public void setVisible(boolean b) { visible = b; }
    public void setArms(boolean b) { arms = b; }
    public void setBasePlate(boolean b) { basePlate = b; }
    public void setBodyPose(EulerAngle a) { body = a; }
    public void setLeftLegPose(EulerAngle a) { leftLeg = a; }
    public void setRightLegPose(EulerAngle a) { rightLeg = a; }
    @Override public double getHeight() { return marker ? 0 : small ? 0.9875 : 1.975; }
    /**
     * A small stand stays 0.5 wide here; on the server it is half that width.
     */
    @Override public double getWidth() { return marker ? 0 : 0.5; }
}
