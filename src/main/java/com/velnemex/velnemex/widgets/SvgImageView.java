/*
 * Shows an SVG from a raw resource, rendered at the view's exact size. loadSVG reads the file as
 * text, swaps each placeholder registered through setVar for its value, and parses the result.
 * update then sets the document size to the view's width and height and shows the rendering as a
 * PictureDrawable. Rendering happens on each size change or when redraw() is called.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SvgImageView extends ImageView{
  private final static String TAG = "SvgImageView";

  protected SVG svg;
  /**
   * Plain text substitutions applied in HashMap order before parsing, so they only affect loads
   * made after setVar.
   */
  protected HashMap<String, String> vars = new HashMap<>();

  // LOAD ------------------------------------------------------------------------------------------------------------------------------------------------------

  public SvgImageView(Context context) {
    super(context);
    init(context);
  }

  public SvgImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SvgImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  protected void init(Context context) {

    // Disable hardware rendering.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  public void setVar(String key, String value){
    vars.put(key, value);
  }

  public boolean loadSVG(int id) {
    InputStream contents = getResources().openRawResource(id);

    byte buffer[];
    try {
      buffer = new byte[contents.available()];
      contents.read(buffer);
    }
    catch (IOException e){
      Log.e(TAG, "Unable to read SVG id " + id + " :: " + e);
      return false;
    }
    finally {
      try {
        contents.close();
      }
      catch (IOException e){
        Log.e(TAG, "Unable to close SVG id " + id + " :: " + e);
      }
    }
    String str = new String(buffer);

    // Each key is replaced literally wherever it appears, including inside tags and attributes, so
    // a key must not occur by chance in the SVG text.
    for (String key : vars.keySet())
      str = str.replace(key, vars.get(key));

    try {
      svg = SVG.getFromString(str);
    }
    catch (SVGParseException e) {
      Log.e(TAG, "Unable to parse SVG id " + id + " :: " + e);
      return false;
    }

    return true;
  }

  // DRAW ------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    update(w, h);
  }

  /**
   * Needed after loadSVG on a view that is already laid out, since onSizeChanged will not fire
   * again to render the new SVG.
   */
  public void redraw(){
    update(getWidth(), getHeight());
  }

  protected void update(final int width, final int height) {
    // Skips rendering before an SVG is loaded or while either dimension is zero.
    if (svg != null && width > 0 && height > 0) {
      svg.setDocumentWidth(width);
      svg.setDocumentHeight(height);
      setImageDrawable(new PictureDrawable(svg.renderToPicture()));
    }
  }
}
