/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * Only the member the game calls: fillPolygon with an ARGB colour, drawn on the
 * MIDP Graphics that DirectUtils wraps (alpha is ignored).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the polygon row by row with the even-odd rule. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        int[] cross = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
                if ((yi <= y) != (yj <= y)) {
                    int xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
                    cross[n++] = xi + (y - yi) * (xj - xi) / (yj - yi);
                }
            }
            java.util.Arrays.sort(cross, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                g.drawLine(cross[k], y, cross[k + 1], y);
            }
        }
        g.setColor(color);
    }
}
