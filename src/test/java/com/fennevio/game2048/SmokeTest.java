package com.fennevio.game2048;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokeTest extends GameTestBase {
    @Test
    public void opens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View g = MainActivity.gameView;
        System.out.println("gv " + g.getWidth() + "x" + g.getHeight() + " vis=" + g.getVisibility() + " shown=" + g.isShown() + " parent=" + g.getParent() + " willNotDraw=" + g.willNotDraw());
        View d = a.getWindow().getDecorView();
        System.out.println("decor " + d.getWidth() + "x" + d.getHeight());
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        System.out.println(Integer.toHexString(b.getPixel(100, 400)));
    }
}
