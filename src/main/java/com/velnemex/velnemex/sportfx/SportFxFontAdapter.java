/*
 * Spinner adapter listing a fixed set of font keys, with each row drawing the word Sample in its
 * own typeface loaded from bundled assets. One insertion-ordered map fixes the order, so spinner
 * position i, fontKeys[i], fontValues[i] and fonts[i] all name the same font. getIndexFor and
 * getFontAt translate between a key and that position.
 */
package com.velnemex.velnemex.sportfx;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnemex.velnemex.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SportFxFontAdapter extends ArrayAdapter<String> {
    private static Typeface[] fonts;
    private static List<String> fontKeys;
    private static List<String>  fontValues;

    /**
     * LinkedHashMap keeps insertion order; a plain HashMap would scramble the index alignment the
     * whole class depends on.
     */
    private static LinkedHashMap<String,String> fontList = new LinkedHashMap<>();
    static {
        fontList.put("fridayNightLights", "FNL[AlexSample].ttf");
        fontList.put("raider", "Raiderfont.ttf");
        fontList.put("nimbusSanNovConBla", "NimbusSanNovConDBla.ttf");
        fontList.put("openSans", "Open-Sans-regular.ttf");
        fontList.put("Grinched", "Grinched-2.0.otf");
        fontList.put("InsigniaLT", "insigniaLT.ttf");
        fontList.put("edoRegular", "Edo_Pro.otf");

        fontKeys = new ArrayList<>(fontList.keySet());
        fontValues = new ArrayList<>(fontList.values());

    }

    SportFxFontAdapter(Context ctx) {
        super(ctx, R.layout.sportfx_font_spinner_item, fontList.keySet().toArray(new String[fontList.size()]));
        // The typeface array is static, so each new adapter reloads every font from assets and
        // replaces the shared array.
        fonts = new Typeface[fontList.size()];
        AssetManager assets = ctx.getAssets();
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Typeface.createFromAsset(assets, "sportFxMobile/ui-components/sportfx2/mobile/fonts/"+fontValues.get(i));
        }
    }

    /**
     * Linear search over the keys that returns -1 when the name is not listed; for example,
     * getIndexFor("raider") gives 1.
     */
    public int getIndexFor(String fontName) {
        for (int i=0; i < fontKeys.size(); i++) {
            if (fontKeys.get(i).equals(fontName)) return i;
        }
        return -1;
    }

    public String getFontAt(int i) {
        return fontKeys.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(fonts[position]);
        view.setText("Sample");
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Dropdown rows keep the layout's own text color; only the closed spinner view forces white.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(fonts[position]);
        view.setText(" Sample ");
        return view;
    }
}
