/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }

    public void setLight(Light light) {
    }

    public void setShadingType(int type) {
    }

    public void setSemiTransparentEnabled(boolean enabled) {
    }
}
