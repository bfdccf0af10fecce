/*
 * Turns the theme name stored under "pref_theme" in the default shared preferences into colors for
 * the game's board, text and window. The name is read once in the constructor, so a later
 * preference change needs a new instance. Classic takes colors from app resources, neon uses fixed
 * per-tile colors, and every other named theme derives shades from one base color through
 * shadeColor. getCellDrawable tints tile drawables, backgroundColor feeds contrastingTextColor,
 * and applyWindowTheme colors the status bar and action bar.
 */
package com.fennevio.game2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeColors {
  /**
   * Only the numbered tiles from 2 to 2048; the empty cell_rectangle is left out, so non-neon
   * themes tint it with the base theme color instead of a per-value shade.
   */
  private static final int[] cellDrawables = new int[] {
      R.drawable.cell_rectangle_2, R.drawable.cell_rectangle_4,
      R.drawable.cell_rectangle_8, R.drawable.cell_rectangle_16,
      R.drawable.cell_rectangle_32, R.drawable.cell_rectangle_64,
      R.drawable.cell_rectangle_128, R.drawable.cell_rectangle_256,
      R.drawable.cell_rectangle_512, R.drawable.cell_rectangle_1024,
      R.drawable.cell_rectangle_2048
  };

  private Context context;
  private String themeName;

  public ThemeColors(Context context) {
    this.context = context;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    themeName = prefs.getString("pref_theme", "neon");
  }

  private int shadeThemeColor(float factor) {
    return shadeColor(themeColor(), factor);
  }

  /**
   * Scales only the HSV value (brightness), keeping hue and saturation; factor 0.5 halves the
   * brightness of any color.
   */
  public static int shadeColor(int color, float factor) {
    float[] hsv = new float[3];

    Color.colorToHSV(color, hsv);
    hsv[2] *= factor;
    return Color.HSVToColor(hsv);
  }

  /**
   * Unknown drawable ids fall through to black.
   */
  private int cellColor(int drawable) {
    switch (drawable) {
      case R.drawable.cell_rectangle_2:
        return 0xFF9600FF;
      case R.drawable.cell_rectangle_4:
        return 0xFFF0145A;
      case R.drawable.cell_rectangle_8:
        return 0xFFFFC91B;
      case R.drawable.cell_rectangle_16:
        return 0xFF00C419;
      case R.drawable.cell_rectangle:
        return 0xFF373737;
      case R.drawable.cell_rectangle_32:
        return 0xFF0095D6;
      case R.drawable.cell_rectangle_64:
        return 0xFFCE007B;
      case R.drawable.cell_rectangle_128:
        return 0xFFFF5518;
      case R.drawable.cell_rectangle_256:
        return 0xFF29D7A5;
      case R.drawable.cell_rectangle_512:
        return 0xFF3C14AE;
      case R.drawable.cell_rectangle_1024:
        return 0xFFFF0024;
      case R.drawable.cell_rectangle_2048:
        return 0xFF41046A;
    }

    return Color.BLACK;
  }

  /**
   * WCAG relative luminance: each channel is linearized from sRGB and weighted, giving 0 for black
   * and 1 for white.
   */
  public static float luminance(int color) {
    double colorR = Color.red(color) / 255.0;
    if (colorR < 0.03928) {
        colorR = colorR / 12.92;
    } else {
        colorR = Math.pow((colorR + 0.055) / 1.055, 2.4);
    }

    double colorG = Color.green(color) / 255.0;
    if (colorG < 0.03928) {
        colorG = colorG / 12.92;
    } else {
        colorG = Math.pow((colorG + 0.055) / 1.055, 2.4);
    }

    double colorB = Color.blue(color) / 255.0;
    if (colorB < 0.03928) {
        colorB = colorB / 12.92;
    } else {
        colorB = Math.pow((colorB + 0.055) / 1.055, 2.4);
    }

    return (float) (0.2126 * colorR + 0.7152 * colorG + 0.0722 * colorB);
  }

  /**
   * Names not listed, including "classic", give black.
   */
  private int themeColor() {
    switch (themeName) {
      case "darkblue":
        return 0xFF3737C8;
      case "lightblue":
        return 0xFFAAEEFF;
      case "darkpurple":
        return 0xFFA02C89;
      case "lightpurple":
        return 0xFFD400AA;
      case "darkorange":
        return 0xFFFF6600;
      case "lightorange":
        return 0xFFFFCCAA;
      case "darkgreen":
        return 0xFF00AA44;
      case "lightgreen":
        return 0xFF80FF80;
      case "darkyellow":
        return 0xFFFFCC00;
      case "lightyellow":
        return 0xFFFFEEAA;
      case "darkpink":
        return 0xFFFF0066;
      case "lightpink":
        return 0xFFFFAACC;
      case "darkcyan":
        return 0xFF00D4AA;
      case "lightcyan":
        return 0xFFAFE9DD;
      case "darkgray":
        return 0xFF808080;
      case "lightgray":
        return 0xFFCCCCCC;
      case "neon":
        return 0xFF444444;
    }

    return Color.BLACK;
  }

  public int contrastingTextColor() {
    // For the neon background 0xFF444444 each channel is 68/255, about 0.267, which linearizes to
    // about 0.058, so white text is chosen.
    float l = luminance(backgroundColor());

    return l > 0.5 ? Color.BLACK : Color.WHITE;
  }

  public Drawable getCellDrawable(int drawableId) {
    Drawable drawable = context.getResources().getDrawable(drawableId);

    // The classic theme returns the drawable untinted.
    if (isClassicTheme()) {

    } else {
      PorterDuff.Mode mode;
      int color;

      if (isNeonTheme()) {
        // SRC_IN replaces the drawable's color with the per-value color while keeping its alpha
        // shape.
        mode = PorterDuff.Mode.SRC_IN;
        color = cellColor(drawableId);
      } else {
        mode = PorterDuff.Mode.MULTIPLY;
        if (isCellDrawable(drawableId)) {
          // Shade lighter for light themes, darker for dark themes
          boolean darken = themeName.contains("light");
          // For the 2 tile, 0xFF9600FF has value 1.0, so a dark theme's factor 0.7 lowers it to
          // 0.7.
          color =
              shadeColor(cellColor(drawableId), darken ? 1.5f : 0.7f);
        } else {
          color = themeColor();
        }
      }
      // Non-numbered drawables, such as the empty cell, get the unshaded base theme color
      // multiplied in.
      drawable.setColorFilter(color, mode);
    }

    return drawable;
  }

  public int backgroundColor() {
    int c;

    if (isClassicTheme()) {
      c = context.getResources().getColor(R.color.background);
    } else {
      if (isNeonTheme()) {
        c = 0xFF444444;
      } else {
        // For lightgray, 0xFFCCCCCC has value 0.8, so factor 0.9 gives 0.72, about 0xFFB8B8B8.
        if (themeName.contains("light")) {
          c = shadeThemeColor(0.9f);
        } else {
          c = shadeThemeColor(0.5f);
        }
      }
    }
    return c;
  }

  public boolean isCellDrawable(int drawable) {
    for (int d : cellDrawables) {
      if (d == drawable) return true;
    }

    return false;
  }

  public int primaryTextColor() {
    int c;

    if (isClassicTheme()) {
      c = context.getResources().getColor(R.color.text_black);
    } else {
      c = 0xFFEEEEEE;
    }
    return c;
  }

  public int lightTextColor() {
    int c;

    if (isClassicTheme()) {
      c = context.getResources().getColor(R.color.text_white);
    } else {
      c = Color.WHITE;
    }
    return c;
  }

  public int accentTextColor() {
    int c;

    if (isClassicTheme()) {
      c = context.getResources().getColor(R.color.text_brown);
    } else {
      c = Color.WHITE;
    }
    return c;
  }

  public boolean isClassicTheme() {
    // An exact match is required, while isNeonTheme accepts any name containing "neon" and also a
    // null name.
    return themeName != null && themeName.equals("classic");
  }

  public boolean isNeonTheme() {
    return (themeName == null || themeName.contains("neon"));
  }

  public void applyWindowTheme() {
    try {
      // The context must be an AppCompatActivity. Otherwise the cast throws, and it is logged and
      // ignored like any other failure here.
      AppCompatActivity activity = (AppCompatActivity) context;
      // Setting the status bar color only works from Lollipop on, so older versions color just the
      // action bar; the status bar uses a darker shade (0.2) than the action bar (0.4).
      if (isClassicTheme()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          activity.getWindow().setStatusBarColor(0xFF96770D);
        }
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFB79110));
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          activity.getWindow().setStatusBarColor(shadeThemeColor(0.2f));
        }
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(shadeThemeColor(0.4f)));
      }
    } catch (Exception error) {
      // Any failure here, such as a missing support action bar, is logged and the window keeps its
      // current colors.
      Log.e("2048GAME", "Error", error);
    }
  }
}
