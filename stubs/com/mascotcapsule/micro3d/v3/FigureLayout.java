/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void setCenter(int x, int y) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
