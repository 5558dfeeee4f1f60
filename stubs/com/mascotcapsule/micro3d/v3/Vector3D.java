/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
    }

    public void set(int x, int y, int z) {
    }
}
