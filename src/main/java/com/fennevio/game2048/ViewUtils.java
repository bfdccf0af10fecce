/*
 * Static helpers that build progress dialogs, wrap HTML text in a scrolling view with clickable
 * links, and tint drawables and menu icons.
 */
package com.fennevio.game2048;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

public class ViewUtils {
  public static ProgressDialog createProgressDialog(Context context,
                                                    CharSequence title,
                                                    CharSequence message,
                                                    boolean horizSpinner,
                                                    boolean cancelable) {
    // The horizSpinner flag asks for a horizontal bar, whose progress is unknown.
    ProgressDialog dialog = new ProgressDialog(context);
    dialog.setProgressStyle(horizSpinner ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
    dialog.setTitle(title);
    dialog.setMessage(message);
    // The indeterminate setting follows the same flag, so only the horizontal style is made
    // indeterminate.
    dialog.setIndeterminate(horizSpinner);
    dialog.setCancelable(cancelable);
    return dialog;
  }

  public static ScrollView createScrollViewFromResource(Context context, int resource) {
    String htmlText = context.getResources().getString(resource);
    return createScrollView(context, htmlText);
  }

  public static ScrollView createScrollView(Context context, String htmlText) {
    TextView textView = new TextView(context);
    // Html.fromHtml turns the markup into styled text, and LinkMovementMethod below makes its
    // links respond to taps.
    textView.setText(Html.fromHtml(htmlText));
    textView.setLinkTextColor(context.getResources().getColor(R.color.link));
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    // setPadding takes raw pixels, so this padding does not scale with screen density, unlike the
    // 19sp text size.
    int p = 40;
    textView.setPadding(p, p, p, p);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
    textView.setSingleLine(false);
    ScrollView scrollView = new ScrollView(context);
    scrollView.addView(textView);
    return scrollView;
  }

  public static void tintDrawable(Drawable icon, @ColorInt int color) {
    if (icon != null) {
      // mutate gives this drawable its own state, so the color filter does not tint other
      // drawables loaded from the same resource.
      icon.mutate();
      icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

  }

  /**
   * The item must not be null; an item without an icon is left unchanged, since tintDrawable
   * ignores a null icon.
   */
  public static void tintMenuItem(MenuItem item, @ColorInt int color) {
    Drawable icon = item.getIcon();
    tintDrawable(icon, color);
  }

}
