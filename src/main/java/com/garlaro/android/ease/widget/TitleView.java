/*
 * Builds a title header in code: a horizontal LinearLayout pinned to the top, holding an inflated
 * title TextView and, when resources enable it, an image to the right. The title comes from the
 * first TitleView styleable attribute, and setText and getText then go straight to that TextView.
 * Colours, paddings, weights and the image name all come from resources, so the look can change
 * without code changes.
 */
package com.garlaro.android.ease.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlaro.android.ease.widget.view.AdjustableImageView;

import pl.mobiparking.R;

public class TitleView extends RelativeLayout
{

    private TextView mTitleTextView;

    public TitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // A fixed id, so other code can find the header by R.id.title_view.
        setId(R.id.title_view);

        TypedArray a = getContext().obtainStyledAttributes(attrs, com.evtevex.android.R.styleable.TitleView);
        // Index 0 is the first attribute in the TitleView styleable; a missing attribute gives a
        // null title.
        String title = a.getString(0);
        a.recycle();

        LinearLayout titleTextContainer = new LinearLayout(context);

        RelativeLayout.LayoutParams titleTextContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleTextContainerParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        titleTextContainer.setLayoutParams(titleTextContainerParams);
        
        titleTextContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum controls how much width the weighted right image gets; the title view
        // does not take part in the weights.
        titleTextContainer.setWeightSum(getResources().getInteger(R.integer.title_text_area_weight_sum));
        titleTextContainer.setId(R.id.title_text_container);
        titleTextContainer.setBackgroundColor(getResources().getColor(R.color.screen_background_alternative));
        // Left and right padding follow the TitleView's own padding from XML, while the top and
        // bottom come from resources.
        titleTextContainer.setPadding(getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.title_text_area_padding_top), getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.title_text_area_padding_bottom));

        addView(titleTextContainer);
        
        // Passing the container as parent with attach set to false produces layout params for a
        // LinearLayout; the view is added later, after its margin is set.
        mTitleTextView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.title_text_view, titleTextContainer, false);
        
        MarginLayoutParams mlp = (MarginLayoutParams) mTitleTextView.getLayoutParams();
        mlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.title_text_left_margin);
        mTitleTextView.setLayoutParams(mlp);
        
        mTitleTextView.setText(title);
        
        titleTextContainer.addView(mTitleTextView);
        
        if (getResources().getBoolean(R.bool.title_text_area_use_right_image))
        {
            String rightImageName = getResources().getString(R.string.title_text_area_right_image_name);
            if (rightImageName != null)
            {
                // The image is looked up by name at run time; getIdentifier returns 0 when no
                // drawable has that name, and the image is then skipped.
                int resId = getResources().getIdentifier(rightImageName, "drawable", getContext().getPackageName());
                if (resId > 0)
                {
                    AdjustableImageView imageView = new AdjustableImageView(getContext());
                    
                    // A width of 0 with a weight makes the image take its weight's share of the
                    // container's weight sum, at full container height.
                    LinearLayout.LayoutParams rightImageParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    rightImageParams.weight = getResources().getInteger(R.integer.title_text_area_right_image_weight);

                    imageView.setImageResource(resId);
                    // Adjusting the view bounds keeps the image's aspect ratio inside that share.
                    imageView.setAdjustViewBounds(true);
                    
                    titleTextContainer.addView(imageView, rightImageParams);
                }
            }
        }
    }

    public void setText(CharSequence text) {
        mTitleTextView.setText(text);
    }

    public CharSequence getText() {
        return mTitleTextView.getText();
    }
}
