/*
 * Turns parsed layout definitions into Android view trees for an EASEActivity. resolveWidgetLayout
 * is the one dispatch point for widget definitions. It first offers each definition to the
 * subclass hook, then checks it against the built-in definition types, then the ZXing resolver,
 * and finally retries with the definition stored under the same id. Container resolvers call back
 * into it for each child, passing their own orientation and the inherited UI generation, so
 * nesting recurses through that method. Most per-type resolvers follow the same sequence: id,
 * background, layout params, margins, type-specific settings, cached value, click handlers, then
 * visibility.
 */
package com.garlaro.android.ease.data.layout;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.layout.FreeLayout;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.data.fabric.layout.SelectingLayout;
import com.garlaro.android.ease.data.fabric.layout.TabLayout;
import com.garlaro.android.ease.data.fabric.layout.TileLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.CheckBoxGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.HorizontalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.OverlayGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.PagingView;
import com.garlaro.android.ease.data.fabric.widgetlayout.ScrollableWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.ShrinkableWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.VerticalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.AdWhirlView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.CheckBox;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ContactField;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Date;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.EmbeddedList;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.HorizontalSeparator;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamFlipper;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Photo;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.PopupList;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ProgressBar;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ProgressView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.RadioButtonGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.SearchField;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.SeekBar;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Switch;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Text;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextArea;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextField;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Time;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WebView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WidgetView;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.group.ListLayoutWidget;
import com.garlaro.android.ease.widget.group.OverlayGroupWidget;
import com.garlaro.android.ease.widget.group.RadioGroupWidget;
import com.garlaro.android.ease.widget.group.ShrinkableGroupWidget;
import com.garlaro.android.ease.widget.group.ShrinkableGroupWidgetAlpha;
import com.garlaro.android.ease.widget.group.ShrinkableGroupWidgetBeta;
import com.garlaro.android.ease.widget.layout.FreeLayoutWidget;
import com.garlaro.android.ease.widget.layout.MaxSizeLayout;
import com.garlaro.android.ease.widget.layout.SelectableLayoutWidget;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.garlaro.android.ease.widget.layout.TileLayoutWidget;
import com.garlaro.android.ease.widget.view.ButtonWidget;
import com.garlaro.android.ease.widget.view.CheckBoxWidget;
import com.garlaro.android.ease.widget.view.DateWidget;
import com.garlaro.android.ease.widget.view.DateWidgetAlpha;
import com.garlaro.android.ease.widget.view.DateWidgetBeta;
import com.garlaro.android.ease.widget.view.EmbeddedListWidget;
import com.garlaro.android.ease.widget.view.HorizontalSeparatorWidget;
import com.garlaro.android.ease.widget.view.ImageStreamFlipperWidget;
import com.garlaro.android.ease.widget.view.ImageStreamWidget;
import com.garlaro.android.ease.widget.view.ImageWidget;
import com.garlaro.android.ease.widget.view.PagingViewWidget;
import com.garlaro.android.ease.widget.view.PhotoWidget;
import com.garlaro.android.ease.widget.view.PopupListWidget;
import com.garlaro.android.ease.widget.view.PopupListWidgetAlpha;
import com.garlaro.android.ease.widget.view.PopupListWidgetBeta;
import com.garlaro.android.ease.widget.view.ProgressBarWidget;
import com.garlaro.android.ease.widget.view.ProgressWidget;
import com.garlaro.android.ease.widget.view.SeekBarWidget;
import com.garlaro.android.ease.widget.view.SwitchWidget;
import com.garlaro.android.ease.widget.view.TextAreaWidget;
import com.garlaro.android.ease.widget.view.TextAreaWidgetAlpha;
import com.garlaro.android.ease.widget.view.TextAreaWidgetBeta;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidgetAlpha;
import com.garlaro.android.ease.widget.view.TextFieldWidgetBeta;
import com.garlaro.android.ease.widget.view.TimeWidget;
import com.garlaro.android.ease.widget.view.TimeWidgetAlpha;
import com.garlaro.android.ease.widget.view.TimeWidgetBeta;
import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.garlaro.android.ease.widget.view.webviewplugins.AndroidPermissionsJSPlugin;
import com.garlaro.android.ease.widget.view.webviewplugins.GeolocationJSPlugin;
import com.evtevex.zxing.ZxingWidgetResolver;

import pl.mobiparking.R;

/**
 * Subclasses supply only onResolveWidgetLayout. Everything else is shared, so every view one
 * instance builds uses the same context, the same layout unit and the same drawing and scrollbar
 * helpers.
 */
public abstract class LayoutResolver {

	/**
	 * Read when a view is built, and read again when a click, long-click or on-max callback fires.
	 * The anonymous listeners read this field, not a captured copy, so after updateContext even
	 * listeners attached earlier run their actions on the new activity.
	 */
	private EASEActivity mContext;
	/**
	 * Pixel size of one layout unit, read once from the ease_unit dimension resource. EPToPixels
	 * multiplies every non-negative size and margin from a definition by it.
	 */
	private float mEaseUnit;
	/**
	 * Applies the definition's scrollbar settings to the ScrollView and list widgets built here.
	 * It is created once with the constructor's context.
	 */
	private ScrollbarResolver mScrollbarResolver;
	/**
	 * Draws widget backgrounds from definitions. It is created once with the constructor's context
	 * and the unit size read at the same time.
	 */
	private DrawingResolver mDrawingResolver;

	public LayoutResolver(EASEActivity context) {
		this.mContext = context;
		// Resources.getDimension returns the value already scaled to pixels as a float, so each
		// later conversion needs only a multiply and a round.
		this.mEaseUnit = context.getResources().getDimension(R.dimen.ease_unit);
		// Both helpers receive the first context and unit. updateContext does not rebuild them, so
		// they keep those values for the whole life of this resolver.
		this.mDrawingResolver = new DrawingResolver(this.mContext, mEaseUnit);
		this.mScrollbarResolver = new ScrollbarResolver(this.mContext);
	}

	/**
	 * Changes the base context used in resolving.
	 */
	public void updateContext(EASEActivity context) {
		// Only this field changes. mEaseUnit and the two helper resolvers keep what the
		// constructor's context gave them. Views built after this call, and listeners already
		// attached, use the new activity.
		this.mContext = context;
	}

	protected EASEActivity getContext() {
		return mContext;
	}

	//
	// Core resolvers
	//

	private View resolveScrollableWidgetGroup(ScrollableWidgetGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		// Wraps the optional content in a ScrollView. A ScrollView accepts only one direct child,
		// which fits the single content definition. The content is resolved as a vertical,
		// non-list child, so by default it gets MATCH_PARENT width and WRAP_CONTENT height unless
		// its own alignment or weight changes that.
		ScrollView scrollView = new ScrollView(mContext, null);
		resolveViewId(scrollView, widgetLayout);
		resolveViewBackground(scrollView, widgetLayout);
		// Scrollbar settings go to the helper resolver before content is added. With no content
		// the view is an empty ScrollView that still carries id, background, params, margins and
		// visibility.
		mScrollbarResolver.resolveViewScrollbar(scrollView, widgetLayout.getScrollbar());
		scrollView.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		// resolveMargins reads the view's current layout params, so it must run after
		// setLayoutParams. In the other order the margins would be written into params that
		// setLayoutParams then replaces. Every resolver below keeps this order.
		resolveMargins(widgetLayout, scrollView);
		if (widgetLayout.getContent() != null) {
			View contentLayout = resolveWidgetLayout(widgetLayout.getContent(), LinearLayout.VERTICAL, false, false, ui);
			scrollView.addView(contentLayout);
		}
		// Visibility is set last, after every child is attached. HIDDEN gives GONE, VISIBLE gives
		// VISIBLE, and any other value leaves the ScrollView as constructed.
		resolveVisibility(widgetLayout, scrollView);
		return scrollView;
	}

	private View resolveShrinkableWidgetGroup(ShrinkableWidgetGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		ShrinkableGroupWidget shrinkableGroupWidget;
		// The resolved generation picks the concrete class. BETA gives the Beta widget; ALPHA or
		// any other resolved value gives the Alpha one. The definition's own setting wins over the
		// inherited ui value.
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			shrinkableGroupWidget = new ShrinkableGroupWidgetBeta(getContext(), null);
		} else {
			shrinkableGroupWidget = new ShrinkableGroupWidgetAlpha(getContext(), null);
		}
		
		resolveViewId(shrinkableGroupWidget, widgetLayout);
		resolveViewBackground(shrinkableGroupWidget, widgetLayout);
		resolveClickActions(widgetLayout, shrinkableGroupWidget);
		shrinkableGroupWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, shrinkableGroupWidget);
		// If content is specified - resolve and add it
		if (widgetLayout.getContent() != null) {
			// The content is resolved against the orientation the widget reports, not the outer
			// parent's. Its default width and height therefore follow this group's own direction.
			View contentLayout = resolveWidgetLayout(widgetLayout.getContent(), shrinkableGroupWidget.getOrientation(), false, false, ui);
			shrinkableGroupWidget.addView(contentLayout);
		}
		// A missing type becomes STANDARD on the widget. The HIDING check below still reads the
		// raw definition value.
		if (widgetLayout.getType() != null) {
			shrinkableGroupWidget.setType(widgetLayout.getType());
		} else {
			shrinkableGroupWidget.setType(Types.ShrinkableGroupType.STANDARD);
		}
		// This walk only reaches form fields already attached under the group, so it must follow
		// addView above. Moving it earlier would mark nothing.
		if (widgetLayout.getType() == Types.ShrinkableGroupType.HIDING) {
			setForceUnshownValidationRecursively(shrinkableGroupWidget);
		}
		// If label is specified set it
		if (widgetLayout.getLabel() != null) {
			shrinkableGroupWidget.setLabel(widgetLayout.getLabel());
		}
		resolveVisibility(widgetLayout, shrinkableGroupWidget);
		return shrinkableGroupWidget;
	}

	private View resolveCheckboxGroup(CheckBoxGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		// A plain vertical LinearLayout that stacks the master check box above its slaves.
		LinearLayout layout = new LinearLayout(mContext);
		resolveViewId(layout, widgetLayout);
		resolveViewBackground(layout, widgetLayout);
		resolveClickActions(widgetLayout, layout);
		layout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, layout);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Children are built only when there is a master and at least one slave. A missing master,
		// a null slave array or an empty one returns an empty vertical layout that still has id,
		// background, clicks and visibility.
		if (widgetLayout.getMasterCheckBox() != null && widgetLayout.getSlaveCheckBoxes() != null && widgetLayout.getSlaveCheckBoxes().length > 0) {
			// The master uses the four-argument overload, so it gets no forced left margin and
			// keeps the margins from its own definition.
			CheckBoxWidget masterCheckBox = resolveCheckBox(widgetLayout.getMasterCheckBox(), LinearLayout.VERTICAL, false, false);
			layout.addView(masterCheckBox);

			for (CheckBox checkBox : widgetLayout.getSlaveCheckBoxes()) {
				// Slaves use the five-argument overload, passing getSlaveCheckBoxMargin as
				// forcedLeftMargin. Each slave is added in array order and then registered with
				// the master, so the master knows every slave built here.
				CheckBoxWidget slaveCheckBox = resolveCheckBox(checkBox, LinearLayout.VERTICAL, false, false, widgetLayout.getSlaveCheckBoxMargin());
				layout.addView(slaveCheckBox);
				if (masterCheckBox != null)
					masterCheckBox.registerSlaveCheckbox(slaveCheckBox);
			}
		}
		resolveVisibility(widgetLayout, layout);
		return layout;
	}

	protected View resolveHorizontalWidgetGroup(HorizontalWidgetGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		// MaxSizeLayout receives all four limits converted to pixels. Zero stays zero, and
		// negative values pass through EPToPixels unchanged. Example: with a unit of 2.0 and a max
		// width of 150, the constructor gets 300.
		final MaxSizeLayout layout = new MaxSizeLayout(mContext, EPToPixels(widgetLayout.getMaxWidth()), EPToPixels(widgetLayout.getMaxHeight()), EPToPixels(widgetLayout.getMinWidth()), EPToPixels(widgetLayout.getMinHeight()));
		resolveViewId(layout, widgetLayout);
		resolveClickActions(widgetLayout, layout);
		layout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		// Zero means unset, so the View minimum is set only for nonzero values.
		// generateLayoutParams also switches the matching dimension to WRAP_CONTENT whenever a min
		// or max is given, so the limit is not overridden by MATCH_PARENT.
		if (widgetLayout.getMinHeight() != 0) {
			layout.setMinimumHeight(EPToPixels(widgetLayout.getMinHeight()));
		}
		if (widgetLayout.getMinWidth() != 0) {
			layout.setMinimumWidth(EPToPixels(widgetLayout.getMinWidth()));
		}
		resolveMargins(widgetLayout, layout);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		WidgetLayout[] contentArray = widgetLayout.getContent();
		if (contentArray != null) {
			// True when the element just added was a list widget that wants a bottom separator. It
			// is reset on every element, so only the element that directly follows such a list
			// gets a separator.
			boolean prevItemWasListLayoutWidget = false;
			for (WidgetLayout elementLayout : contentArray) {
				// The separator goes in front of the next element rather than after the list, so a
				// list that is the last child gets none. When the HIDE_BOTTOM_LIST_SEPARATOR
				// resource is true, no separator is added at all. Example: [list, text, list]
				// yields list, separator, text, list.
				if (prevItemWasListLayoutWidget
					&& !mContext.getResources().getBoolean(R.bool.HIDE_BOTTOM_LIST_SEPARATOR) ) {
					// Add a separator between list items (ListLayoutWidget)
					layout.addView(generateListSeparator());
				}

				// Children are resolved as horizontal, non-list children. By default each gets
				// WRAP_CONTENT width and MATCH_PARENT height, and a positive space percentage
				// turns the width into a weight.
				View resolvedElement = resolveWidgetLayout(elementLayout, LinearLayout.HORIZONTAL, false, false, ui);
				boolean showBottomSeparator = true;
				if (elementLayout instanceof ListLayout) {
					// A ListLayout that hides its bottom separator suppresses the separator before
					// the next sibling. Every other definition starts as true, but the check below
					// still requires a list widget.
					showBottomSeparator = ((ListLayout) elementLayout).isHideBottomSeparator() ? false : true;
				}
				// The test uses the resolved view. A ListLayout that the subclass hook turned into
				// some other view type does not count, and a null result also clears the flag.
				prevItemWasListLayoutWidget = resolvedElement instanceof ListLayoutWidget && showBottomSeparator;
				// A null result means no resolver and no id lookup matched. That element is
				// skipped and the loop continues with the next one.
				if (resolvedElement != null) {
					layout.addView(resolvedElement);
				}
			}
		}

		// Apply background and visibility once the layout has been laid out
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// removeOnGlobalLayoutListener exists only from API 16. The version check below keeps
			// it off older devices, which use the older, differently named removal method.
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call. Background and visibility are
				// therefore applied once, after the first layout pass, when the group has a size;
				// later layouts do not reapply them. Until then no background or visibility from
				// the definition is on the view.
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// widgetLayout is the method parameter captured by the anonymous class. The values
				// applied are those of the definition passed in, read when the listener runs.
				resolveViewBackground(layout, widgetLayout);
				resolveVisibility(widgetLayout, layout);
			}
		});

		return layout;
	}

	protected View resolveVerticalWidgetGroup(VerticalWidgetGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		// Mirrors resolveHorizontalWidgetGroup, except that layout params are set after the
		// minimum sizes. Children are resolved as vertical children, so they default to
		// MATCH_PARENT width and WRAP_CONTENT height, and a weight sizes their height.
		final MaxSizeLayout layout = new MaxSizeLayout(mContext, EPToPixels(widgetLayout.getMaxWidth()), EPToPixels(widgetLayout.getMaxHeight()), EPToPixels(widgetLayout.getMinWidth()), EPToPixels(widgetLayout.getMinHeight()));
		resolveViewId(layout, widgetLayout);
		resolveClickActions(widgetLayout, layout);
		if (widgetLayout.getMinHeight() != 0) {
			layout.setMinimumHeight(EPToPixels(widgetLayout.getMinHeight()));
		}
		if (widgetLayout.getMinWidth() != 0) {
			layout.setMinimumWidth(EPToPixels(widgetLayout.getMinWidth()));
		}
		layout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, layout);
		layout.setOrientation(LinearLayout.VERTICAL);

		WidgetLayout[] contentArray = widgetLayout.getContent();
		if (contentArray != null) {
			boolean prevItemWasListLayoutWidget = false;
			for (WidgetLayout elementLayout : contentArray) {
				if (prevItemWasListLayoutWidget
					&& !mContext.getResources().getBoolean(R.bool.HIDE_BOTTOM_LIST_SEPARATOR)) {
					// Add a separator between list items (ListLayoutWidget)
					layout.addView(generateListSeparator());
				}
				// Same separator rule as the horizontal group. A separator is inserted before any
				// element that follows a list widget which keeps its bottom separator, unless the
				// resource flag hides them all.
				View resolvedElement = resolveWidgetLayout(elementLayout, LinearLayout.VERTICAL, false, false, ui);
				boolean showBottomSeparator = true;
				if (elementLayout instanceof ListLayout) {
					showBottomSeparator = ((ListLayout) elementLayout).isHideBottomSeparator() ? false : true;
				}
				prevItemWasListLayoutWidget = resolvedElement instanceof ListLayoutWidget && showBottomSeparator;
				if (resolvedElement != null) {
					layout.addView(resolvedElement);
				}
			}
		}

		// Apply background and visibility once the layout has been laid out
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// Background and visibility are deferred to the first layout pass here too, and
				// the listener removes itself so this happens only once.
				resolveViewBackground(layout, widgetLayout);
				resolveVisibility(widgetLayout, layout);
			}
		});

		return layout;
	}

	private View resolveText(Text widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		// Starts GONE, so the text becomes visible only when the definition's visibility is
		// VISIBLE. HIDDEN, null or any other value leaves it GONE.
		TextDisplay textDisplay = new TextDisplay(mContext, null, false);
		textDisplay.setVisibility(View.GONE);
		resolveViewId(textDisplay, widgetLayout);
		resolveViewBackground(textDisplay, widgetLayout);
		textDisplay.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, textDisplay);
		// The decoration is applied before the text is set. Text is set only when present, so a
		// null text leaves the display empty.
		LayoutUtils.applyTextDisplayDecoration(getContext(), widgetLayout.getDecoration(), textDisplay);
		if (widgetLayout.getText() != null) {
			textDisplay.setDisplayedText(widgetLayout.getText());
		}
		// Disabled margins are applied after resolveMargins. Each listed side is flagged on the
		// widget after the regular margins are in place.
		resolveDisabledMargins(textDisplay, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, textDisplay);
		resolveVisibility(widgetLayout, textDisplay);
		return textDisplay;
	}

	private View resolveImageStreamView(ImageStreamView widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		ImageStreamWidget imageStreamWidget = new ImageStreamWidget(mContext, null);
		resolveViewId(imageStreamWidget, widgetLayout);
		resolveViewBackground(imageStreamWidget, widgetLayout);
		imageStreamWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, imageStreamWidget);
		// The label decoration is applied to the widget's inner text display, not to the stream
		// view itself.
		LayoutUtils.applyTextDisplayDecoration(getContext(), widgetLayout.getLabelTextDecoration(), imageStreamWidget.getTextDisplay());
		if (widgetLayout.getItems() != null) {
			// Items are set only when present, together with the image aspect. A null item list
			// leaves the widget without items.
			imageStreamWidget.setItems(widgetLayout.getItems(), widgetLayout.getImageAspect());
		}
		// The starting position is the result of running the definition's default-choice script.
		// For a cacheable widget, resolveFormFieldCacheValue below then calls setValue with
		// whatever the cache holds for the id.
		imageStreamWidget.setPosition(ScriptResolver.runScriptForString(mContext, widgetLayout.getDefaultChoice()));
		imageStreamWidget.setCacheable(widgetLayout.isCacheable());
		// The tag is the id string that resolveViewId stored, and it is used as the cache key.
		// isCacheable is checked inside, so setCacheable must come first or the cached value would
		// never be applied.
		resolveFormFieldCacheValue(imageStreamWidget, (String) imageStreamWidget.getTag());
		resolveDisabledMargins(imageStreamWidget, widgetLayout.getDisabledMargins());
		resolveVisibility(widgetLayout, imageStreamWidget);
		return imageStreamWidget;
	}

	private View resolveImageStreamFlipper(ImageStreamFlipper widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		ImageStreamFlipperWidget imageStreamFlipperWidget = new ImageStreamFlipperWidget(mContext, null);
		resolveViewId(imageStreamFlipperWidget, widgetLayout);
		resolveViewBackground(imageStreamFlipperWidget, widgetLayout);
		imageStreamFlipperWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, imageStreamFlipperWidget);
		// Pixel sizes are passed as-is, without EPToPixels, unlike the sizes other resolvers
		// convert.
		imageStreamFlipperWidget.setPixelSize(widgetLayout.getWidthPx(), widgetLayout.getHeightPx());
		// The per-item duration is set before the items, so the widget has it when it receives
		// them.
		imageStreamFlipperWidget.setItemsDurationSec(widgetLayout.getItemDurationSec());
		if (widgetLayout.getItems() != null) {
			imageStreamFlipperWidget.setItems(widgetLayout.getItems());
		}
		resolveDisabledMargins(imageStreamFlipperWidget, widgetLayout.getDisabledMargins());
		resolveVisibility(widgetLayout, imageStreamFlipperWidget);
		return imageStreamFlipperWidget;
	}

	private View resolveImageView(ImageView widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		ImageWidget imageWidget = new ImageWidget(mContext, null);
		// Starts GONE, so the image shows only when the definition's visibility is VISIBLE. Any
		// other value leaves it hidden.
		imageWidget.setVisibility(View.GONE);
		// Uses the resolved generation, so the image's own setting overrides the inherited ui, and
		// the resource default applies when neither is set.
		imageWidget.setUIGeneration(resolveUIGeneration(widgetLayout, ui));
		// The show-from and show-to times and both texts are set before startShowHideProperty, so
		// it starts with the full set of values. Without showing properties it is never called.
		if (widgetLayout.getShowingProperties() != null) {
			imageWidget.setStartShowigTime(widgetLayout.getShowingProperties().getShowFromTime());
			imageWidget.setEndShowingTime(widgetLayout.getShowingProperties().getShowToTime());
			imageWidget.setTextBeforeShow(widgetLayout.getShowingProperties().getBeforeShowText());
			imageWidget.setTextAfterShow(widgetLayout.getShowingProperties().getAfterShowText());
			imageWidget.startShowHideProperty();
		}
		resolveViewId(imageWidget, widgetLayout);
		resolveViewBackground(imageWidget, widgetLayout);
		imageWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, imageWidget);
		// Forced sizes are converted from layout units. A zero width or height stays zero and a
		// negative one passes through unchanged.
		imageWidget.setForcedWidth(EPToPixels(widgetLayout.getWidth()));
		imageWidget.setForcedHeight(EPToPixels(widgetLayout.getHeight()));
		if (widgetLayout.getAnimationType() != null) {
			imageWidget.setAnimationType(widgetLayout.getAnimationType());
		}
		if (widgetLayout.getOverlayImage() != null) {
			imageWidget.setOverlayImage(widgetLayout.getOverlayImage());
		}
		if (widgetLayout.getScaleProperties() != null) {
			imageWidget.setScaleProperties(widgetLayout.getScaleProperties());
		}
		// Animation, overlay and scale settings are applied before the image itself, and each one
		// only when present.
		if (widgetLayout.getImage() != null) {
			imageWidget.setImage( widgetLayout.getImage());
		}
		resolveDisabledMargins(imageWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, imageWidget);
		resolveVisibility(widgetLayout, imageWidget);		
		return imageWidget;
	}

	private View resolveAdWhirlView(AdWhirlView widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		// Builds a centered LinearLayout with no children. It receives id, background, params,
		// margins, clicks and visibility like the other widgets, and nothing else.
		LinearLayout adWhirlViewLayout = new LinearLayout(mContext);
		resolveViewId(adWhirlViewLayout, widgetLayout);
		resolveViewBackground(adWhirlViewLayout, widgetLayout);
		adWhirlViewLayout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		adWhirlViewLayout.setGravity(Gravity.CENTER);
		resolveMargins(widgetLayout, adWhirlViewLayout);
		resolveClickActions(widgetLayout, adWhirlViewLayout);
		resolveVisibility(widgetLayout, adWhirlViewLayout);
		return adWhirlViewLayout;
	}
	
	private View resolveProgressWidget(ProgressView widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		ProgressWidget progressWidget = new ProgressWidget(mContext, null);
		resolveViewId(progressWidget, widgetLayout);
		resolveViewBackground(progressWidget, widgetLayout);
		progressWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, progressWidget);
		// The progress type is applied only when present, so a null keeps the widget's own
		// default.
		if (widgetLayout.getProgressType() != null) {
			progressWidget.setProgressType(widgetLayout.getProgressType());
		}
		resolveDisabledMargins(progressWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, progressWidget);
		resolveVisibility(widgetLayout, progressWidget);
		return progressWidget;
	}
	
	private View resolveButton(Button widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		ButtonWidget buttonWidget = new ButtonWidget(mContext, null);
		// Starts GONE, so the button becomes visible only through a VISIBLE definition value.
		buttonWidget.setVisibility(View.GONE);
		resolveViewId(buttonWidget, widgetLayout);
		resolveViewBackground(buttonWidget, widgetLayout);
		buttonWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, buttonWidget);
		if (widgetLayout.getText() != null) {
			buttonWidget.setButtonText(widgetLayout.getText());
		}
		if (widgetLayout.getButtonStyle() != null) {
			// The whole definition is passed to the widget only for the CUSTOM style, and before
			// setButtonStyle, so the custom definition is already set when the style is applied.
			if (widgetLayout.getButtonStyle() == Types.ButtonStyle.CUSTOM) {
				buttonWidget.setCustomButtonDefinition(widgetLayout);
			}
			buttonWidget.setButtonStyle(widgetLayout.getButtonStyle());
		}
		resolveDisabledMargins(buttonWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, buttonWidget);
		resolveVisibility(widgetLayout, buttonWidget);
		return buttonWidget;
	}

	private View resolveHorizontalSeparator(HorizontalSeparator widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		HorizontalSeparatorWidget horizontalSeparatorWidget = new HorizontalSeparatorWidget(mContext, null);
		resolveViewId(horizontalSeparatorWidget, widgetLayout);
		resolveViewBackground(horizontalSeparatorWidget, widgetLayout);
		horizontalSeparatorWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, horizontalSeparatorWidget);
		// The separator reads its settings from the full definition through configure, after the
		// common id, background and margin steps.
		horizontalSeparatorWidget.configure(widgetLayout);
		resolveDisabledMargins(horizontalSeparatorWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, horizontalSeparatorWidget);
		resolveVisibility(widgetLayout, horizontalSeparatorWidget);
		return horizontalSeparatorWidget;
	}

	private View resolveProgressBar(ProgressBar widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		ProgressBarWidget progressBarWidget = new ProgressBarWidget(mContext, null);
		resolveViewId(progressBarWidget, widgetLayout);
		resolveViewBackground(progressBarWidget, widgetLayout);
		progressBarWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, progressBarWidget);
		// The text decoration goes to the widget's inner text display.
		LayoutUtils.applyTextDisplayDecoration(getContext(), widgetLayout.getTextDecoration(), progressBarWidget.getTextDisplay());
		// The type, minimum, maximum, progress and reverse values are each applied only when
		// non-null. A missing value keeps the widget's own setting rather than being reset to
		// zero.
		if (widgetLayout.getType() != null) {
			progressBarWidget.setType(widgetLayout.getType());
		}
		if (widgetLayout.getMinValue() != null) {
			progressBarWidget.setMinValue(widgetLayout.getMinValue());
		}
		if (widgetLayout.getMaxValue() != null) {
			progressBarWidget.setMaxValue(widgetLayout.getMaxValue());
		}
		if (widgetLayout.getProgress() != null) {
			progressBarWidget.setProgress(widgetLayout.getProgress());
		}
		if (widgetLayout.getRevers() != null) {
			progressBarWidget.setRevers(widgetLayout.getRevers());
		}
		if (widgetLayout.getOnMaxEvent() != null) {
			// The action is captured once, but mContext is read when the bar reaches its maximum.
			// The action therefore runs on whichever activity the resolver holds at that moment.
			final Action action = widgetLayout.getOnMaxEvent();
			progressBarWidget.setOnMaxEvent(new ProgressBarWidget.OnMaxListener() {
				@Override
				public void OnMax() {
					mContext.executeAction(action);
				}
			});
		}
		resolveDisabledMargins(progressBarWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, progressBarWidget);
		resolveVisibility(widgetLayout, progressBarWidget);
		return progressBarWidget;
	}

	private View resolveSeekBar(SeekBar widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		// The seek bar type is fixed at construction. Unlike the other settings, it cannot be
		// applied afterwards by a setter here.
		SeekBarWidget seekBarWidget = new SeekBarWidget(mContext, null, widgetLayout.getType());
		// Starts GONE, so the seek bar becomes visible only when the definition's visibility is
		// VISIBLE.
		seekBarWidget.setVisibility(View.GONE);
		resolveViewId(seekBarWidget, widgetLayout);
		resolveViewBackground(seekBarWidget, widgetLayout);
		// The cipher key id is copied only when the definition names one.
		resolveCipherKey(seekBarWidget, widgetLayout);
		seekBarWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, seekBarWidget);
		// Choices and the selected and not-selected action maps are each applied only when
		// present.
		if (widgetLayout.getChoiceData() != null) {
			seekBarWidget.setChoiceData(widgetLayout.getChoiceData());
		}
		if (widgetLayout.getOnSelected() != null) {
			seekBarWidget.setOnSelectedActionsMap(widgetLayout.getOnSelected());
		}
		if (widgetLayout.getOnNotSelected() != null) {
			seekBarWidget.setOnNotSelectedActionsMap(widgetLayout.getOnNotSelected());
		}
		if (widgetLayout.getIndicatorColor() != null) {
			seekBarWidget.setIndicatorColor(widgetLayout.getIndicatorColor());
		}
		if (widgetLayout.getIndicatorHighlightColor() != null) {
			seekBarWidget.setIndicatorHighlightColor(widgetLayout.getIndicatorHighlightColor());
		}
		if (widgetLayout.getIndicatorContentColor() != null) {
			seekBarWidget.setIndicatorContentColor(widgetLayout.getIndicatorContentColor());
		}
		if (widgetLayout.getBarColor() != null) {
			seekBarWidget.setBarColor(widgetLayout.getBarColor());
		}
		if (widgetLayout.getDefaultChoice() != null) {
			// The default is the string the script produces, applied after the choices are set. A
			// cacheable bar then has this value replaced by the cached one.
			seekBarWidget.setValue(ScriptResolver.runScriptForString(mContext, widgetLayout.getDefaultChoice()));
		}
		// Cacheable is set before the cache lookup below, which checks it.
		seekBarWidget.setShowLimitsOnly(widgetLayout.isShowLimitsOnly());
		seekBarWidget.setCacheable(widgetLayout.isCacheable());
		resolveFormFieldCacheValue(seekBarWidget, (String) seekBarWidget.getTag());
		resolveDisabledMargins(seekBarWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, seekBarWidget);
		resolveVisibility(widgetLayout, seekBarWidget);
		return seekBarWidget;
	}
	
	private View resolvePopupList(PopupList widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		PopupListWidget popupListWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			popupListWidget = new PopupListWidgetBeta(getContext(), null);
		} else {
			popupListWidget = new PopupListWidgetAlpha(getContext(), null);
		}
		
		// Starts GONE, so the list becomes visible only through a VISIBLE definition value.
		popupListWidget.setVisibility(View.GONE);
		resolveViewId(popupListWidget, widgetLayout);
		resolveViewBackground(popupListWidget, widgetLayout);
		resolveCipherKey(popupListWidget, widgetLayout);
		popupListWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, popupListWidget);
		// Optional and cacheable are set early. Cacheable must precede resolveFormFieldCacheValue
		// below, which skips the lookup when it is false.
		popupListWidget.setOptional(widgetLayout.isOptional());
		popupListWidget.setCacheable(widgetLayout.isCacheable());
		if (widgetLayout.getLabel() != null) {
			popupListWidget.setLabelText(widgetLayout.getLabel());
		}
		if (widgetLayout.getChoiceData() != null) {
			popupListWidget.setChoiceData(widgetLayout.getChoiceData());
		}
		if (widgetLayout.getOnSelected() != null) {
			popupListWidget.setOnSelectedActionsMap(widgetLayout.getOnSelected());
		}
		if (widgetLayout.getOnNotSelected() != null) {
			popupListWidget.setOnNotSelectedActionsMap(widgetLayout.getOnNotSelected());
		}
		if (widgetLayout.getDefaultChoice() != null) {
			// The script-produced default is set after the choice data, and the cache step below
			// can replace it.
			popupListWidget.setValue(ScriptResolver.runScriptForString(mContext, widgetLayout.getDefaultChoice()));
		}
		// Label decoration, item decoration and control color exist only on the Beta widget. An
		// Alpha list ignores them even when the definition sets them.
		if (popupListWidget instanceof PopupListWidgetBeta) {
			if (widgetLayout.getLabelDecoration() != null) {
				((PopupListWidgetBeta) popupListWidget).setLabelDecoration(widgetLayout.getLabelDecoration());
			}
			if (widgetLayout.getItemDecoration() != null) {
				((PopupListWidgetBeta) popupListWidget).setItemDecoration(widgetLayout.getItemDecoration());
			}
			if (widgetLayout.getControlColor() != null) {
				((PopupListWidgetBeta) popupListWidget).setControlColor(widgetLayout.getControlColor());
			}
		}
		// Runs after the default choice, so a cacheable list shows the cached value instead of the
		// scripted default.
		resolveFormFieldCacheValue(popupListWidget, (String) popupListWidget.getTag());
		resolveDisabledMargins(popupListWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, popupListWidget);
		resolveVisibility(widgetLayout, popupListWidget);
		return popupListWidget;
	}

	private View resolveTextField(TextField widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		TextFieldWidget textFieldWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			// A plain text field uses STANDARD mode. Contact and search fields choose other modes
			// in their own resolvers.
			textFieldWidget = new TextFieldWidgetBeta(mContext, null, TextFieldWidget.Mode.STANDARD);
		} else {
			textFieldWidget = new TextFieldWidgetAlpha(mContext, null, TextFieldWidget.Mode.STANDARD);
		}		
		resolveViewId(textFieldWidget, widgetLayout);
		resolveViewBackground(textFieldWidget, widgetLayout);
		resolveCipherKey(textFieldWidget, widgetLayout);
		textFieldWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, textFieldWidget);
		if (widgetLayout.getText() != null) {
			textFieldWidget.setText(widgetLayout.getText());
		}
		if (widgetLayout.getHint() != null) {
			textFieldWidget.setHint(widgetLayout.getHint());
		}
		if (widgetLayout.getLabel() != null) {
			textFieldWidget.setLabel(widgetLayout.getLabel());
		}
		if (widgetLayout.getInputType() != null) {
			textFieldWidget.setInputType(widgetLayout.getInputType());
		}
		textFieldWidget.setOptional(widgetLayout.isOptional());
		textFieldWidget.setCacheable(widgetLayout.isCacheable());
		// The expiration interval is passed even when cacheable is false. The field gets it before
		// the cache lookup below.
		textFieldWidget.setCacheableExpirationInterval(widgetLayout.getCacheableExpirationInterval());
		// The validation constraint is passed as given, null included.
		textFieldWidget.setConstraint(widgetLayout.getValidationConstraint());
		// DISABLED calls disable(false) and DISABLE_KEYBOARD calls disable(true), both using the
		// same disable method. ENABLED calls enable(). A null or any other state leaves the field
		// as constructed.
		if (widgetLayout.getState() == Types.TextFieldState.DISABLED) {
			textFieldWidget.disable(false);
		} else if (widgetLayout.getState() == Types.TextFieldState.ENABLED) {
			textFieldWidget.enable();
		} else if (widgetLayout.getState() == Types.TextFieldState.DISABLE_KEYBOARD) {
			textFieldWidget.disable(true);
		}

		// Runs after the text is set, so for a cacheable field the cached value replaces the
		// definition text.
		resolveFormFieldCacheValue(textFieldWidget, (String) textFieldWidget.getTag());
		resolveDisabledMargins(textFieldWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, textFieldWidget);
		resolveVisibility(widgetLayout, textFieldWidget);
		// Beta-only styling is applied after visibility and the cached value. Each setting is
		// applied only when non-null.
		if (textFieldWidget instanceof TextFieldWidgetBeta) {
			if (widgetLayout.getInputTextDecoration() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setInputTextDecoration(widgetLayout.getInputTextDecoration());
			}
			if (widgetLayout.getControlColor() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setControlColor(widgetLayout.getControlColor());
			}
			if (widgetLayout.getLabelTextDecoration() != null)  {
				((TextFieldWidgetBeta) textFieldWidget).setLabelTextDecoration(widgetLayout.getLabelTextDecoration());
			}
			if (widgetLayout.getHintColor() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setHintColor(widgetLayout.getHintColor());
			}
		}
		return textFieldWidget;
	}

	private View resolveTextArea(TextArea widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		TextAreaWidget textAreaWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			textAreaWidget = new TextAreaWidgetBeta(mContext, null);
		} else {
			textAreaWidget = new TextAreaWidgetAlpha(mContext, null);
		}
		// Starts GONE, so the area becomes visible only through a VISIBLE definition value.
		textAreaWidget.setVisibility(View.GONE);
		resolveViewId(textAreaWidget, widgetLayout);
		resolveViewBackground(textAreaWidget, widgetLayout);
		resolveCipherKey(textAreaWidget, widgetLayout);
		textAreaWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, textAreaWidget);
		if (widgetLayout.getText() != null) {
			textAreaWidget.setText(widgetLayout.getText());
		}
		if (widgetLayout.getLabel() != null) {
			textAreaWidget.setLabel(widgetLayout.getLabel());
		}
		// Zero or negative line counts and lengths leave the widget's own limits in place. Only
		// positive values are applied.
		if (widgetLayout.getLinesNumber() > 0) {
			textAreaWidget.setLinesNumber(widgetLayout.getLinesNumber());
		}
		if (widgetLayout.getTextLength() > 0) {
			textAreaWidget.setMaxTextLength(widgetLayout.getTextLength());
		}
		textAreaWidget.setOptional(widgetLayout.isOptional());
		textAreaWidget.setCacheable(widgetLayout.isCacheable());
		// Only DISABLED and ENABLED are handled. DISABLE_KEYBOARD, null or any other state leaves
		// the area as constructed.
		if (widgetLayout.getState() == Types.TextFieldState.DISABLED) {
			textAreaWidget.disable();
		} else if (widgetLayout.getState() == Types.TextFieldState.ENABLED) {
			textAreaWidget.enable();
		}
		resolveFormFieldCacheValue(textAreaWidget, (String) textAreaWidget.getTag());
		resolveDisabledMargins(textAreaWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, textAreaWidget);
		resolveVisibility(widgetLayout, textAreaWidget);
		// Same Beta-only styling as the text field, applied after the common steps.
		if (textAreaWidget instanceof TextAreaWidgetBeta) {
			if (widgetLayout.getInputTextDecoration() != null) {
				((TextAreaWidgetBeta) textAreaWidget).setInputTextDecoration(widgetLayout.getInputTextDecoration());
			}
			if (widgetLayout.getControlColor() != null) {
				((TextAreaWidgetBeta) textAreaWidget).setControlColor(widgetLayout.getControlColor());
			}
			if (widgetLayout.getLabelTextDecoration() != null)  {
				((TextAreaWidgetBeta) textAreaWidget).setLabelTextDecoration(widgetLayout.getLabelTextDecoration());
			}
			if (widgetLayout.getHintColor() != null) {
				((TextAreaWidgetBeta) textAreaWidget).setHintColor(widgetLayout.getHintColor());
			}
		}
		return textAreaWidget;
	}
	
	private View resolveContactField(ContactField widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		
		// Permissions handling 
		if (!PermissionsUtils.checkIfPermissionIsPermanentlyDenied(getContext(), Manifest.permission.READ_CONTACTS)) {
			getContext().askForContactsPermission();
		}		
		// If the permission is granted while a permanent-denial record still exists, the record is
		// removed. Later contact fields then take the first branch again.
		if(PermissionsUtils.isPermisionGranted(getContext(), Manifest.permission.READ_CONTACTS)
		   && PermissionsUtils.checkIfPermissionIsPermanentlyDenied(getContext(), Manifest.permission.READ_CONTACTS)) {
			PermissionsUtils.removePermanentlyDeniedPermission(getContext(), Manifest.permission.READ_CONTACTS);
		}

		TextFieldWidget.Mode mode;
		boolean showPermissionsDeniedHint;
		Types.UIGeneration resolvedUIGeneration = resolveUIGeneration(widgetLayout, ui);
		
		// The mode is fixed from the grant status at this check. Granted gives a CONTACTS field;
		// not granted gives a STANDARD field flagged below for contact-mode formatting.
		if(PermissionsUtils.isPermisionGranted(mContext, Manifest.permission.READ_CONTACTS)) {
			mode = TextFieldWidget.Mode.CONTACTS;
			showPermissionsDeniedHint = false;
		} else {
			mode = TextFieldWidget.Mode.STANDARD;
			showPermissionsDeniedHint = true;
		}
		
		TextFieldWidget contactFieldWidget;
		if (resolvedUIGeneration == Types.UIGeneration.BETA) {
			contactFieldWidget = new TextFieldWidgetBeta(mContext, null, mode);
		} else {
			contactFieldWidget = new TextFieldWidgetAlpha(mContext, null, mode);
		}
		
		// Only the not-granted path sets contact-mode formatting, so a STANDARD field built here
		// still formats like a contact field.
		if (showPermissionsDeniedHint) {
			contactFieldWidget.setUseContactModeFormatting(true);
		}
		
		resolveViewId(contactFieldWidget, widgetLayout);
		resolveViewBackground(contactFieldWidget, widgetLayout);
		resolveCipherKey(contactFieldWidget, widgetLayout);
		contactFieldWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, contactFieldWidget);
		if (widgetLayout.getLabel() != null) {
			contactFieldWidget.setLabel(widgetLayout.getLabel());
		}
		// The contact field sets no text, hint, optional flag or state. Cacheable is the only form
		// setting before the cache lookup.
		contactFieldWidget.setCacheable(widgetLayout.isCacheable());
		resolveFormFieldCacheValue(contactFieldWidget, (String) contactFieldWidget.getTag());
		resolveDisabledMargins(contactFieldWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, contactFieldWidget);
		resolveVisibility(widgetLayout, contactFieldWidget);
		if (contactFieldWidget instanceof TextFieldWidgetBeta) {
			if (widgetLayout.getInputTextDecoration() != null) {
				((TextFieldWidgetBeta) contactFieldWidget).setInputTextDecoration(widgetLayout.getInputTextDecoration());
			}
			if (widgetLayout.getControlColor() != null) {
				((TextFieldWidgetBeta) contactFieldWidget).setControlColor(widgetLayout.getControlColor());
			}
			if (widgetLayout.getLabelTextDecoration() != null)  {
				((TextFieldWidgetBeta) contactFieldWidget).setLabelTextDecoration(widgetLayout.getLabelTextDecoration());
			}
			if (widgetLayout.getHintColor() != null) {
				((TextFieldWidgetBeta) contactFieldWidget).setHintColor(widgetLayout.getHintColor());
			}
		}
		return contactFieldWidget;
	}
	
	private View resolveSearchField(SearchField widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		TextFieldWidget.Mode mode;
		// An autocomplete definition gets AUTOCOMPLETE_SEARCH mode and any other gets SEARCH. The
		// mode is fixed at construction.
		if(widgetLayout.isAutocomplete()) {
			mode = TextFieldWidget.Mode.AUTOCOMPLETE_SEARCH;
		} else {
			mode = TextFieldWidget.Mode.SEARCH;
		}
		
		TextFieldWidget textFieldWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			textFieldWidget = new TextFieldWidgetBeta(mContext, null, mode);
		} else {
			textFieldWidget = new TextFieldWidgetAlpha(mContext, null, mode);
		}
		
		
		resolveViewId(textFieldWidget, widgetLayout);
		resolveViewBackground(textFieldWidget, widgetLayout);
		resolveCipherKey(textFieldWidget, widgetLayout);
		textFieldWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, textFieldWidget);
		if (widgetLayout.getLabel() != null) {
			textFieldWidget.setLabel(widgetLayout.getLabel());
		}
		// The list data id, search results and list layout id are each applied only when present.
		if (widgetLayout.getListDataId() != null) {
			textFieldWidget.setSearchListDataId(widgetLayout.getListDataId());
		}
		if (widgetLayout.getSearchResults() != null) {
			textFieldWidget.setSearchResults(widgetLayout.getSearchResults());
		}
		if (widgetLayout.getListLayoutId() != null) {
			textFieldWidget.setSearchListLayoutId(widgetLayout.getListLayoutId());
		}
		// Search fields are always optional, whatever the definition says.
		// resolveFormFieldCacheValue is not called here, so they never start from a cached value.
		textFieldWidget.setOptional(true);
		resolveDisabledMargins(textFieldWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, textFieldWidget);
		resolveVisibility(widgetLayout, textFieldWidget);
		if (textFieldWidget instanceof TextFieldWidgetBeta) {
			if (widgetLayout.getInputTextDecoration() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setInputTextDecoration(widgetLayout.getInputTextDecoration());
			}
			if (widgetLayout.getControlColor() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setControlColor(widgetLayout.getControlColor());
			}
			if (widgetLayout.getLabelTextDecoration() != null)  {
				((TextFieldWidgetBeta) textFieldWidget).setLabelTextDecoration(widgetLayout.getLabelTextDecoration());
			}
			if (widgetLayout.getHintColor() != null) {
				((TextFieldWidgetBeta) textFieldWidget).setHintColor(widgetLayout.getHintColor());
			}
		}
		return textFieldWidget;
	}

	private View resolveEmbeddedList(EmbeddedList widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		EmbeddedListWidget embeddedListWidget = new EmbeddedListWidget(mContext);
		// Starts GONE, so the list becomes visible only through a VISIBLE definition value.
		embeddedListWidget.setVisibility(View.GONE);
		// Receives the raw ui argument, not resolveUIGeneration's result, so the definition's own
		// generation setting is not used here.
		embeddedListWidget.setDisplayableUIGeneration(ui);		
		resolveViewId(embeddedListWidget, widgetLayout);
		resolveViewBackground(embeddedListWidget, widgetLayout);
		embeddedListWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, embeddedListWidget);
		// List data is applied only when present.
		if (widgetLayout.getListData() != null) {
			embeddedListWidget.setListData(widgetLayout.getListData());
		}
		resolveClickActions(widgetLayout, embeddedListWidget);
		resolveVisibility(widgetLayout, embeddedListWidget);
		return embeddedListWidget;
	}
	
	private View resolveRadioButtonGroup(RadioButtonGroup widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		RadioGroupWidget radioGroupWidget = new RadioGroupWidget(mContext, null);
		// Starts GONE, so the radio group becomes visible only when the definition's visibility is
		// VISIBLE.
		radioGroupWidget.setVisibility(View.GONE);
		resolveViewId(radioGroupWidget, widgetLayout);
		resolveViewBackground(radioGroupWidget, widgetLayout);
		resolveCipherKey(radioGroupWidget, widgetLayout);
		radioGroupWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, radioGroupWidget);
		// Optional and cacheable are set, but this resolver never calls
		// resolveFormFieldCacheValue. A cached value is not loaded here.
		radioGroupWidget.setOptional(widgetLayout.isOptional());
		radioGroupWidget.setCacheable(widgetLayout.isCacheable());
		if (widgetLayout.getLabelDecoration() != null) {
			radioGroupWidget.setLabelDecoration(widgetLayout.getLabelDecoration());
		}
		if (widgetLayout.getOnSelected() != null) {
			radioGroupWidget.setOnSelectedActionsMap(widgetLayout.getOnSelected());
		}
		if (widgetLayout.getOnNotSelected() != null) {
			radioGroupWidget.setOnNotSelectedActionsMap(widgetLayout.getOnNotSelected());
		}
		// The action maps are set before the choice data, and the scripted default is applied
		// after the choices.
		if (widgetLayout.getChoiceData() != null) {
			radioGroupWidget.setChoiceData(widgetLayout.getChoiceData());
		}
		if (widgetLayout.getDefaultChoice() != null) {
			radioGroupWidget.setValue(ScriptResolver.runScriptForString(mContext, widgetLayout.getDefaultChoice()));
		}
		resolveClickActions(widgetLayout, radioGroupWidget);
		resolveVisibility(widgetLayout, radioGroupWidget);
		return radioGroupWidget;
	}
	
	private CheckBoxWidget resolveCheckBox(CheckBox widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		// Delegates with a null forced margin, so the check box keeps only the margins from its
		// own definition.
		return resolveCheckBox(widgetLayout, parentOrientation, parentIsList, height, null);
	}	
	
	private CheckBoxWidget resolveCheckBox(CheckBox widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Integer forcedLeftMargin) {
		CheckBoxWidget checkboxWidget = new CheckBoxWidget(mContext, null);
		// Starts GONE, so the check box becomes visible only through a VISIBLE definition value.
		checkboxWidget.setVisibility(View.GONE);
		resolveViewId(checkboxWidget, widgetLayout);
		resolveViewBackground(checkboxWidget, widgetLayout);
		resolveCipherKey(checkboxWidget, widgetLayout);
		checkboxWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, checkboxWidget);
		// forceLeftMargin runs after resolveMargins, so it is the later of the two left-margin
		// settings. It is used only for slave boxes in a check box group.
		if (forcedLeftMargin != null) {
			checkboxWidget.forceLeftMargin(forcedLeftMargin);
		}
		if (widgetLayout.getLabel() != null) {
			checkboxWidget.setLabel(widgetLayout.getLabel());
		}
		checkboxWidget.setCacheable(widgetLayout.isCacheable());
		checkboxWidget.setConstraint(widgetLayout.getValidationConstraint());
		if (widgetLayout.getLabelDecoration() != null) {
			checkboxWidget.setLabelDecoration(widgetLayout.getLabelDecoration());
		}
		if (widgetLayout.getOnSelected() != null) {
			checkboxWidget.setOnSelectedAction(widgetLayout.getOnSelected());
		}
		if (widgetLayout.getOnNotSelected() != null) {
			checkboxWidget.setOnNotSelectedAction(widgetLayout.getOnNotSelected());
		}
		if (widgetLayout.getDefaultChoice() != null) {
			// The default choice is the result of the definition's script, and a cacheable box can
			// then have it replaced by the cached value.
			checkboxWidget.setValue(ScriptResolver.runScriptForString(mContext, widgetLayout.getDefaultChoice()));
		}
		// A null state leaves the enabled flag untouched. ENABLED enables the box, and any other
		// state disables it.
		if (widgetLayout.getState() != null) {
			checkboxWidget.setEnabled(widgetLayout.getState() == Types.CheckBoxState.ENABLED);
		}
		resolveFormFieldCacheValue(checkboxWidget, (String) checkboxWidget.getTag());
		resolveClickActions(widgetLayout, checkboxWidget);
		resolveVisibility(widgetLayout, checkboxWidget);
		return checkboxWidget;
	}
	
	private View resolvePhoto(Photo widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		PhotoWidget photoWidget = new PhotoWidget(mContext, null);
		resolveViewId(photoWidget, widgetLayout);
		resolveViewBackground(photoWidget, widgetLayout);
		resolveCipherKey(photoWidget, widgetLayout);
		photoWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, photoWidget);
		// The optional flag, label and label decoration are set; a photo field has no cacheable
		// flag or cached value here.
		photoWidget.setOptional(widgetLayout.isOptional());
		if (widgetLayout.getLabel() != null) {
			photoWidget.setLabel(widgetLayout.getLabel());
		}
		if (widgetLayout.getLabelDecoration() != null) {
			photoWidget.setLabelDecoration(widgetLayout.getLabelDecoration());
		}
		// The camera flag is copied from the definition.
		photoWidget.setTakePhotoFromCamera(widgetLayout.isTakePhotoFromCamera());
		resolveDisabledMargins(photoWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, photoWidget);
		resolveVisibility(widgetLayout, photoWidget);
		return photoWidget;
	}
	
	private View resolveTime(Time widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		TimeWidget timeWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			timeWidget = new TimeWidgetBeta(mContext, null);
		} else {
			timeWidget = new TimeWidgetAlpha(mContext, null);
		}
		
		resolveViewId(timeWidget, widgetLayout);
		resolveViewBackground(timeWidget, widgetLayout);
		resolveCipherKey(timeWidget, widgetLayout);
		timeWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, timeWidget);
		if (widgetLayout.getLabel() != null) {
			timeWidget.setLabel(widgetLayout.getLabel());
		}
		timeWidget.setCacheable(widgetLayout.isCacheable());
		timeWidget.setConstraint(widgetLayout.getValidationConstraint());
		resolveFormFieldCacheValue(timeWidget, (String) timeWidget.getTag());
		resolveDisabledMargins(timeWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, timeWidget);
		resolveVisibility(widgetLayout, timeWidget);
		// Label and item decorations are applied only to the Beta time widget.
		if (timeWidget instanceof TimeWidgetBeta) {
			if (widgetLayout.getLabelDecoration() != null) {
				((TimeWidgetBeta)timeWidget).setLabelDecoration(widgetLayout.getLabelDecoration());
			}
			if (widgetLayout.getItemDecoration() != null) {
				((TimeWidgetBeta)timeWidget).setItemDecoration(widgetLayout.getItemDecoration());
			}
		}
		return timeWidget;
	}
	
	private View resolveDate(Date widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		DateWidget dateWidget;
		if (resolveUIGeneration(widgetLayout, ui) == Types.UIGeneration.BETA) {
			dateWidget = new DateWidgetBeta(mContext, null);
		} else {
			dateWidget = new DateWidgetAlpha(mContext, null);
		}
		
		resolveViewId(dateWidget, widgetLayout);
		resolveViewBackground(dateWidget, widgetLayout);
		resolveCipherKey(dateWidget, widgetLayout);
		dateWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, dateWidget);
		if (widgetLayout.getLabel() != null) {
			dateWidget.setLabel(widgetLayout.getLabel());
		}
		if (widgetLayout.getDefaultChoice() != null) {
			// The default is passed straight to setValue, without running it through
			// ScriptResolver as the seek bar, popup, radio and check box resolvers do.
			dateWidget.setValue(widgetLayout.getDefaultChoice());
		}
		// The calendar view flag, cacheable flag, expiration interval and constraint are all set
		// before the cache lookup reads isCacheable.
		dateWidget.setCalendarView(widgetLayout.isCalendarView());
		dateWidget.setCacheable(widgetLayout.isCacheable());
		dateWidget.setCacheableExpirationInterval(widgetLayout.getCacheableExpirationInterval());
		dateWidget.setConstraint(widgetLayout.getValidationConstraint());
		resolveFormFieldCacheValue(dateWidget, (String) dateWidget.getTag());
		resolveDisabledMargins(dateWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, dateWidget);
		resolveVisibility(widgetLayout, dateWidget);
		// Label and item decorations are applied only to the Beta date widget.
		if (dateWidget instanceof DateWidgetBeta) {
			if (widgetLayout.getLabelDecoration() != null) {
				((DateWidgetBeta)dateWidget).setLabelDecoration(widgetLayout.getLabelDecoration());
			}
			if (widgetLayout.getItemDecoration() != null) {
				((DateWidgetBeta)dateWidget).setItemDecoration(widgetLayout.getItemDecoration());
			}
		}
		return dateWidget;
	}

	private View resolveWebView(WebView widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		WebViewWidget webWidget = new WebViewWidget(mContext, null);
		resolveViewId(webWidget, widgetLayout);
		resolveViewBackground(webWidget, widgetLayout);
		webWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, webWidget);
		// Without a url nothing is loaded. With headers the two-argument loadUrl sends them with
		// the request.
		if (widgetLayout.getUrl() != null) {
			if (widgetLayout.getHeaders() != null) {
				webWidget.loadUrl(widgetLayout.getUrl(), widgetLayout.getHeaders());
			} else {
				webWidget.loadUrl(widgetLayout.getUrl());
			}
		}
		// Two Java objects are exposed to page script under the names geolocation and
		// androidPermissions. The permissions plugin also receives the web widget itself.
		webWidget.addJavascriptInterface(new GeolocationJSPlugin(mContext), "geolocation");
		webWidget.addJavascriptInterface(new AndroidPermissionsJSPlugin(mContext, webWidget), "androidPermissions");
		resolveDisabledMargins(webWidget, widgetLayout.getDisabledMargins());
		resolveClickActions(widgetLayout, webWidget);
		resolveVisibility(widgetLayout, webWidget);
		return webWidget;
	}
	
	private View resolveListLayout(ListLayout widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		// The two-argument overload builds the list and sets its id, background, scrollbar and
		// separators. Params, margins and visibility are added here because they depend on the
		// parent.
		ListLayoutWidget listLayoutWidget = resolveListLayout(widgetLayout, ui);
		listLayoutWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, listLayoutWidget);
		resolveVisibility(widgetLayout, listLayoutWidget);
		return listLayoutWidget;
	}

	public View resolveSwitchWidget(Switch widgetLayout, int parentOrientation, boolean parentIsList, boolean height) {
		// The switch widget is built from the context alone, with no attribute set.
		final SwitchWidget layout = new SwitchWidget(getContext());
		resolveViewId(layout, widgetLayout);
		resolveViewBackground(layout, widgetLayout);
		resolveCipherKey(layout, widgetLayout);
		layout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, layout);
		layout.setCacheable(widgetLayout.isCacheable());
		// Both choices are set before the default value, so the default can be matched against
		// them. The default is used as given, with no script run.
		layout.setChoices(widgetLayout.getFirstChoice(), widgetLayout.getSecondChoice());
		if (widgetLayout.getDefaultChoice() != null) {
			layout.setValue(widgetLayout.getDefaultChoice());
		}
		// Runs after the default, so for a cacheable switch the cached value replaces it.
		resolveFormFieldCacheValue(layout, (String) layout.getTag());
		resolveClickActions(widgetLayout, layout);
		resolveVisibility(widgetLayout, layout);
		return layout;
	}

	//
	// Main layout resolvers
	//

	public View resolveWidgetLayout(WidgetLayout widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
			// Resolve custom widgets
			View view = onResolveWidgetLayout(widgetLayout, parentOrientation, parentIsList, height, ui);
			// A non-null result from the subclass hook wins over every built-in type, so a
			// subclass can replace the view for any definition, including containers.
			if (view != null) {
				return view;
			}

			// Resolve EASE widgets
			if (widgetLayout instanceof HorizontalWidgetGroup) {
				// The first matching instanceof test wins. If one definition type extends another,
				// the more specific test has to stay earlier in this chain or it will never be
				// reached.
				return resolveHorizontalWidgetGroup((HorizontalWidgetGroup) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof VerticalWidgetGroup) {
				return resolveVerticalWidgetGroup((VerticalWidgetGroup) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof ScrollableWidgetGroup) {
				return resolveScrollableWidgetGroup((ScrollableWidgetGroup) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof CheckBoxGroup) {
				return resolveCheckboxGroup((CheckBoxGroup) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof Text) {
				return resolveText((Text) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof ImageView) {
				return resolveImageView((ImageView) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof Button) {
				return resolveButton((Button) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof TextField) {
				return resolveTextField((TextField) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof SeekBar) {
				return resolveSeekBar((SeekBar) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof ProgressBar) {
				return resolveProgressBar((ProgressBar) widgetLayout, parentOrientation, parentIsList, height);
			}else if (widgetLayout instanceof PopupList) {
				return resolvePopupList((PopupList) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof RadioButtonGroup) {
				return resolveRadioButtonGroup((RadioButtonGroup) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof CheckBox) {
				return resolveCheckBox((CheckBox) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof HorizontalSeparator) {
				return resolveHorizontalSeparator((HorizontalSeparator) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof TextArea) {
				return resolveTextArea((TextArea) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof SearchField) {
				return resolveSearchField((SearchField) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof Time) {
				return resolveTime((Time) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof Date) {
				return resolveDate((Date) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof ListLayout) {
				return resolveListLayout((ListLayout) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof Photo) {
				return resolvePhoto((Photo) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof PagingView) {
				return resolvePagingViewLayout((PagingView) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof ContactField) {
				return resolveContactField((ContactField) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof ImageStreamView) {
				return resolveImageStreamView((ImageStreamView) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof EmbeddedList) {
				return resolveEmbeddedList((EmbeddedList) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof WebView) {
				return resolveWebView((WebView) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof ShrinkableWidgetGroup) {
				return resolveShrinkableWidgetGroup((ShrinkableWidgetGroup) widgetLayout, parentOrientation, parentIsList, height, ui);
			} else if (widgetLayout instanceof ImageStreamFlipper) {
				return resolveImageStreamFlipper((ImageStreamFlipper) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof ProgressView) {
				return resolveProgressWidget((ProgressView) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof AdWhirlView) {
				return resolveAdWhirlView((AdWhirlView) widgetLayout, parentOrientation, parentIsList, height);
			} else if (widgetLayout instanceof Switch) {
				return resolveSwitchWidget((Switch) widgetLayout, parentOrientation, parentIsList, height);
			}

			// Resolve ZXing widgets
			view = ZxingWidgetResolver.getLayoutResolver(mContext).onResolveWidgetLayout(widgetLayout, parentOrientation, parentIsList, height, ui);
			// Definitions that no built-in test matches go to the ZXing resolver, which takes the
			// same arguments. A null result falls through to the id lookup.
			if (view != null) {
				return view;
			}

			// Check for ID
			if (widgetLayout != null) {
				// Looks up the collection's definition for this id. A different object is resolved
				// from scratch with the same orientation, flags and generation. The same instance
				// would only repeat this call, so it ends here with null.
				WidgetLayout layout = LayoutCollection.getInstance(mContext).getWidgetLayout(widgetLayout.getId());
				// Try to resolve by ID, unless the lookup returned the same unmatched definition
				if (layout != widgetLayout) {
					return resolveWidgetLayout(layout, parentOrientation, parentIsList, height, ui);
				}
			}
		// Null tells the group resolvers to skip this element. A null definition also ends here,
		// after the hook and ZXing resolver have both seen it.
		return null;
	}
	
	protected void resolveClickActions(WidgetLayout widgetLayout, View view) {
		// A click action is attached only when the definition has one. The listener reads mContext
		// when it fires, so the action runs on the current activity.
		if (widgetLayout.getOnClick() != null) {
			final Action action = widgetLayout.getOnClick();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.executeAction(action);
				}
			});
		}
		
		// Long-click actions exist only on WidgetView definitions. Containers can get a click
		// action but never a long-click one.
		if (widgetLayout instanceof WidgetView) {
			final WidgetView widgetView = (WidgetView)widgetLayout;
			if (widgetView.getOnLongClick() != null) {
				final Action action = widgetView.getOnLongClick();
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mContext.executeAction(action);
						// Returning true consumes the long press, so a click listener on the same
						// view does not also fire for it.
						return true;
					}
				});
			}
		}
	}
	
	protected void resolveVisibility(WidgetLayout widgetLayout, View view) {
		// Only HIDDEN and VISIBLE change the view. Null or any other value keeps the visibility
		// the view was given when built, which is GONE for the widgets created hidden above.
		if (widgetLayout.getVisibility() == Types.Visibility.HIDDEN) {
			view.setVisibility(View.GONE);
		} else if (widgetLayout.getVisibility() == Types.Visibility.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same behaviour as the WidgetLayout overload. Java picks this one at compile time when the
	 * argument's static type is WidgetView.
	 */
	protected void resolveVisibility(WidgetView widgetLayout, View view) {
		if (widgetLayout.getVisibility() == Types.Visibility.HIDDEN) {
			view.setVisibility(View.GONE);
		} else if (widgetLayout.getVisibility() == Types.Visibility.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	private View generateListSeparator()
	{
		// Builds a thin full-width bar: height from standard_separator_width, side and vertical
		// margins from the standard dimensions, and the light_dim_color resource as its color.
		Resources resources = mContext.getResources();
		View view = new View(mContext);
		MarginLayoutParams marginLayoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.standard_separator_width));
		marginLayoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.standard_side_margin), 
									  resources.getDimensionPixelSize(R.dimen.standard_vertical_margin), 
									  resources.getDimensionPixelSize(R.dimen.standard_side_margin),
									  resources.getDimensionPixelSize(R.dimen.standard_vertical_margin));
		view.setLayoutParams(marginLayoutParams);
		view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_dim_color));
		return view;
	}

	protected static LayoutParams generateLayoutParams(WidgetLayout widgetLayout, int parentOrientation, boolean parentIsList, boolean forceAutoHeight) {

		// List rows always get AbsListView params, which fill the width and wrap the height. These
		// are not MarginLayoutParams, so resolveMargins only changes margins for views that are
		// ViewWidgets.
		if (parentIsList) {
			return new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// The space percentage becomes a LinearLayout weight directly. It is not divided by 100,
		// so it is only meaningful relative to the siblings' values.
		int weight = widgetLayout.getSpacePercentage();
		// Defaults fill the parent across its axis and wrap along it. Under a vertical parent that
		// means MATCH_PARENT width and WRAP_CONTENT height; under a horizontal parent, the
		// reverse.
		int width = (parentOrientation == LinearLayout.VERTICAL) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
		int height = (parentOrientation == LinearLayout.VERTICAL) ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;

		// Change height and width in case horizontal/vertical layout has custom
		// alignment
		if (parentOrientation == LinearLayout.VERTICAL
				&& widgetLayout.getHorizontalAlignment() != null) {
			// Layout gravity can only move a child that is smaller than the space across the
			// parent's axis. An aligned child of a vertical parent therefore wraps its width
			// instead of filling it.
			width = LayoutParams.WRAP_CONTENT;
		}
		if (parentOrientation == LinearLayout.HORIZONTAL
				&& widgetLayout.getVerticalAlignment() != null) {
			// The horizontal-parent counterpart: a vertical alignment makes the child wrap its
			// height so the gravity can place it.
			height = LayoutParams.WRAP_CONTENT;
		}

		// Any nonzero min or max on a group switches that dimension to WRAP_CONTENT, so
		// MaxSizeLayout's limits decide the size instead of MATCH_PARENT.
		if (widgetLayout instanceof HorizontalWidgetGroup) {
			HorizontalWidgetGroup horizontalWidgetGroup = (HorizontalWidgetGroup) widgetLayout;
			// Change height and width in case of min\max properties
			if (horizontalWidgetGroup.getMinHeight() != 0
					|| horizontalWidgetGroup.getMaxHeight() != 0) {
				height = LayoutParams.WRAP_CONTENT;
			}
			if (horizontalWidgetGroup.getMinWidth() != 0
					|| horizontalWidgetGroup.getMaxWidth() != 0) {
				width = LayoutParams.WRAP_CONTENT;
			}
		}
		if (widgetLayout instanceof VerticalWidgetGroup) {
			VerticalWidgetGroup verticalWidgetGroup = (VerticalWidgetGroup) widgetLayout;
			// Change height and width in case of min\max properties
			if (verticalWidgetGroup.getMinHeight() != 0
					|| verticalWidgetGroup.getMaxHeight() != 0) {
				height = LayoutParams.WRAP_CONTENT;
			}
			if (verticalWidgetGroup.getMinWidth() != 0
					|| verticalWidgetGroup.getMaxWidth() != 0) {
				width = LayoutParams.WRAP_CONTENT;
			}
		}

		// A positive weight zeroes the size along the parent's axis so the weight decides it.
		// Example: under a vertical parent, two children with percentages 40 and 60 get height 0
		// and split the spare height 40:60.
		if (weight > 0) {
			if (parentOrientation == LinearLayout.VERTICAL) {
				height = 0;
			} else {
				width = 0;
			}
		}

		LinearLayout.LayoutParams linearLayountParams = new LinearLayout.LayoutParams(
				width, height);

		if (weight > 0) {
			linearLayountParams.weight = weight;
		}

		// Gravity follows the parent's axis. A vertical parent uses the horizontal alignment, a
		// horizontal parent uses the vertical alignment, and the other alignment is ignored.
		if (parentOrientation == LinearLayout.VERTICAL) {
			Types.Alignment horizontalAlignment = widgetLayout
					.getHorizontalAlignment();
			if (horizontalAlignment != null) {
				linearLayountParams.gravity = resolveGravity(horizontalAlignment);
			}
		} else {
			Types.Alignment verticalAlignment = widgetLayout
					.getVerticalAlignment();
			if (verticalAlignment != null) {
				linearLayountParams.gravity = resolveGravity(verticalAlignment);
			}
		}
		
		// Applied last, so it overrides even a weighted height of 0, whatever the parent's
		// orientation. Every child resolved in this file passes false; only outside callers of
		// resolveWidgetLayout can set it.
		if (forceAutoHeight) {
			linearLayountParams.height = LayoutParams.MATCH_PARENT;
		}
	
		return linearLayountParams;
	}
	
	public Types.UIGeneration resolveUIGeneration(WidgetLayout layout, Types.UIGeneration uiGeneration) {
		// Precedence is the definition's own generation, then the inherited ui argument, then the
		// BASE_UI_GENERATION string resource. A null layout skips the first step.
		Types.UIGeneration resolved = null;
		Types.UIGeneration layoutUIGen = layout != null ? layout.getUIGeneration() : null;
		if (layoutUIGen != null) {
			resolved = layoutUIGen;
		} else if (uiGeneration != null) {
			resolved = uiGeneration;
		} else {
			try {
				// valueOf is case-sensitive and needs an exact constant name. "BETA" gives BETA,
				// while "beta" or an unknown name throws IllegalArgumentException and falls back
				// to ALPHA.
				resolved = Types.UIGeneration.valueOf(getContext().getString(R.string.BASE_UI_GENERATION));
			} catch (IllegalArgumentException exception) {
				resolved = Types.UIGeneration.ALPHA;
			}
		}
		return resolved;
	}
	
	protected void resolveViewId(View view, WidgetLayout widgetLayout){
		// The string id is kept as the tag, which the cache lookup and other code read back. The
		// view id is an int derived from that string. Without an id the view gets NO_ID and its
		// tag is left as it was.
		if (widgetLayout.getId() != null) {
			view.setTag(widgetLayout.getId());
			view.setId(EASEActivity.convertStringToWidgetViewId(widgetLayout.getId()));
		} else {
			view.setId(View.NO_ID);
		}
		// Accessibility is applied only through this method, so widget views get it but layouts
		// set up through resolveLayoutId do not.
		resolveAccessibility(view, widgetLayout);
	}

	/**
	 * Same id handling as resolveViewId for top-level layouts, but with no accessibility settings.
	 */
	protected void resolveLayoutId(View view, Layout widgetLayout){
		if (widgetLayout.getId() != null) {
			view.setTag(widgetLayout.getId());
			view.setId(EASEActivity.convertStringToWidgetViewId(widgetLayout.getId()));
		} else {
			view.setId(View.NO_ID);
		}
	}
	
	protected void resolveViewBackground(View view, WidgetLayout widgetLayout) {
		// All background drawing is handed to the helper resolver created in the constructor.
		mDrawingResolver.resolveWidgetBackgroundDrawing(view, widgetLayout);
	}
	
	/**
	 * Sets the view's accessibility importance and content description.
	 */
	void resolveAccessibility(View view, WidgetLayout widgetLayout) {
		// A definition marked not accessible is hidden from accessibility services. From KitKat
		// its whole subtree is hidden too; on older versions only the view itself is hidden, since
		// the descendant-hiding value starts at API 19.
		if(!widgetLayout.isAccessibilityVisible()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			} else {
				view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}
		
		// The content description is set only when the definition gives a text, so no description
		// is cleared here.
		if(widgetLayout.getAccessibilityText() != null) {
			view.setContentDescription(widgetLayout.getAccessibilityText());
		}
	}

	private void resolveFormFieldCacheValue(FormFieldWidget formFieldWidget, String id) {
		// Nothing happens for non-cacheable fields. Cacheable ones receive the stored value for
		// the id even when a default was set just before, so the cache takes precedence.
		if (formFieldWidget.isCacheable()) {
			formFieldWidget.setValue(FormFieldCacheManager.getInstance(mContext).getValue(id));
		}
	}

	protected void resolveCipherKey(FormFieldWidget formFieldWidget, WidgetView widgetView) {
		// The key id is copied only when present, so a field with no key id keeps its own setting.
		if (widgetView.getCipherKeyId() != null) {
			formFieldWidget.setCipherKeyId(widgetView.getCipherKeyId());
		}
	}
	
	/**
	 * Each listed side sets a disable flag on the widget. A null array, duplicates and values
	 * other than the four sides change nothing further.
	 */
	protected void resolveDisabledMargins(ViewWidget viewWidget, Types.Margin margins[]) {
		if (margins != null) {
			for (Types.Margin margin : margins) {
				switch (margin) {
					case BOTTOM:
						viewWidget.setDisableBottomMargin(true);
					break;
					case LEFT:
						viewWidget.setDisableLeftMargin(true);
					break;
					case RIGHT:
						viewWidget.setDisableRightMargin(true);
					break;
					case TOP:
						viewWidget.setDisableTopMargin(true);
					break;
				}
			}	
		}
	}

	protected void resolveMargins(WidgetLayout widgetLayout, View view) {
		// Margins come from the definition in layout units and are converted to pixels inside the
		// private overload.
		resolveMargins(view, widgetLayout.getLeftMargin(), widgetLayout.getTopMargin(), widgetLayout.getRightMargin(), widgetLayout.getBottomMargin());
	}
	
	private void resolveMargins(View view, int left, int top, int right, int bottom) {
		// ViewWidgets receive all four values converted, negatives included. Other views are
		// changed only if their params support margins, so a view with list-row params is left as
		// it is.
		if (view instanceof ViewWidget) {
			((ViewWidget) view).setMargins(EPToPixels(left), EPToPixels(top), EPToPixels(right), EPToPixels(bottom));
		} else if (view.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams marginParams = (MarginLayoutParams) view.getLayoutParams();
			// Negative values are skipped, which keeps the margin already in the params. Example:
			// left -1, top 2 with a unit of 3.0 sets only top to 6 pixels.
			if (top >=0) {
				marginParams.topMargin = EPToPixels(top);
			}
			if (bottom >=0) {
				marginParams.bottomMargin = EPToPixels(bottom);
			}
			if (left >=0) {
				marginParams.leftMargin = EPToPixels(left);
			}
			if (right >=0) {
				marginParams.rightMargin = EPToPixels(right);
			}
			// The params are set again so the view requests a new layout with the changed margins.
			view.setLayoutParams(marginParams);
		}
	}
	
	private int EPToPixels(int ep) {
		// Non-negative values are scaled and rounded, and negative ones pass through unchanged.
		// Example: with a unit of 2.5, an input of 3 gives 7.5, which rounds to 8; -1 stays -1.
		return ep >= 0 ? Math.round(mEaseUnit * ep) : ep;
	}

	/**
	 * One mapping serves both axes, although the parameter name suggests horizontal only. Values
	 * outside the five listed return NO_GRAVITY.
	 */
	private static int resolveGravity(Types.Alignment horizontalAlignment) {
		switch (horizontalAlignment) {
		case LEFT:
			return Gravity.LEFT;
		case RIGHT:
			return Gravity.RIGHT;
		case CENTER:
			return Gravity.CENTER;
		case TOP:
			return Gravity.TOP;
		case BOTTOM:
			return Gravity.BOTTOM;
		default:
			return Gravity.NO_GRAVITY;
		}
	}

	/**
	 * Walks the tree depth-first and flags every FormFieldWidget it finds. A form field that is
	 * also a ViewGroup is flagged but not descended into, because of the else.
	 */
	private static void setForceUnshownValidationRecursively(ViewGroup layout) {
		if (layout != null) {
			for (int i=0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof FormFieldWidget) {
					((FormFieldWidget) layout.getChildAt(i)).setForceUnshownValidation(true);
				} else if (layout.getChildAt(i) instanceof ViewGroup) {
					setForceUnshownValidationRecursively((ViewGroup) layout.getChildAt(i));
				}
			}
		}
	}
	
	/**
	 * Public entry for top-level layouts. It starts unforced, so one cached-layout retry is
	 * allowed.
	 */
	public View resolveView(Layout layout, Types.UIGeneration uiGeneration) {
		return resolveView(layout, false, uiGeneration);
	}

	/**
	 * Overlay groups skip the dispatch below and are built directly.
	 */
	public View resolveView(OverlayGroup layout) {
		return resolveOverlayGroup(layout);
	}

	//
	// Secondary layout resolvers
	//

	private View resolveView(Layout layout, boolean forcePersistentResolution, Types.UIGeneration ui) {
		// Tile, tab, free and selecting layouts are the only types built here. Anything else falls
		// through to the cached-layout retry.
		if (layout instanceof TileLayout)
			return resolveTileLayoutWidget((TileLayout) layout, ui);
		else if (layout instanceof TabLayout)
			return resolveTabLayout((TabLayout) layout, ui);
		else if (layout instanceof FreeLayout) 
			return resolveFreeLayout((FreeLayout) layout, ui);
		else if (layout instanceof SelectingLayout)
			return resolveSelectableLayout((SelectingLayout) layout, ui);
		
		// When no type matched, the layout cached under the same id is resolved once with the
		// forced flag set, which stops any further retry. A null layout, or a forced call, ends
		// with null.
		if (layout != null && !forcePersistentResolution) {
			layout = DisplayableReader.getCachedLayout(layout.getId());
			if (layout != null)
				return resolveView(layout, true, ui);
		}
		return null;
	}
	
	private SelectableLayoutWidget resolveSelectableLayout(SelectingLayout layout, Types.UIGeneration ui) {
		// The selecting layout widget receives the whole definition and the raw ui value.
		return new SelectableLayoutWidget(mContext, layout, ui);
	}
	
	/**
	 * Core list setup shared with the five-argument overload. It sets no layout params, margins or
	 * visibility, which the caller adds.
	 */
	private ListLayoutWidget resolveListLayout(ListLayout widgetLayout, Types.UIGeneration ui) {
		ListLayoutWidget widget = new ListLayoutWidget(mContext);
		resolveViewId(widget, widgetLayout);
		resolveViewBackground(widget, widgetLayout);
		mScrollbarResolver.resolveViewScrollbar(widget, widgetLayout.getScrollbar());
		widget.setDisplayableUIGeneration(ui);
		
		// The separator color is applied only when the definition gives one, and hiding separators
		// is set from the definition either way.
		if (widgetLayout.getSeparatorsColor() != null) {
			widget.setSeparatorColor(DrawingResolver.getColor(widgetLayout.getSeparatorsColor()));
		}
		
		widget.setHideSeparators(widgetLayout.isHideSeparators());
		
		// Called last, after the generation, color and separator settings, with the definition's
		// own id.
		widget.switchLayout(widgetLayout.getId());

		return widget;
	}

	private PagingViewWidget resolvePagingViewLayout(PagingView widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui) {
		PagingViewWidget widget = new PagingViewWidget(mContext);
		resolveViewId(widget, widgetLayout);
		resolveViewBackground(widget, widgetLayout);
		widget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, widget);
		widget.setDisplayableUIGeneration(ui);
		
		widget.setInfinite(widgetLayout.isInfinite());
		// The side offset is converted from layout units before reaching the widget.
		widget.setSizeOffset(EPToPixels(widgetLayout.getSideOffset()));
		// The paging data and the data id are both passed, each as given.
		widget.setData(widgetLayout.getPagingData());
		widget.setDataId(widgetLayout.getPagingDataId());
		
		resolveVisibility(widgetLayout, widget);

		return widget;
	}
	
	private FreeLayoutWidget resolveFreeLayout(FreeLayout widgetLayout, Types.UIGeneration ui) {
		// A free layout gets its id through resolveLayoutId, so it has no accessibility settings.
		// The last argument is true only for the NON_SCROLLABLE scroll type.
		FreeLayoutWidget widget = new FreeLayoutWidget(mContext, null);
		resolveLayoutId(widget, widgetLayout);
		widget.setDisplayableUIGeneration(ui);
		widget.setScrollbar(widgetLayout.getScrollbar());
		widget.addContent(widgetLayout.getContent(), widgetLayout.getData(), widgetLayout.getScrollType() == Types.ScrollType.NON_SCROLLABLE);
		return widget;		
	}
	
	private OverlayGroupWidget resolveOverlayGroup(OverlayGroup layout) {
		// The overlay widget receives the whole definition and the current context.
		return new OverlayGroupWidget(mContext, layout);
	}
	
	private TabLayoutWidget resolveTabLayout(TabLayout widgetLayout, Types.UIGeneration ui) {
		TabLayoutWidget widget = new TabLayoutWidget(mContext, null);
		resolveLayoutId(widget, widgetLayout);
		widget.setDisplayableUIGeneration(ui);
		// Titles, content, active tab and both remember settings go to the widget in one call,
		// after the id and generation are set.
		widget.setupTabs(widgetLayout.getTitles(), widgetLayout.getContent(), widgetLayout.getActiveTab(), widgetLayout.getRememberLastTab(), widgetLayout.getRememberAllowedTabs());
		return widget;
	}

	private TileLayoutWidget resolveTileLayoutWidget(TileLayout tileLayout, Types.UIGeneration ui) {

		// Reads the orientation at resolve time. A later rotation does not change the content
		// chosen here.
		Configuration configuration = mContext.getResources().getConfiguration();

		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape uses the landscape content with true, and any other orientation uses the
			// portrait content with false. resolveUIGeneration gets a null layout, so only ui or
			// the resource default decides the generation.
			return new TileLayoutWidget(mContext, tileLayout.getContentLandscape(), true, resolveUIGeneration(null, ui));
		} else {
			return new TileLayoutWidget(mContext, tileLayout.getContentPortrait(), false, resolveUIGeneration(null, ui));
		}

	}

	/**
	 * Subclass hook that is offered every widget definition first. A non-null view replaces the
	 * built-in handling, and null passes the definition on to the built-in types.
	 */
	protected abstract View onResolveWidgetLayout(WidgetLayout layout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration ui);
}
