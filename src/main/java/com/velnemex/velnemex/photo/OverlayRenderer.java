/*
 * Fills an SVG overlay template from the app's assets with one game's names, scores, colours,
 * period text and mascot pictures, then draws it onto a photo bitmap. Both render methods look up
 * the overlay's variant for the photo's closest aspect ratio and call loadOverlaySvg. That method
 * parses the asset into a DOM and hands it to enumerateNodes, setNodeMascotHref, setNodeFillColor
 * and scaleNode. It then serialises the DOM back to text for AndroidSVG. The render methods size
 * and centre a rectangle from the variant's percentages and draw the SVG picture into it.
 * Downloaded mascot bitmaps live in a static map shared by all calls, filled by the image resolver
 * and emptied by resetCache.
 */
package com.velnemex.velnemex.photo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.util.TimeUtil;
import com.velnemex.velnemex.util.Typefaces;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Draws the SVG overlays kept under the "overlays" asset folder onto photo bitmaps. Layers tagged
 * with velnemex:layer are first filled with the game's names, scores, colours and mascot
 * images.
 */
public class OverlayRenderer {
    /**
     * Asset subfolder put before each variant's filename, so a filename "score" is opened as
     * "overlays/score.svg".
     */
    static final String OVERLAYS_DIR = "overlays";
    /**
     * Log tag used by every log call in this class.
     */
    static final String TAG = "OverlayInfos";

    /**
     * Process-wide store of bitmaps fetched by the SVG image resolver, keyed by the image URL
     * exactly as written in the href. Every read, write and clear locks on the map itself, and
     * entries stay until resetCache runs.
     */
    static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Forgets every downloaded mascot bitmap so the next render fetches them again; it takes the
     * same lock as the resolver, so a clear can't interleave with a get or put.
     */
    public static void resetCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
    /**
     * Convenience form that keeps both axes of the variant's default centre.
     */
    public static void renderOverlay(Context ctx, int overlayId, int gameId, Bitmap bitmap) {
        // -Float.MAX_VALUE means use the overlay's default center
        renderOverlay(ctx, overlayId, gameId, bitmap, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }
    /**
     * Draws the filled overlay straight onto the given bitmap, which must be mutable for the
     * Canvas. Centre values are fractions of the bitmap's width and height, so 0.5 is the middle.
     * Passing -Float.MAX_VALUE for one axis keeps only that axis's default. A negative id, unknown
     * id, load failure or render failure returns without a result; render failures are logged.
     */
    public static void renderOverlay(Context ctx, int overlayId, int gameId, Bitmap bitmap, float overlayCenterPercentX, float overlayCenterPercentY) {
        // Any negative id draws nothing and skips the asset and data lookups entirely.
        if (overlayId < 0) return;
        OverlayInfos overlayInfos = OverlayInfos.getInstance(ctx);
        // Per-overlay table of variants, one per supported aspect ratio; an id with no entry is
        // logged and ignored.
        Map<PhotoAspectRatio, AspectInfo> aspectInfoMap = overlayInfos.getOverlayInfos().get(overlayId);
        if (aspectInfoMap == null) {
            Log.e(TAG, "unsupported overlayId: " + overlayId);
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float bitmapAspectRatio = (float) bitmapWidth / (float) bitmapHeight;
        // Snaps the photo to the nearest supported ratio, so a 4000x3000 photo (1.333) uses
        // whichever variant was made for the ratio closest to that.
        PhotoAspectRatio photoAspectRatio = PhotoAspectRatio.getClosest(bitmapAspectRatio);
        AspectInfo aspectInfo = aspectInfoMap.get(photoAspectRatio);

        if (overlayCenterPercentX == -Float.MAX_VALUE) {
            overlayCenterPercentX = aspectInfo.overlayCenterPercentX;
        }
        if (overlayCenterPercentY == -Float.MAX_VALUE) {
            overlayCenterPercentY = aspectInfo.overlayCenterPercentY;
        }
        // Variant filenames carry no extension; ".svg" is added here.
        String filePath = OVERLAYS_DIR + File.separator + aspectInfo.filename + ".svg";
        SVG svg ;
        try {
            // Parsing, data filling and resolver set-up all happen in loadOverlaySvg; it returns
            // null when the API is missing or anything fails, and it has already logged why.
            svg = loadOverlaySvg (filePath, ctx, gameId);
        } catch (Exception e) {
            Log.e(TAG, "renderOverlay couldn't load svg asset", e);
            return;
        }
        if (svg == null) {
            return;
        }
        try {
            // Sprite size comes from one bitmap dimension and the variant's ratio. Example: a
            // 1000x750 bitmap with widthPercent 0.5 and ratio 0.4 gives a 500 wide, 200 high
            // sprite.
            float xyRatio = aspectInfo.widthHeightRatio;
            float spriteWidth;
            float spriteHeight;
            // A positive widthPercent wins; otherwise heightPercent drives the size and the width
            // is derived by dividing, so a zero ratio there would give an infinite width.
            if (aspectInfo.widthPercent > 0) {
                spriteWidth = bitmapWidth * aspectInfo.widthPercent;
                spriteHeight = spriteWidth * xyRatio;
            }
            else {
                spriteHeight = bitmapHeight * aspectInfo.heightPercent;
                spriteWidth = spriteHeight / xyRatio;
            }

            // The rectangle starts at the origin and is shifted so its centre lands on the
            // requested point. With the 500x200 sprite above and centre (0.5, 0.8) it moves to
            // left 250, top 500, ending at 750, 700.
            RectF rectF = new RectF(0,0, spriteWidth,spriteHeight);
            rectF.offset(bitmapWidth * overlayCenterPercentX - spriteWidth * .5f,
                    bitmapHeight * overlayCenterPercentY - spriteHeight * .5f);

            Canvas bmpCanvas = new Canvas(bitmap);
            // drawPicture stretches the recorded picture to fill rectF, so the variant's ratio,
            // not the SVG's own size, sets the final proportions.
            bmpCanvas.drawPicture(svg.renderToPicture(), rectF);
        } catch (Exception e) {
            Log.e(TAG, "renderOverlay couldn't render svg asset", e);
        }
    }

    /**
     * Same sizing and drawing as renderOverlay, and the passed bitmap is still drawn on. It also
     * returns a new ARGB_8888 bitmap holding the photo region under the overlay. Every failure
     * path returns null. There is no overload with default centres, so callers pass
     * -Float.MAX_VALUE themselves to keep a default.
     */
    public static Bitmap renderClippedOverlay(Context ctx, int overlayId, int gameId, Bitmap bitmap, float overlayCenterPercentX, float overlayCenterPercentY) {
        // Negative id means no overlay and no clipped image.
        if (overlayId < 0) return null;
        OverlayInfos overlayInfos = OverlayInfos.getInstance(ctx);
        Map<PhotoAspectRatio, AspectInfo> aspectInfoMap = overlayInfos.getOverlayInfos().get(overlayId);
        if (aspectInfoMap == null) {
            Log.e(TAG, "unsupported overlayId: " + overlayId);
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float bitmapAspectRatio = (float) bitmapWidth / (float) bitmapHeight;
        PhotoAspectRatio photoAspectRatio = PhotoAspectRatio.getClosest(bitmapAspectRatio);
        AspectInfo aspectInfo = aspectInfoMap.get(photoAspectRatio);

        if (overlayCenterPercentX == -Float.MAX_VALUE) {
            overlayCenterPercentX = aspectInfo.overlayCenterPercentX;
        }
        if (overlayCenterPercentY == -Float.MAX_VALUE) {
            overlayCenterPercentY = aspectInfo.overlayCenterPercentY;
        }
        // Asset path built the same way as in renderOverlay.
        String filePath = OVERLAYS_DIR + File.separator + aspectInfo.filename + ".svg";
        SVG svg;
        try {
            // Returns null to the caller for the same missing-API or failure cases as
            // renderOverlay.
            svg = loadOverlaySvg(filePath, ctx, gameId);
        } catch (Exception e) {
            Log.e(TAG, "renderClippedOverlay couldn't load svg asset", e);
            return null;
        }
        if (svg == null) {
            return null;
        }
        try {
            float xyRatio = aspectInfo.widthHeightRatio;
            float spriteWidth;
            float spriteHeight;
            if (aspectInfo.widthPercent > 0) {
                spriteWidth = bitmapWidth * aspectInfo.widthPercent;
                spriteHeight = spriteWidth * xyRatio;
            } else {
                spriteHeight = bitmapHeight * aspectInfo.heightPercent;
                spriteWidth = spriteHeight / xyRatio;
            }

            // Same centring as renderOverlay; these coordinates also pick the region copied out
            // below.
            RectF dstRectF = new RectF(0, 0, spriteWidth, spriteHeight);
            dstRectF.offset(bitmapWidth * overlayCenterPercentX - spriteWidth * .5f,
                    bitmapHeight * overlayCenterPercentY - spriteHeight * .5f);

            Canvas bmpCanvas = new Canvas(bitmap);
            bmpCanvas.drawPicture(svg.renderToPicture(), dstRectF);

            // Float sizes are truncated, so a 500.6 by 200.9 sprite yields a 500x200 result; a
            // sprite under one pixel in either direction makes createBitmap throw, which the catch
            // turns into null.
            Bitmap clippedBitmap = Bitmap.createBitmap((int) spriteWidth, (int) spriteHeight, Bitmap.Config.ARGB_8888);

            // Source and destination rectangles are truncated separately, and drawBitmap scales
            // the source into the whole new bitmap, so a one-pixel difference between them is
            // absorbed by scaling.
            new Canvas(clippedBitmap).drawBitmap(bitmap,
                    new Rect((int) dstRectF.left, (int) dstRectF.top, (int)dstRectF.right, (int)dstRectF.bottom),
                    new Rect(0,0,clippedBitmap.getWidth(), clippedBitmap.getHeight()),
                    null);

            return clippedBitmap;
        } catch (Exception e) {
            Log.e(TAG, "renderClippedOverlay couldn't render svg asset", e);
        }
        return null;
    }

    /**
     * Sets or replaces the fill attribute of an element, writing the colour as a hex string after
     * dropping the first two hex digits of the ARGB value. Example: Color.DKGRAY, 0xFF444444,
     * becomes "ff444444" and then "#444444". The node must be an Element, because of the cast.
     */
    static void setNodeFillColor(Node node, int argb) {
        Document document = node.getOwnerDocument();
        Attr attr = document.createAttribute("fill"); // set fill
        attr.setNodeValue("#" + Integer.toHexString(argb).substring(2)); // strip off alpha
        ((Element) node).setAttributeNode(attr);
    }

    /**
     * Scales an element by post-multiplying its matrix(...) transform. A node with no transform
     * attribute, or one not written as matrix(...), is left unchanged.
     */
    static void scaleNode(Node node, float sx, float sy) {
        Attr attr = (Attr) node.getAttributes().getNamedItem("transform"); // find the transform matrix
        if (attr == null) return;
        String value = attr.getValue();
        if (!TextUtils.isEmpty(value) && value.startsWith("matrix(")) {
            // Strips "matrix(" and the closing parenthesis, leaving the six numbers.
            value = value.substring(7, value.length() - 1);
            // Scanner splits on whitespace in US format, so comma-separated numbers make nextFloat
            // throw, and loadOverlaySvg then drops the whole overlay.
            Scanner scanner = new Scanner(value);
            scanner.useLocale(Locale.US);
            float[] matrixElements = new float[9];
            // The six numbers fill the first six slots of a 3x3 array, with the last slot set to
            // 1, and the same six slots are written back below.
            for (int i = 0; i < 6; ++i) matrixElements[i] = scanner.nextFloat();
            matrixElements[8] = 1;
            Matrix matrix = new Matrix();
            matrix.setValues(matrixElements);
            // postScale multiplies slots 0 to 2 by sx and slots 3 to 5 by sy, so the 0.7 used for
            // "W" shrinks the first three values to 70%.
            matrix.postScale(sx, sy);
            matrix.getValues(matrixElements);
            attr.setValue(String.format(Locale.US, "matrix(%f %f %f %f %f %f)", matrixElements[0], matrixElements[1],
                    matrixElements[2], matrixElements[3], matrixElements[4], matrixElements[5], matrixElements[6]));
        }
    }

    /**
     * Points an image element at the team's mascot picture. Only the first entry of the id list is
     * used, and only when it is an Integer. An empty or null list, a non-Integer first entry or a
     * failed URL lookup leaves the node unchanged and returns null. The caller treats a non-empty
     * return as "team has a mascot", which blanks that team's varsity letter text.
     */
    static String setNodeMascotHref(Node node, SSAPI api, ArrayList teamPictureIds) {
        String href = null;
        if (teamPictureIds != null && teamPictureIds.size() > 0 &&
                teamPictureIds.get(0) instanceof Integer) {
            Integer teamPictureId = (Integer) teamPictureIds.get(0);
            if (teamPictureId != null) {
                // This lookup is keyed by teamPictureId alone, not by the game id.
                Map params = new HashMap();
                params.put("teamPictureId", teamPictureId);
                href = api.collectionMan.getValueAsString("teamPicture/max90Url", params);
            }
        }
        if (href != null) {
            Document document = node.getOwnerDocument();
            // The attribute is created under its literal prefixed name, in the same way the layer
            // attributes are matched by literal name elsewhere.
            Attr attr = document.createAttribute("xlink:href"); // set image link
            attr.setNodeValue(href);
            ((Element) node).setAttributeNode(attr);
        }
        return href;
    }

    /**
     * Recolours elements of the given tag by their velnemex:layer key. Elements without the key
     * and unknown keys are left as in the asset. Name backgrounds take the team's color1; score
     * and period backgrounds are fixed dark grey.
     */
    static void enumerateNodes(Document document, final String nodeName, SSAPI api, Map params) {
        // Collects every element with this literal tag name in document order, so prefixed tags
        // such as "svg:path" are not matched.
        NodeList nodes = document.getElementsByTagName(nodeName);
        if (nodes == null) {
            return;
        }
        int nNodes = nodes.getLength();
        for (int i = 0; i < nNodes; ++i) {
            Node node = nodes.item(i);
            // Elements without a layer key keep their asset colours.
            Node attr = node.getAttributes().getNamedItem("velnemex:layer");
            if (attr == null) continue;
            String layerKey = attr.getNodeValue();
            // Name backgrounds read the team's color1 through the same gameId params as every
            // other lookup.
            switch (layerKey) {
                case "awaynamebg":
                    setNodeFillColor(node, api.collectionMan.getValueAsColor("game/awayTeam/color1",
                            (Map<String,Object>)params));
                    break;
                case "homenamebg":
                    setNodeFillColor(node, api.collectionMan.getValueAsColor("game/homeTeam/color1",
                            (Map<String,Object>)params));
                    break;
                case "awayscorebg":
                case "homescorebg":
                case "periodbg":
                    // Score and period backgrounds are the same fixed colour for every game.
                    setNodeFillColor(node, Color.DKGRAY);
                    break;
            }
        }
    }

    /**
     * Builds a renderable SVG for one game from an overlay asset. The steps run in this order:
     * load and parse the asset, recolour shapes, set mascot images, fill text layers, serialise,
     * parse with AndroidSVG, then register the image and font resolver. Returns null when the
     * application has no API object or when any step throws, and logs the reason.
     */
    protected static SVG loadOverlaySvg(final String filePath, final Context ctx, final int gameId) {
        AssetManager assetManager = ctx.getAssets();
        // Only gameId goes in here, and every collectionMan lookup below gets this map, so all
        // "game/..." paths refer to this game.
        final Map params = new HashMap();
        params.put("gameId", gameId);
        VelneMexApplication app = (VelneMexApplication)VelneMexApplication.getInstance(ctx);
        final SSAPI api = app.getApi();
        if (null == api) {
            Log.e(TAG, "SSAPI is null in loadOverlaySvg");
            return null;
        }
        try {
            // The parser is not namespace aware by default, so "velnemex:layer" is matched by
            // its literal qualified name. Any exception from here to the end drops the whole
            // overlay and returns null.
            InputStream assetStream = assetManager.open(filePath);
            // The stream is closed in the finally block even when parsing throws.
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(assetStream));
            } finally {
                assetStream.close();
            }
            // Shapes are recoloured first. The image pass must come before the text pass because
            // it sets the mascot flags that the letter cases read.
            enumerateNodes(document, "path", api, params);
            enumerateNodes(document, "rect", api, params);
            // Set only when the mascot lookup returned a non-empty URL.
            boolean awayHasMascot = false, homeHasMascot = false;

            // Image elements keyed "awaymascotimage" or "homemascotimage" get their team's mascot
            // URL; any other key is left alone.
            NodeList nodes = document.getElementsByTagName("image");
            if (nodes != null) {
                int nNodes = nodes.getLength();
                for (int i = 0; i < nNodes; ++i) {
                    Node node = nodes.item(i);
                    Node attr = node.getAttributes().getNamedItem("velnemex:layer");
                    if (attr == null) continue;
                    String layerKey = attr.getNodeValue();
                    switch (layerKey) {
                        case "awaymascotimage":
                            String href = setNodeMascotHref(node, api,
                                    (ArrayList)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds",
                                            (Map<String,Object>)params));
                            // A non-empty href marks the away team as having a mascot picture,
                            // which later blanks its letter layers.
                            if (!TextUtils.isEmpty(href)) {
                                awayHasMascot = true;
                            }
                            break;
                        case "homemascotimage":
                            href = setNodeMascotHref(node, api,
                                    (ArrayList)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds",
                                            (Map<String,Object>)params));
                            if (!TextUtils.isEmpty(href)) {
                                homeHasMascot = true;
                            }
                            break;
                    }
                }
            }

            // Every text element with a layer key is rewritten below; those without a key keep
            // their asset text.
            NodeList textList = document.getElementsByTagName("text");
            if (textList == null) return null;
            int nTextBoxes = textList.getLength();
            for (int i = 0; i < nTextBoxes; ++i) {
                Node textNode = textList.item(i);
                Attr attr = (Attr) textNode.getAttributes().getNamedItem("velnemex:layer");
                if (attr == null) continue;

                String layerKey = attr.getNodeValue();
                // The value -1 means no width limit; a missing or non-integer
                // velnemex:maxTextWidth keeps it.
                int maxTextWidth = -1;
                attr = (Attr) textNode.getAttributes().getNamedItem("velnemex:maxTextWidth");
                if (attr != null) {
                    try {
                        maxTextWidth = Integer.parseInt(attr.getValue());
                    } catch (Exception e) {
                        maxTextWidth = -1;
                    }
                }
                // The character budget is set only when both width and font-size parse as plain
                // integers, so a font-size such as "20px" fails parsing and leaves text
                // untruncated. Example: width 120 at font-size 20 gives 120 / 12, which is 10
                // characters.
                int maxTextCharacters = -1;
                if (maxTextWidth != -1) {
                    int fontSize = -1;
                    attr = (Attr) textNode.getAttributes().getNamedItem("font-size");
                    if (attr != null) {
                        try {
                            fontSize = Integer.parseInt(attr.getValue());
                        } catch (Exception e) {
                            fontSize = -1;
                        }
                        if (fontSize != -1) {
                            // a character is taken to be about 0.6 of the font size wide
                            maxTextCharacters = (int) ((float) maxTextWidth / (0.6f * (float) fontSize));
                        }
                    }
                }
                // The flag is set when the last score update time, or the start time if there is
                // none, parses to a moment later than now; score layers are then left empty
                // instead of showing a number. A missing or unparsable date leaves it false. The
                // flag is recomputed for every text node.
                boolean gameAlreadyFinished = false;
                String dateString = api.collectionMan.getValueAsString("game/lastScore/updateDateTime",
                        (Map<String,Object>)params);
                if (dateString == null || dateString.length() == 0) {
                    dateString = api.collectionMan.getValueAsString("game/startDateTime",
                            (Map<String,Object>)params);
                }
                if (dateString != null) {
                    // Dates are read in "yyyy-MM-dd HH:mm:ss" form as UTC.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar calendar = Calendar.getInstance();
                    Calendar now = Calendar.getInstance();
                    try {
                        calendar.setTime(dateFormatter.parse(dateString));
                        if (calendar.after(now)) {
                            gameAlreadyFinished = true;
                        }
                    } catch (Exception e) {

                    }
                }
                // Suffixes pick the fill: "c2" takes the team's color2, "1f" and "fc" take
                // color1's foregroundColor, and unsuffixed keys keep the asset's fill.
                switch (layerKey) {
                    case "awayname":
                        String teamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", (Map<String, Object>) params);
                        // With the 10-character budget above, a 14-character name keeps its first
                        // 10 characters and gets "..." added, so it ends up 13 characters long.
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        break;
                    case "awaynamec2":
                        teamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    case "awayname1f":
                        teamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    case "homename":
                        teamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        break;
                    case "homenamec2":
                        teamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    case "homename1f":
                        teamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && teamName != null && teamName.length() > maxTextCharacters) {
                            teamName = teamName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(teamName);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    // The letter is blanked when missing or when a mascot picture was set. A "W"
                    // is narrowed to 70% through scaleNode. The outside letter is filled with
                    // color2 and the inside letter with color1.
                    case "awayletteroutside": {
                        String letter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", (Map<String,Object>)params);
                        if (letter == null || awayHasMascot) letter = "";
                        textNode.setTextContent(letter);
                        if ("W".equals(letter)) {
                            scaleNode(textNode, 0.7f, 1f);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    }
                    // Acronym layers without the "fc" suffix are never truncated.
                    case "awayacronymc2": {
                        String acronym = api.collectionMan.getValueAsString("game/awayTeam/acronymTeamName", (Map<String, Object>) params);
                        textNode.setTextContent(acronym);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "awayletterinside": {
                        String letter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", (Map<String,Object>)params);
                        if (letter == null || awayHasMascot) letter = "";
                        textNode.setTextContent(letter);
                        if ("W".equals(letter)) {
                            scaleNode(textNode, 0.7f, 1f);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color1",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "awayacronym": {
                        String acronym = api.collectionMan.getValueAsString("game/awayTeam/acronymTeamName", (Map<String, Object>) params);
                        textNode.setTextContent(acronym);
                        break;
                    }
                    case "awayacronymfc": {
                        String acronym = api.collectionMan.getValueAsString("game/awayTeam/acronymTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && acronym != null && acronym.length() > maxTextCharacters) {
                            acronym = acronym.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(acronym);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    }
                    // A missing score shows as "0" unless the flag above blanks it.
                    case "awayscore": {
                        String score = api.collectionMan.getValueAsString("game/lastScore/awayTeamScore", (Map<String,Object>)params);
                        if (score == null) score = "0";
                        if (gameAlreadyFinished) {
                            textNode.setTextContent("");
                        } else {
                            textNode.setTextContent(score);
                        }
                        break;
                    }
                    case "awayscorefc": {
                        String score = api.collectionMan.getValueAsString("game/lastScore/awayTeamScore", (Map<String,Object>)params);
                        if (score == null) score = "0";
                        if (gameAlreadyFinished) {
                            textNode.setTextContent("");
                        } else {
                            textNode.setTextContent(score);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    }
                    // Falls back from mascot1 to mascot2 to an empty string, then truncates like
                    // the names.
                    case "awaymascot": {
                        String mascotName = api.collectionMan.getValueAsString("game/awayTeam/mascot1", (Map<String,Object>)params);
                        if (mascotName == null) {
                            mascotName = api.collectionMan.getValueAsString("game/awayTeam/mascot2", (Map<String, Object>) params);
                            if (mascotName == null) {
                                mascotName = "";
                            }
                        }
                        if (maxTextCharacters != -1 && mascotName != null && mascotName.length() > maxTextCharacters) {
                            mascotName = mascotName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(mascotName);
                        break;
                    }
                    // Home letters follow the same rules as the away ones, using the home team's
                    // mascot flag and colours.
                    case "homeletterinside": {
                        String letter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", (Map<String,Object>)params);
                        if (letter == null || homeHasMascot) letter = "";
                        textNode.setTextContent(letter);
                        if ("W".equals(letter)) {
                            scaleNode(textNode, 0.7f, 1f);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color1",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "homeacronymc2": {
                        String acronym = api.collectionMan.getValueAsString("game/homeTeam/acronymTeamName", (Map<String, Object>) params);
                        textNode.setTextContent(acronym);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "homeletteroutside": {
                        String letter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", (Map<String,Object>)params);
                        if (letter == null || homeHasMascot) letter = "";
                        textNode.setTextContent(letter);
                        if ("W".equals(letter)) {
                            scaleNode(textNode, 0.7f, 1f);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color2",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "homeacronym": {
                        String acronym = api.collectionMan.getValueAsString("game/homeTeam/acronymTeamName", (Map<String, Object>) params);
                        textNode.setTextContent(acronym);
                        break;
                    }
                    case "homeacronymfc": {
                        String acronym = api.collectionMan.getValueAsString("game/homeTeam/acronymTeamName", (Map<String, Object>) params);
                        if (maxTextCharacters != -1 && acronym != null && acronym.length() > maxTextCharacters) {
                            acronym = acronym.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(acronym);
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    }
                    // Same rules as the away score, reading the home team's score.
                    case "homescore": {
                        String score = api.collectionMan.getValueAsString("game/lastScore/homeTeamScore", (Map<String,Object>)params);
                        if (score == null) score = "0";
                        if (gameAlreadyFinished) {
                            textNode.setTextContent("");
                        } else {
                            textNode.setTextContent(score);
                        }
                        break;
                    }
                    case "homescorefc": {
                        String score = api.collectionMan.getValueAsString("game/lastScore/homeTeamScore", (Map<String,Object>)params);
                        if (score == null) score = "0";
                        if (gameAlreadyFinished) {
                            textNode.setTextContent("");
                        } else {
                            textNode.setTextContent(score);
                        }
                        setNodeFillColor(textNode, api.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor",
                                (Map<String, Object>) params));
                        break;
                    }
                    case "homemascot": {
                        String mascotName = api.collectionMan.getValueAsString("game/homeTeam/mascot1", (Map<String,Object>)params);
                        if (mascotName == null) {
                            mascotName = api.collectionMan.getValueAsString("game/homeTeam/mascot2", (Map<String, Object>) params);
                            if (mascotName == null) {
                                mascotName = "";
                            }
                        }
                        if (maxTextCharacters != -1 && mascotName != null && mascotName.length() > maxTextCharacters) {
                            mascotName = mascotName.substring(0, maxTextCharacters) + "...";
                        }
                        textNode.setTextContent(mascotName);
                        break;
                    }
                    // Normally shows the game progress text; it switches to a start time when the
                    // reference date lies ahead of now.
                    case "period":
                        String periodText = api.getGameProgress(gameId).periodDisplay();
                        boolean bPeriodTextIncludesStartTime = false;

                        // The reference date is re-read here with the same score-update-then-start
                        // fallback used for the flag above.
                        dateString = api.collectionMan.getValueAsString("game/lastScore/updateDateTime",
                                (Map<String,Object>)params);
                        if (dateString == null || dateString.length() == 0) {
                            dateString = api.collectionMan.getValueAsString("game/startDateTime",
                                    (Map<String,Object>)params);
                        }
                        if (dateString != null) {
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Calendar startDateTime = Calendar.getInstance();
                            Calendar currentDateTime = Calendar.getInstance();
                            try {
                                startDateTime.setTime(dateFormatter.parse(dateString));
                                if (startDateTime.after(currentDateTime)) {
                                    // The day difference picks the wording: 0 gives "Today", 1
                                    // gives "Tomorrow", 2 to 5 give a US weekday abbreviation such
                                    // as "Sat", and larger gaps give a month abbreviation and day
                                    // followed by a comma, in the device locale.
                                    int days = TimeUtil.getDiffInDays(currentDateTime.getTime(), startDateTime.getTime());
                                    String dateForm = "";
                                    if(days==0){
                                        dateForm = "Today";
                                    } else if(days==1){
                                        dateForm = "Tomorrow";
                                    } else if (days<6){
                                        dateForm = new SimpleDateFormat("E", Locale.US).format(startDateTime.getTime());
                                    } else {
                                        dateForm = new SimpleDateFormat("MMM d").format(startDateTime.getTime()) + ",";
                                    }
                                    // The time is added in US 12-hour form, giving for example
                                    // "Tomorrow 7:30PM".
                                    dateForm = dateForm + " " +new SimpleDateFormat("h:mma", Locale.US).format(startDateTime.getTime());
                                    periodText = dateForm;
                                    bPeriodTextIncludesStartTime = true;
                                }
                            } catch (Exception e) {

                            }
                        }
                        if (bPeriodTextIncludesStartTime) {
                            textNode.setTextContent(periodText);
                        } else {
                            textNode.setTextContent(periodText);
                        }
                        break;
                    // An unrecognised key is logged, and the element keeps the text from the
                    // asset.
                    default:
                        Log.e(TAG, "Unknown overlay text property: " + layerKey);
                        break;
                }
            }
            // The edited DOM is written back to XML text with a default Transformer so that
            // AndroidSVG can parse it from a String.
            DOMSource source = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(source, result);
            final SVG svg = SVG.getFromString(writer.toString());
            final Context context = ctx;
            // The resolver is registered through the static SVG method. It handles the image hrefs
            // and font families met while the SVG is rendered, which happens in the callers'
            // renderToPicture.
            SVG.registerExternalFileResolver(new SVGExternalFileResolver(){
                @Override
                public boolean isFormatSupported(String mediaType) {
                    return true;
                }
                @Override
                public Bitmap resolveImage(String filename) {
                    try {
                        Bitmap bmp = null;
                        String key = filename;
                        synchronized (cache) {
                            bmp = cache.get(key);
                        }
                        if (bmp != null) return bmp;
                        URL url = new URL(filename);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        try {
                            connection.setDoInput(true);
                            connection.connect();
                            // The stream and then the connection are closed in finally blocks,
                            // even when decoding throws.
                            InputStream in = connection.getInputStream();
                            try {
                                bmp = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                        } finally {
                            connection.disconnect();
                        }
                        synchronized (cache) {
                            // Stored under the exact href, so later renders of any overlay showing
                            // the same picture skip the download until resetCache.
                            cache.put(key, bmp);
                        }
                        return bmp;
                    } catch(Exception e) {
                        Log.e(TAG, "Unable to load bitmap from url", e);
                    }
                    return super.resolveImage(filename);
                }
                @Override
                public Typeface resolveFont(String fontFamily, int fontWeight,
                                            String fontStyle) {
                    if (fontFamily != null) {
                        if (fontFamily.contains("CollegiateSSOutside")) {
                            return Typefaces.get(context, "fonts/CollegiateSSOutside-Regular.ttf");
                        } else if (fontFamily.contains("CollegiateSSInside")) {
                            return Typefaces.get(context, "fonts/CollegiateSSInside-Regular.ttf");
                        }
                    }
                    return super.resolveFont(fontFamily, fontWeight, fontStyle);
                }
            });
            // Returned after the resolver is registered, so rendering it resolves mascot images
            // and fonts through that resolver.
            return svg;
        } catch(Exception e) {
            // Any failure from opening the asset through resolver registration ends here, and the
            // caller gets null.
            Log.e(TAG, "Unable to read overlay svg", e);
        }
        return null;
    }
}
