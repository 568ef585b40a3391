package com.velnemex.velnemex.photo;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The overlay catalogue, read once from assets/overlays/overlays.json: a list of overlays, each
 * with its id and, for each aspect ratio, the AspectInfo fields. The overlay list shows "no
 * overlay" at index 0 and the catalogue's overlays from index 1 on, in file order.
 */
public class OverlayInfos {
    static final String TAG = "OverlayInfos";
    static final String CATALOGUE = "overlays/overlays.json";

    private static OverlayInfos instance;

    private final Map<Integer, Map<PhotoAspectRatio, AspectInfo>> overlayInfos = new LinkedHashMap<>();
    private final List<Integer> ids = new ArrayList<>();

    public static synchronized OverlayInfos getInstance(Context ctx) {
        if (instance == null) {
            instance = new OverlayInfos(ctx.getApplicationContext());
        }
        return instance;
    }

    private OverlayInfos(Context ctx) {
        try (InputStream in = ctx.getAssets().open(CATALOGUE)) {
            JSONArray overlays = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < overlays.length(); i++) {
                JSONObject overlay = overlays.getJSONObject(i);
                JSONObject aspects = overlay.getJSONObject("aspects");
                Map<PhotoAspectRatio, AspectInfo> aspectInfoMap = new LinkedHashMap<>();
                for (PhotoAspectRatio aspectRatio : PhotoAspectRatio.values()) {
                    JSONObject a = aspects.getJSONObject(aspectRatio.name());
                    AspectInfo aspectInfo = new AspectInfo();
                    aspectInfo.filename = a.getString("filename");
                    aspectInfo.widthPercent = (float) a.optDouble("widthPercent", 0);
                    aspectInfo.heightPercent = (float) a.optDouble("heightPercent", 0);
                    aspectInfo.widthHeightRatio = (float) a.getDouble("widthHeightRatio");
                    aspectInfo.overlayCenterPercentX = (float) a.getDouble("overlayCenterPercentX");
                    aspectInfo.overlayCenterPercentY = (float) a.getDouble("overlayCenterPercentY");
                    aspectInfoMap.put(aspectRatio, aspectInfo);
                }
                ids.add(overlay.getInt("id"));
                overlayInfos.put(overlay.getInt("id"), aspectInfoMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read the overlay catalogue", e);
        }
    }

    /** Overlay id to its placement for each aspect ratio. */
    public Map<Integer, Map<PhotoAspectRatio, AspectInfo>> getOverlayInfos() {
        return overlayInfos;
    }

    /** -1 (no overlay) for index 0 or an index past the last overlay. */
    public int getIdForIndex(int index) {
        if (index < 1 || index > ids.size()) {
            return -1;
        }
        return ids.get(index - 1);
    }

    /** 0 (no overlay) for an id the catalogue doesn't hold. */
    public int getIndexForId(int id) {
        return ids.indexOf(id) + 1;
    }
}
