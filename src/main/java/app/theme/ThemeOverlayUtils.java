package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.pritevik.bridge.R;

import themecontext.ThemeContextWrapper;

/**
 * Each array holds the attributes read by one obtainStyledAttributes call, and the index passed to
 * getResourceId must match the position here.
 */
public abstract class ThemeOverlayUtils {
  public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};
  public static final int[] themeAttrs =
      new int[] {android.R.attr.theme, R.attr.theme};

  // Wraps the context with the theme overlay unless none is set or it is already applied.
  public static Context wrapContext(
      Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
    int themeId;
    TypedArray overlayAttributes =
        context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
    // A resource id of 0 means no overlay was set, and the context is then returned unchanged.
    int overlayId = overlayAttributes.getResourceId(0, 0);
    overlayAttributes.recycle();
    // This check stops a second wrapper being stacked for an overlay that is already applied.
    boolean isThemeOverlayEquivalent =
        (context instanceof ThemeContextWrapper)
            && ((ThemeContextWrapper) context).themeResId == overlayId;
    if (overlayId == 0 || isThemeOverlayEquivalent) {
      return context;
    }
    TypedArray themeAttributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
    int androidThemeId = themeAttributes.getResourceId(0, 0);
    int appThemeId = themeAttributes.getResourceId(1, 0);
    themeAttributes.recycle();
    // android:theme takes precedence over the app theme attribute when both are set.
    if (androidThemeId != 0) {
      themeId = androidThemeId;
    } else {
      themeId = appThemeId;
    }
    Context frameworkWrapper = new ThemeContextWrapper(context, overlayId);
    if (themeId != 0) {
      // Forcing the view's own theme makes its values override those from the overlay.
      frameworkWrapper.getTheme().applyStyle(themeId, true);
    }
    return frameworkWrapper;
  }
}
