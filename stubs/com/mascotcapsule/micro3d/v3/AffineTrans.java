/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m03, m11, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m03 = m23 = 0;
    }

    public void setRotationX(int angle) {
    }

    public void setRotationY(int angle) {
    }

    public void setRotationZ(int angle) {
    }

    public void mul(AffineTrans a) {
    }

    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }
}
