package com.velnemex.velnemex.util;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLinesInputFilter implements InputFilter {
    private final int max;

    public MaxLinesInputFilter(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) {
        // Count lines on new text
        int newLineCount = countOccurrences(source.toString(), '\n');

        // Count lines on existing text
        int destNewLineCount = countOccurrences(dest.toString(), '\n');

        // If it would exceed the max, do not accept this input. Inputs that
        // are not adding any new lines are always accepted
        if (destNewLineCount >= (max - 1) && newLineCount > 0) {
            // max counts lines, so max - 1 newlines are allowed. With max 3 and two newlines
            // present, any input containing '\n' is dropped whole. Pasted text is included, and
            // newlines in the range being replaced still count.
            return "";
        }

        // Accept the input unchanged
        return null;
    }

    public static int countOccurrences(String haystack, char needle)
    {
        int count = 0;
        for (int i=0; i < haystack.length(); i++)
        {
            if (haystack.charAt(i) == needle)
            {
                count++;
            }
        }
        return count;
    }
}
