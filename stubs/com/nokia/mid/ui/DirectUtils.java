/*
 * Stand-in for the phone maker's UI extension (no registry serves it), written from its callers:
 * only the members this game calls. Images are MicroEmulator mutable images that keep an alpha
 * channel, so sprites cut from a sheet stay transparent where the fill colour is.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    /** A mutable width by height image filled with the ARGB colour, alpha included. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage img;

        ArgbImage(int width, int height, int argb) {
            super(1, 1);
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    img.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            java.awt.Graphics2D g = img.createGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public java.awt.Image getImage() {
            return img;
        }

        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }

        public int[] getData() {
            return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            img.getRGB(x, y, width, height, argb, offset, scanlength);
        }
    }
}
