// Stand-in of the host API (Mojang): the game window, a hidden GLFW window holding the real GL context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private static Window open;
    private int width;
    private int height;

    private Window(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed (no display? run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, "stand-in", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create a GL context");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /**
     * The window at this size: the first call creates it and makes its GL context current on this
     * thread (once per run); later calls give it the new size (what is drawn goes to render targets, not to the window).
     */
    public static Window open(int width, int height) {
        if (open == null) open = new Window(width, height);
        open.width = width;
        open.height = height;
        return open;
    }

    /** GUI-scaled width (the stand-in's GUI scale is 1). */
    public int m_85445_() {
        return width;
    }

    public int m_85446_() {
        return height;
    }
}
