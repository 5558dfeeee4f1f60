/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public void setTexture(Texture texture) {
    }

    public void setTexture(Texture[] textures) {
    }

    public void setPattern(int pattern) {
    }

    public void setPosture(ActionTable action, int actionNo, int frame) {
    }

    public void dispose() {
    }
}
