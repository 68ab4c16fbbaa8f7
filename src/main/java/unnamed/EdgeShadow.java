package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EdgeShadow
        {

    private static Image leftEdge = null;

    private static Image rightEdge = null;

    public EdgeShadow(int i, int j) {
        buildImages(j);
    }

    public final void paint(Graphics g, int i, int j, int k) {
        if (leftEdge.getHeight() != j || rightEdge.getHeight() != j) {
            buildImages(j);
        }
        int l = leftEdge.getHeight() - k;
        g.drawRegion(leftEdge, 0, k, 7, l, 0, 0, k, 20);
        g.drawRegion(rightEdge, 0, k, 7, l, 0, i - 7, k, 20);
    }

    public final int size() {
        return 7;
    }

    // Builds the 7-pixel-wide left and right shadow strips; the right one is the mirrored gradient.
    private static void buildImages(int i) {
        int aleftShadow[] = new int[i * 7];
        int arightShadow[] = new int[i * 7];
        for (int j = 0; j < i; j++) {
            int k = j * 7;
            for (int l = 0; l < 7; l++) {
                int j1 = SHADE_COLORS[l];
                if (j < i - SHADE_OFFSETS[l]) {
                    aleftShadow[k + l] = j1;
                } else {
                    aleftShadow[k + l] = 0;
                }
                int i1 = 7 - l - 1;
                int k1 = SHADE_COLORS[i1];
                if (j < i - SHADE_OFFSETS[i1]) {
                    arightShadow[k + l] = k1;
                } else {
                    arightShadow[k + l] = 0;
                }
            }

        }

        leftEdge = Image.createRGBImage(aleftShadow, 7, i, false);
        rightEdge = Image.createRGBImage(arightShadow, 7, i, false);
    }

    public final int getWidth(int i) {
        return i - 14;
    }

    private static final int[] SHADE_COLORS = {
            7249602, 6395581, 8826828, 11126491, 13097703, 14871795, 16185851
    };

    private static final int[] SHADE_OFFSETS = {
            6, 4, 3, 2, 2, 1, 1
    };

}
