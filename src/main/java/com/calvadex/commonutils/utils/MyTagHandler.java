/*
 * Turns custom tags named tag0 up to tag(tagCount-1), in HTML given to Html.fromHtml, into
 * clickable coloured spans. handleTag records the output length at an opening tag. At the closing
 * tag it spans the text in between with a MySpan that carries the tag's number. MySpan colours
 * itself from tagColor and reports clicks to the TagClickCallback.
 */
package com.calvadex.commonutils.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calvadex.commonutils.R;

import org.xml.sax.XMLReader;

public class MyTagHandler implements Html.TagHandler {
    private Context mContext;
    private TagClickCallback tagClickCallback;
    /**
     * The start offset is one shared value, so tags must not nest, or the inner opening tag
     * overwrites the outer start.
     */
    private int sIndex = 0;
    private int eIndex = 0;
    private int tagCount;
    private int tagColor;
    private boolean isReply = false;

    public MyTagHandler(Context context, TagClickCallback tagClickCallback, int tagCount, int tagColor, boolean isReply) {
        this.mContext = context;
        this.tagClickCallback = tagClickCallback;
        this.tagCount = tagCount;
        this.tagColor = tagColor;
        this.isReply = isReply;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        for (int i = 0; i < tagCount; i++) {
            // Matching ignores case, e.g. "<TAG2>" with tagCount 3 matches i = 2; with tagCount 0
            // no tag is handled.
            if (tag.toLowerCase().equals("tag" + i)) {
                if (opening) {
                    sIndex = output.length();
                } else {
                    eIndex = output.length();
                    output.setSpan(new MySpan(i), sIndex, eIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private class MySpan extends ClickableSpan {
        private int index;

        public MySpan(int index) {
            this.index = index;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            if (isReply) {
                // In reply mode, index 0 keeps the default link paint, index 3 is black and the
                // others use tagColor, which is passed as a colour resource id.
                if (index == 0) {
                    // the first tag keeps the paint unchanged
                } else if (index == 3) {
                    ds.setColor(ContextCompat.getColor(mContext, R.color.black));
                } else {
                    ds.setColor(ContextCompat.getColor(mContext, tagColor));
                }
            } else {
                ds.setColor(ContextCompat.getColor(mContext, tagColor));
            }
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (tagClickCallback != null) {
                // tagCount is passed as itemTag and the span's number as tag.
                tagClickCallback.tagClick(widget, tagCount, index);
            }
        }
    }

    public interface TagClickCallback {
        void tagClick(View view, int itemTag, int tag);
    }
}
