/*
 * Horizontal scrolling tab bar built from a list of maps, one per item, each holding an icon
 * drawable or a title plus width and margin hints. setMenuTitles creates a clickable LinearLayout
 * for each map and stores it back under "layout". onMeasure turns the width hints into pixels and
 * stores them under "width". setSelectedButton and refreshSelectedButton read those widths to
 * place a slider bar under the selected item and recolor it. Selection only shows after a measure
 * pass, and clicks are reported without changing the selection.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.UIManager;

import java.util.ArrayList;
import java.util.Map;

public class SlideMenu extends LinearLayout implements View.OnClickListener{

    /**
     * Tags set on each item's icon or title view so setItemEnabled can find it with
     * findViewWithTag.
     */
    private final static int ICON_VIEW_TAG = 100;
    private final static int TEXT_VIEW_TAG = 101;

    private String TAG  = getClass().getSimpleName();

    public interface OnSlideMenuListener {
        public abstract void OnMenuItemSelected(int menuID);
    }
    protected UIManager uiMan;
    /**
     * Holds the caller's maps as they are; each map gains "layout" and "width" entries.
     */
    ArrayList menuItems = new ArrayList();
    OnSlideMenuListener listener = null;
    HorizontalScrollView horizScroll;
    LinearLayout innerLayout;
    View slider;

    /**
     * -1 means nothing is selected. prevItem is the item that setSelectedButton dims when the
     * selection changes.
     */
    int selectedItem = -1;
    int prevItem = 0;
    /**
     * Size from the last onMeasure; w stays 0 until the first measure pass.
     */
    int w = 0;
    int h = 0;

    FrameLayout layoutView = null;
    int highlightColor = Color.argb(0xff, 240, 240, 240);
    int disabledColor = Color.argb(0xff, 140, 140, 140);

    boolean animating = false;

    public SlideMenu(Context context) {
        super(context);
        init(context);
    }
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        uiMan = UIManager.getUiMan(uiMan);

        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The scroll view is inflated without attaching, then added below as the only child. Its
        // frame holds innerLayout for the items and slider for the highlight bar.
        horizScroll = (HorizontalScrollView)inflater.inflate(R.layout.slide_menu_layout_2, this, false);

        layoutView = (FrameLayout)horizScroll.findViewById(R.id.frameLayout);

        innerLayout = (LinearLayout)layoutView.findViewById(R.id.innerLayout);
        slider  = layoutView.findViewById(R.id.slider);

        addView(horizScroll);
    }

    public Integer getSelectedItem(){
        return selectedItem;
    }

    /**
     * Places the slider for the current selection without dimming the previous item.
     */
    public void refreshSelectedButton(){
        if(selectedItem < 0 || selectedItem >= menuItems.size()) {
            return;
        }
        float offsetX = 0;
        int wid = 0;
        float highlightRatio = .10f;

        // Adds the full widths of the items before the selection plus 10% of the selected one, and
        // sizes the slider to the middle 80% of it. Widths 100 and 200 with item 1 selected give
        // offsetX 120 and width 160; missing widths count as 0.
        for(int i=0; i<=selectedItem; i++) {
            Integer buttonWidth = 0;
            Map info = (Map) menuItems.get(i);
            if (info != null) {
                buttonWidth = (Integer) info.get("width");
                if (i == selectedItem && buttonWidth != null) {
                    wid = (int) (buttonWidth * (1f-(highlightRatio*2)));
                }
            }
            if (buttonWidth == null) {
                buttonWidth = 0;
            }
            if (i < selectedItem) {
                offsetX += buttonWidth;
            } else {
                offsetX += (buttonWidth * highlightRatio);
            }
        }

        setItemEnabled(selectedItem, true);

        // While animating is set, the slider is not moved.
        if(!animating) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) slider.getLayoutParams();
            params.width = wid;
            params.leftMargin = (int)offsetX;
            // The slider sits at 94% of the measured height, under the items.
            params.topMargin = (int)(h * .94);
            slider.setLayoutParams(params);
        }
        prevItem = selectedItem;
    }

    public void setItemEnabled(int index, Boolean en){
        // Any exception, such as an index past the list or a map without a layout, is caught, and
        // the colors stay unchanged.
        try {
            if(index >= 0) {
                Map buttonInfo = (Map) menuItems.get(index);
                LinearLayout vg = (LinearLayout) buttonInfo.get("layout");
                Integer iconID = (Integer) buttonInfo.get("drawable");
                // Items with a drawable are recolored through the icon's color filter; the others
                // through their title's text color.
                if (iconID != null) {
                    ImageView view = (ImageView) vg.findViewWithTag(ICON_VIEW_TAG);
                    if (view != null) {
                        view.setColorFilter(en ? highlightColor : disabledColor);
                    }
                } else {
                    TextView textView = (TextView) vg.findViewWithTag(TEXT_VIEW_TAG);
                    if (textView != null)
                        textView.setTextColor(en ? highlightColor : disabledColor);
                }
            }
        }catch(Exception e){

        }
    }

    public void reset() {
        selectedItem = -1;

        removeChildViews();
        menuItems.clear();
        removeChildViews();
    }

    public void setSelectedButton(final int i){
        // Before the first measure no widths exist, so only the index is stored;
        // refreshSelectedButton can place the slider once widths exist.
        if(w == 0 && i < menuItems.size()) {
            selectedItem = i;
            return;
        }
        if(i >= menuItems.size()) {
            return;
        }

        selectedItem = i;

        float offsetX = 0;
        int wid = 0;
        int xPos = 0;
        float highlightRatio = .10f;

        // Adds full widths across all items and records, for the selected one, an x position 10%
        // into it and a width of 80% of it. Widths 100, 200 and 150 with item 2 selected give xPos
        // 300 + 15 = 315 and width 120.
        for(int j=0; j<menuItems.size(); j++) {
            Integer buttonWidth = 0;
            Map info  = (Map)menuItems.get(j);
            if(info != null) {
                buttonWidth = (Integer)info.get("width");
                if(j == selectedItem && buttonWidth != null){
                    wid = (int)(buttonWidth * (1f-(highlightRatio*2)));
                }
            }
            if(buttonWidth == null) {
                buttonWidth = 0;
            }else if(j == selectedItem){
                xPos = (int)(offsetX + (buttonWidth * highlightRatio));
            }
            offsetX += buttonWidth;
        }

        setItemEnabled(selectedItem, true);
        // Highlights the new item and, if the selection changed, dims the previous one.
        if(prevItem != selectedItem) {
            setItemEnabled(prevItem, false);
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)slider.getLayoutParams();
        params.width = wid;
        params.leftMargin = xPos;
        params.topMargin = (int)(h * .94);
        slider.setLayoutParams(params);

        prevItem = selectedItem;
    }

    public void rotate(float degrees){
        innerLayout.setRotation(degrees);
    }


    @Override
    public void onAnimationEnd() {
        animating = false;
    }

    /**
     * Walks the children from last to first, clearing icon color filters and click listeners, and
     * expects each child to be a LinearLayout as setMenuTitles creates. It also empties menuItems.
     */
    public void removeChildViews(){
        for(int i = innerLayout.getChildCount()-1; i >= 0; i--){
            LinearLayout child = (LinearLayout)innerLayout.getChildAt(i);
            View iconView = child.getChildAt(0);
            if(iconView instanceof ImageView) {
                ((ImageView)iconView).clearColorFilter();
                ((ImageView)iconView).refreshDrawableState();
            }
            child.setOnClickListener(null);
        }
        if(menuItems != null) {
            menuItems.clear();
        }
        innerLayout.removeAllViews();
    }

    public void setMenuTitles(final ArrayList titles){
        // removeChildViews clears menuItems, so if the same list is passed again a fresh list is
        // swapped in first, which keeps the caller's list from being emptied.
        if(menuItems == titles) {
            menuItems = new ArrayList();
        }
        removeChildViews();

        if(titles == null)
            return;

        menuItems = titles;

        // Null entries get no view, so child indices match list indices only when the list holds
        // no nulls.
        for(int i=0; i<menuItems.size(); i++){
            Map info = (Map)menuItems.get(i);
            if(info != null) {
                LinearLayout ll = new LinearLayout(getContext());
                ll.setOnClickListener(this);

                Integer drawableID = (Integer) info.get("drawable");
                String title = (String) info.get("title");
                if(drawableID != null) {
                    ImageView image = new ImageView(getContext());
                    image.setImageResource(drawableID);
                    image.setColorFilter(disabledColor);
                    image.setBackgroundColor(Color.WHITE);
                    image.setTag(ICON_VIEW_TAG);
                    ll.addView(image);
                }else if(title != null){
                    TextView text = new TextView(getContext());
                    text.setTag(TEXT_VIEW_TAG);
                    text.setGravity(Gravity.CENTER);

                    // titleSizePercent scales the base 15 sp size; 0.8 gives 12 sp.
                    Float sizeScaler = (Float)info.get("titleSizePercent");
                    if(sizeScaler != null){
                        text.setTextSize(15 * sizeScaler);
                    }else{
                        text.setTextSize(15);
                    }
                    text.setTextColor(disabledColor);
                    text.setText(title);
                    // A bgColor makes the row background transparent and colors only this title.
                    if(info.containsKey("bgColor")) {
                        int color = (Integer)info.get("bgColor");
                        innerLayout.setBackgroundColor(0);
                        text.setBackgroundColor(color);
                    }else {
                        text.setBackgroundColor(Color.WHITE);
                    }
                    ll.addView(text);
                }

                innerLayout.addView(ll);
                // The view is stored in the caller's map so clicks and recoloring can find it.
                info.put("layout", ll);
            }
        }

        innerLayout.requestLayout();
    }

    public void setSliderColor(int c){
        slider.setBackgroundColor(c);
    }

    public void setHighlightColor(int c){
        highlightColor = c;
    }

    public void setDisabledColor(int c){
        disabledColor = c;
    }

    @Override
    public void setRotation(float deg){
        super.setRotation(deg);
    }

    /**
     * Before the normal measure, each item's width hint becomes pixels: widthPercW is a fraction
     * of the available width, otherwise widthPercH is a fraction of the height, otherwise the
     * width is 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMesaureSpec){
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = MeasureSpec.getSize(heightMesaureSpec);

        for(int j=0; j<menuItems.size(); j++) {
            Map info  = (Map)menuItems.get(j);
            if(info != null) {
                int desiredWidth = 0;
                Float widthRatio = (Float)info.get("widthPercW");
                if(widthRatio != null){
                    // widthPercW 0.25 with w 400 gives 100 px.
                    desiredWidth = (int)(widthRatio * w);
                }else{
                    Float heightRatio = (Float)info.get("widthPercH");
                    if(heightRatio != null){
                        desiredWidth = (int)(heightRatio * h);
                    }
                }
                Float paddingP = (Float)info.get("margin");

                View child = innerLayout.getChildAt(j);
                View iconView = ((LinearLayout)child).getChildAt(0);
                if(iconView instanceof ImageView){
                    ImageView image = (ImageView)iconView;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                    params.width = desiredWidth;
                    params.height = h;
                    // The margin is taken off both sides, so a 100 x 60 item with margin 5 becomes
                    // a 90 x 50 image with 5 px margins.
                    if (paddingP != null) {
                        params.width -= (paddingP * 2);
                        params.height -= (paddingP * 2);
                        params.setMargins(paddingP.intValue(), paddingP.intValue(), paddingP.intValue(), paddingP.intValue());
                    }
                    image.setLayoutParams(params);
                }else if(iconView != null){
                    TextView text = (TextView)iconView;
                    text.setWidth(desiredWidth);
                    text.setHeight(h);
                }
                // The stored width includes the margin, and the slider placement adds up these
                // widths.
                info.put("width", new Integer(desiredWidth));
            }
        }

        super.onMeasure(widthMeasureSpec, heightMesaureSpec);
    }

    public void setOnMenuItemSelectedListener(OnSlideMenuListener l){
        listener  = l;
    }

    /**
     * Reports the current selectedItem, which can be -1.
     */
    public void callSelectedListener(){
        if(listener != null)
            listener.OnMenuItemSelected(selectedItem);
    }

    /**
     * Reports the index of the item whose layout was clicked; selectedItem and the slider are not
     * changed here.
     */
    @Override
    public void onClick(View view) {
        for(int i=0; i<menuItems.size(); i++) {
            Map info = (Map) menuItems.get(i);
            if (info.get("layout") == view) {
                if (listener != null)
                    listener.OnMenuItemSelected(i);
            }
        }
    }
}
