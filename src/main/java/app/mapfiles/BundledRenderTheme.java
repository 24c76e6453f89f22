package app.mapfiles;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Each constant names an asset file; with an empty prefix the path is used as it stands.
 */
public enum BundledRenderTheme implements XmlRenderTheme {
  ANDROMAPS_CYCLE("", "renderthemes/OAM/andromaps_cycle.xml"),
  ANDROMAPS_HC("", "renderthemes/OAM/andromaps_hc.xml"),
  ANDROMAPS_HIKE("", "renderthemes/OAM/andromaps_hike.xml"),
  ANDROMAPS_LIGHT("", "renderthemes/OAM/andromaps_light.xml"),
  ANDROMAPS_MTB("", "renderthemes/OAM/andromaps_mtb.xml"),
  ELEVATE("", "renderthemes/elevate4/Elevate.xml"),
  ELEMENTS("", "renderthemes/elevate4/Elements.xml");

  public final String themePrefix;
  public final String themePath;

  BundledRenderTheme(String prefix, String path) {
    themePrefix = prefix;
    themePath = path;
  }

  /** load one theme of the themes stored in the assets */
  public static XmlRenderTheme loadTheme(Context c, BundledRenderTheme renderTheme) {
    try {
      return new AssetsRenderTheme(c.getAssets(), renderTheme.themePrefix, renderTheme.themePath);
    } catch (Exception e) {
      Log.w("app-RTh", "error opening rendertheme " + renderTheme.name() + " e=" + e);
      return InternalRenderTheme.DEFAULT;
    }
  }

  // --- XmlRenderTheme Members ---
  //
  @Override
  public XmlRenderThemeMenuCallback getMenuCallback() {
    return null;
  }

  @Override
  public InputStream getRenderThemeAsStream() {
    // The name has a leading slash, so Class.getResourceAsStream resolves it from the root, where
    // the assets folder lies. It returns null when nothing is found there.
    return BundledRenderTheme.class.getResourceAsStream("/assets/" + themePrefix + themePath);
  }

  /** returns the prefix. */
  @Override
  public String getRelativePathPrefix() {
    return themePrefix;
  }

  /** No menu callback is used (getMenuCallback returns null), so none is kept. */
  @Override
  public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
  }

  @Override
  public String toString() {
    return "RenderTheme{" + themePrefix + themePath + '}';
  }

}
