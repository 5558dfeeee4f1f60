/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
    }
}
