/*
 * Draws a box score: two team letter logos on the left, then one column per game segment holding
 * the segment label, the away score and the home score. refreshView pulls team colors, varsity
 * letters and the segment list from the API's collection manager for the current game. It stores
 * them in the two MascotLogoView fields and boxScores, then invalidates so onDraw paints from that
 * stored state. Nothing loads until both an app and a nonzero game id are set; setApp and
 * setGameId each call refreshView, so they may come in either order.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.velnemex.velnemex.util.Typefaces;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BoxScoreView extends View {
    /**
     * Zero means no game is chosen, and refreshView returns early until a nonzero id arrives.
     */
    int currentGameId = 0;
    MascotLogoView homeLetter = null;
    MascotLogoView awayLetter = null;
    VelneMexApplication mApp = null;
    /**
     * One map per game segment. While it is null, onDraw draws nothing.
     */
    ArrayList boxScores = null;
    SSAPI mAPI = null;
    Typeface scoreFont = null;

    public BoxScoreView(Context context) {
        super(context);
        homeLetter = new MascotLogoView(context);
        awayLetter = new MascotLogoView(context);
        scoreFont =  Typefaces.get(context,"fonts/Roboto-Bold.ttf");
    }

    public void setApp(VelneMexApplication app){
        mApp = app;
        refreshView();
    }

    public void setGameId(int gameId){
        currentGameId = gameId;
        refreshView();
    }

    public void refreshView(){
        if(null == mApp) return;
        if(currentGameId == 0) return;

        mAPI = mApp.getApi();
        if(null == mAPI) return;

        // The context gives the collection lookup a gameId. Because "game" itself is absent, each
        // "game/..." path resolves by finding the row keyed by this id in the game collection.
        Map context = new HashMap();
        context.put("gameId",currentGameId);
        int game_homeTeam_color1 = mAPI.collectionMan.getValueAsColor("game/homeTeam/color1",context);
        int game_homeTeam_color2 = mAPI.collectionMan.getValueAsColor("game/homeTeam/color2",context);
        int game_awayTeam_color1 = mAPI.collectionMan.getValueAsColor("game/awayTeam/color1",context);
        int game_awayTeam_color2 = mAPI.collectionMan.getValueAsColor("game/awayTeam/color2",context);

        String game_homeTeamVL = mAPI.collectionMan.getValueAsString("game/homeTeam/varsityLetter",context);
        String game_awayTeamVL = mAPI.collectionMan.getValueAsString("game/awayTeam/varsityLetter",context);
        // A space is used when the letter string is null or empty; otherwise only its first
        // character is kept.
        char homeVL = ' ';
        char awayVL = ' ';

        if(null != game_homeTeamVL && game_homeTeamVL.length() > 0) homeVL = game_homeTeamVL.charAt(0);
        if(null != game_awayTeamVL && game_awayTeamVL.length() > 0) awayVL = game_awayTeamVL.charAt(0);

        homeLetter.setData(game_homeTeam_color1,game_homeTeam_color2,homeVL,null);
        awayLetter.setData(game_awayTeam_color1,game_awayTeam_color2,awayVL,null);

        boxScores = (ArrayList) mAPI.collectionMan.getValue("game/boxScores",context);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        if(null == boxScores) return;

        // Adds one column on the left for the logos. For example, 4 segments give 5 columns, and a
        // 500 px width gives a cellSize of 100.
        int numCols = boxScores.size() + 1;

        // Reserves 40 px and splits the rest into quarters for the three text rows at vSeg, 2*vSeg
        // and 3*vSeg, with logos a sixth of it. For example, a height of 280 gives vHeight 240,
        // vicHeight 40 and vSeg 60.
        int vHeight = canvas.getHeight() - 40;
        int vicHeight = vHeight/6;
        int vSeg = vHeight/4;

        int width = canvas.getWidth();
        int cellSize = width/numCols;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bm = Bitmap.createBitmap(vicHeight, vicHeight, Bitmap.Config.ARGB_8888);
        Bitmap bm2 = Bitmap.createBitmap(vicHeight, vicHeight, Bitmap.Config.ARGB_8888);
        Canvas ce = new Canvas(bm);
        Canvas ce2 = new Canvas(bm2);

        int top = (vHeight - vicHeight*2)/2;

        homeLetter.draw(ce);
        // Puts the logo's top 0.7 logo heights above the home row baseline, matching the text size
        // set below. With the numbers above, y = 180 - 28 = 152.
        canvas.drawBitmap(bm, 15, (int)((vSeg*3) - vicHeight * .7d), paint);

        awayLetter.draw(ce2);
        canvas.drawBitmap(bm2, 15, (int)((vSeg*2) - vicHeight * .7d), paint);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((float) (vicHeight * .7d));
        if (null != scoreFont)
            textPaint.setTypeface(scoreFont);

        for(int i = 0; i < boxScores.size(); i++){
            Map obj = (Map) boxScores.get(i);
            if(null == obj) continue;

            // Resolves through the segment map's own id field; when nothing matches, an empty
            // label is drawn.
            String boxDisplay = mAPI.collectionMan.getValueAsString("gameSegment/boxDisplay", obj);

            Object awayScore = obj.get("awayTeamScore");
            Object homeScore = obj.get("homeTeamScore");
            if(null == awayScore) awayScore = "";
            if(null == homeScore) homeScore = "";
            // Only Integer or String values are shown; any other type becomes an empty string.
            if(awayScore instanceof Integer || awayScore instanceof String){
                awayScore = awayScore.toString();
            }else{
                awayScore = "";
            }
            if(homeScore instanceof Integer || homeScore instanceof String){
                homeScore = homeScore.toString();
            }else{
                homeScore = "";
            }

            // The centered text x of 1.5 cells past column i lands in the middle of column i+1,
            // since column 0 holds the logos. For example, i=0 with cellSize 100 gives x=150.
            canvas.drawText(boxDisplay, cellSize * (i) + (int) (cellSize * 1.5d), vSeg, textPaint);

            canvas.drawText((String)awayScore, cellSize * (i) + (int) (cellSize * 1.5d),  vSeg * 2, textPaint);

            canvas.drawText((String)homeScore, cellSize * (i) + (int) (cellSize * 1.5d), vSeg * 3, textPaint);
        }
    }
}
