package com.velnemex.velnemex.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.velnemex.velnemex.SSAPI;

import java.util.ArrayList;
import java.util.Map;

/*
 * Apply the entity offsets and types to a string in order to linkify it internally
 * i.e. using LinkSpan and WebScreen
 */
public class InternalBrowserLinkifier {

    /**
     * Entities come from "gamePost/userTextEntities" as Maps with entityType, offset, length, url
     * and replaceText. Offsets refer to the original text. Any exception returns the text as built
     * so far.
     */
    public static SpannableStringBuilder getLinkifiedText(String text, Map gamePost, Context ctx, SSAPI api) {
        SpannableStringBuilder htmlText = new SpannableStringBuilder(text);

        try {
            // Go through textEntities and swap urls
            ArrayList entities = (ArrayList) api.collectionMan.getValue("gamePost/userTextEntities", gamePost);

            if (entities != null) {

                // Add spans for all the urls first
                for (Object obj : entities) {

                    // Spans are set before any replacement, so the later replace() calls move and
                    // resize them with the text they cover.
                    if (obj instanceof Map) {
                        Map entity = (Map) obj;
                        if ("url".equals((String) entity.get("entityType"))) {

                            Integer offset = (Integer) entity.get("offset");
                            Integer length = (Integer) entity.get("length");
                            if (offset != null && length != null) {
                                htmlText.setSpan(new LinkSpan((String) entity.get("url"), ctx), offset, offset + length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        }
                    }
                }

                // Replace the long URLs with replaceText if available
                int replacedLength = 0;
                // Offsets are shifted by the characters removed so far, which assumes entities
                // come in ascending offset order.
                for (Object obj : entities) {
                    if (obj instanceof Map) {
                        Map entity = (Map) obj;
                        if ("url".equals((String) entity.get("entityType"))) {

                            String replaceText = (String) entity.get("replaceText");
                            if (!TextUtils.isEmpty(replaceText)) {
                                Integer offset = (Integer) entity.get("offset");
                                Integer length = (Integer) entity.get("length");
                                if (offset != null && length != null) {
                                    htmlText.replace(offset - replacedLength, offset - replacedLength + length, replaceText);
                                    // For example, offset 10 and length 30 replaced by 12 chars
                                    // gives replacedLength 18. An entity at original offset 50
                                    // then starts at 32.
                                    replacedLength += (length - replaceText.length());
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // If we get an exception linkifying the text, just return what we have so far
        }

        return htmlText;
    }


}
