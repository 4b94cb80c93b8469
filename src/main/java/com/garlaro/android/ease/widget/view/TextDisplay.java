/*
 * Text view widget that runs its text through ScriptResolver, can decorate the whole result with
 * underline, italic and strikethrough spans, and can shrink or grow its text size to fit the width
 * it is measured with. Margins are kept in a MarginHelper. The constructor loads the per-side
 * disable flags and, for XML-built views, the layout margins; setLayoutParams and setMargins then
 * update the stored values and reapply them. Style setters only store flags and re-render the
 * current text through setDisplayedText, which also triggers a relayout when autofit is on so
 * onMeasure can recompute the size. When the view is built from XML, setText adds an italic span
 * itself so XML text keeps an italic fontStyle.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.evtevex.android.R;

public class TextDisplay extends TextView implements ViewWidget {

    /**
     * Bit flags combined in the fontStyle attribute; for example 3 means italic plus bold, and the
     * default 4 sets no italic, bold or light bit.
     */
    private static final int TEXT_STYLE_ITALIC = 1;
    private static final int TEXT_STYLE_BOLD = 2;
    private static final int TEXT_STYLE_NORMAL = 4;
    private static final int TEXT_STYLE_LIGHT = 8;

    private MarginHelper mMarginHelper;
    private boolean mUnderlined;
    private boolean mItalic;
    private boolean mStrikeThru;
    /**
     * True when built through the two-argument constructor; it enables the XML font style, the
     * margin reading and the italic handling in setText.
     */
    private boolean mIsXmlLayout;
    private boolean mAutofit;

    public TextDisplay(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, true);
    }

    /**
     * With isXmlLayout false the font style and the android layout_margin attributes are skipped
     * entirely, and only the per-side disable flags are read.
     */
    public TextDisplay(final Context context, final AttributeSet attributeSet, final boolean isXmlLayout) {
        super(context, attributeSet);
        mIsXmlLayout = isXmlLayout;

        mMarginHelper = new MarginHelper(context);

        // Styleable indices: 0 bottom, 1 left, 2 right, 3 top margin flags, 4 font style
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.TextDisplay);
        mMarginHelper.bottomDisabled(a.getBoolean(0, false), this);
        mMarginHelper.topDisabled(a.getBoolean(3, false), this);
        mMarginHelper.leftDisabled(a.getBoolean(1, false), this);
        mMarginHelper.rightDisabled(a.getBoolean(2, false), this);

        if (isXmlLayout) {
            int textStyle = a.getInt(4, TEXT_STYLE_NORMAL);

            if ((textStyle & TEXT_STYLE_ITALIC) > 0) {
                mItalic = true;
                // The superclass constructor already set the XML text while mItalic was still
                // false; setting it again routes it through the overridden setText, which now adds
                // the italic span.
                setText(getText());
            }

            // The light and bold bits pick the typeface; for example style 10 (light plus bold)
            // passes true for both.
            setTypeface(TypefaceProvider.getTypeface(context, (textStyle & TEXT_STYLE_LIGHT) > 0, (textStyle & TEXT_STYLE_BOLD) > 0));

            // The attribute array order is top, bottom, left, right, so indices 0 to 3 match the
            // four setters below; only margins actually present overwrite the stored values.
            TypedArray margins = getContext().obtainStyledAttributes(attributeSet, new int[]{android.R.attr.layout_marginTop, android.R.attr.layout_marginBottom, android.R.attr.layout_marginLeft, android.R.attr.layout_marginRight});
            if (margins.hasValue(0)) {
                mMarginHelper.setTopMarginValue(margins.getDimensionPixelSize(0, 0));
            }
            if (margins.hasValue(1)) {
                mMarginHelper.setBottomMarginValue(margins.getDimensionPixelSize(1, 0));
            }
            if (margins.hasValue(2)) {
                mMarginHelper.setLeftMarginValue(margins.getDimensionPixelSize(2, 0));
            }
            if (margins.hasValue(3)) {
                mMarginHelper.setRightMarginValue(margins.getDimensionPixelSize(3, 0));
            }
            margins.recycle();
        }

        a.recycle();
    }

    /**
     * Copies only positive margins from the params into the helper, so a zero margin keeps the
     * value read earlier. It then reapplies the stored margins every time, even for non-XML views
     * or params without margins.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (mIsXmlLayout && params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;

            if (marginParams.leftMargin > 0) {
                mMarginHelper.setLeftMarginValue(marginParams.leftMargin);
            }

            if (marginParams.rightMargin > 0) {
                mMarginHelper.setRightMarginValue(marginParams.rightMargin);
            }

            if (marginParams.topMargin > 0) {
                mMarginHelper.setTopMarginValue(marginParams.topMargin);
            }

            if (marginParams.bottomMargin > 0) {
                mMarginHelper.setBottomMarginValue(marginParams.bottomMargin);
            }
        }
        mMarginHelper.applyMargins(this);
    }

    /**
     * A negative argument leaves that side's stored margin unchanged; for example setMargins(-1,
     * 8, -1, -1) changes only the top before reapplying all four.
     */
    @Override
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        if (left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }

        if (right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }

        if (top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }

        if (bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }

        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setDisableBottomMargin(final boolean disabled) {
        mMarginHelper.bottomDisabled(disabled, this);
    }

    @Override
    public void setDisableTopMargin(final boolean disabled) {
        mMarginHelper.topDisabled(disabled, this);
    }

    @Override
    public void setDisableLeftMargin(final boolean disabled) {
        mMarginHelper.leftDisabled(disabled, this);
    }

    @Override
    public void setDisableRightMargin(final boolean disabled) {
        mMarginHelper.rightDisabled(disabled, this);
    }

    public void setUnderlined(final boolean underlined) {

        // Nothing happens when the flag is unchanged; otherwise the shown text is passed back
        // through setDisplayedText so the spans are rebuilt, while empty text is left alone.
        if (mUnderlined != underlined) {
            mUnderlined = underlined;

            CharSequence text = getText();
            if (!TextUtils.isEmpty(text)) {
                setDisplayedText(text.toString());
            }
        }
    }

    public void setItalic(final boolean italic) {

        if (mItalic != italic) {
            mItalic = italic;

            CharSequence text = getText();
            if (!TextUtils.isEmpty(text)) {
                setDisplayedText(text.toString());
            }
        }
    }

    public void setAutofit(final boolean autofit) {
        mAutofit = autofit;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Autofit is skipped for an UNSPECIFIED width, since that gives no size limit to fit.
        if (!mAutofit || getText() == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        final Rect textRect = new Rect();
        final TextPaint textPaint = new TextPaint(getPaint());
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        float lowEnd = 0;
        // The search range runs from zero to the extra-large text dimension, so autofit never
        // makes text larger than that.
        float highEnd = getResources().getDimension(pl.mobiparking.R.dimen.text_size_xxlarge);

        // Binary search for a text size that fills the available width within 5%
        int testSteps = 0;
        // Runs up to 12 halvings. A size whose text is narrower than the width by under 5% ends
        // the search early; a narrower size raises the low end, and a wider or equal one lowers
        // the high end. Example with a range of 0 to 40 px and 200 px available: 20 px gives 120
        // px (40% short, low becomes 20), 30 gives 180 (10%, low 30), 35 gives 210 (high 35), and
        // 32.5 gives 195 (2.5%, stop).
        while (testSteps < 12) {

            final float boundedSize = (lowEnd + highEnd) / 2;

            textPaint.setTextSize(boundedSize);
            textPaint.getTextBounds(getText().toString(), 0, getText().length(), textRect);

            if (textRect.width() < availableWidth) {
                final float pctChange = Math.abs(textRect.width() - availableWidth) / (float) availableWidth;
                if (pctChange < 0.05F) {
                    break;
                }
                lowEnd = textPaint.getTextSize();
            } else {
                highEnd = textPaint.getTextSize();
            }
            testSteps++;
        }

        // Keeps the last tried size even when the loop ran out without reaching the 5% band.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPaint.getTextSize());

        // The relayout is posted rather than run here, so the new size is measured in a fresh pass
        // after the current one completes.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
    }

    public void setTypefaceDetails(final boolean underlined, final boolean italics, final boolean strikeThru) {
        if (mItalic != italics || mUnderlined != underlined || mStrikeThru != strikeThru) {
            mItalic = italics;
            mUnderlined = underlined;
            mStrikeThru = strikeThru;

            CharSequence text = getText();
            if (!TextUtils.isEmpty(text)) {
                setDisplayedText(text.toString());
            }
        }
    }

    /**
     * Non-empty text makes the view visible, but empty text does not hide it. A null script
     * result, or no style flags, sets the text without spans; otherwise each active style spans
     * the whole resolved string.
     */
    public void setDisplayedText(final String text) {

        if (!TextUtils.isEmpty(text)) {
            setVisibility(VISIBLE);
        }

        String result = ScriptResolver.runScriptForString(getContext(), text);

        if (result != null && (mUnderlined || mItalic || mStrikeThru)) {

            SpannableString spannable = new SpannableString(result);

            int spanFlags = 0;

            if (mUnderlined) {
                spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), spanFlags);
            }

            if (mItalic) {
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), spanFlags);
            }

            if (mStrikeThru) {
                spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), spanFlags);
            }

            setText(spannable);

        } else {
            setText(result);
        }

        // Autofit sizes are computed in onMeasure, so new text needs a layout pass to be refitted.
        if (mAutofit) {
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Only XML-built views with non-null text get the italic span here; other views rely on
        // setDisplayedText for styling.
        if (mIsXmlLayout && text != null) {

            if (mItalic) { // This is needed because of TextDisplay in XML with fontStyle like italic
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), 0);
                super.setText(spannable, type);

            } else {
                super.setText(text, type);
            }

        } else {
            super.setText(text, type);
        }

    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managesDataOf) {
    }

}
