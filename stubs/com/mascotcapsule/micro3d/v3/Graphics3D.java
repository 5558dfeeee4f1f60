/*
 * Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
 * It draws nothing: it only lets the game's code run.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics3D() {
    }

    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }
}
