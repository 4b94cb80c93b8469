/*
 * Builds Android views for three app-specific widget layout types on top of the shared
 * LayoutResolver: a movie theater widget, a profile field widget, and a vertical group of display
 * items. Each branch creates the view, applies the base resolver's id, background, layout-param
 * and margin helpers, then copies the type's own settings onto it. The group branch expands its
 * display items into widget layouts and resolves each child back through resolveWidgetLayout,
 * nesting the results inside the group. Any other layout type yields null.
 */
package com.evtevex.android.data.layout;

import android.view.View;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.evtevex.android.data.compatibility.CompatibilityScreenBuilder;
import com.evtevex.android.data.compatibility.DisplayItem;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.MovieTheater;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.ProfileField;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.EvteVexDisplayItemsGroup;
import com.evtevex.android.widget.view.ProfileFieldWidget;
import com.evtevex.android.widget.view.movietheater.MovieTheaterWidget;

import java.util.ArrayList;

public class EvteVexLayoutResolver extends LayoutResolver
{
	private EASEActivity mContext;

	public EvteVexLayoutResolver(EASEActivity context)
	{
		super(context);
	}

	@Override
	protected View onResolveWidgetLayout(WidgetLayout widgetLayout, int parentOrientation, boolean parentIsList, boolean height, Types.UIGeneration uiGeneration)
	{
		if (widgetLayout instanceof MovieTheater)
		{
			// The null second constructor argument passes no attribute set, so all configuration
			// comes from the MovieTheater fields applied below.
			MovieTheaterWidget movieTheaterWidget = new MovieTheaterWidget(getContext(), null);
			resolveViewId(movieTheaterWidget, widgetLayout);
			resolveViewBackground(movieTheaterWidget, widgetLayout);
			resolveCipherKey(movieTheaterWidget, (MovieTheater)widgetLayout);
			movieTheaterWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
			resolveMargins(widgetLayout, movieTheaterWidget);

			// The session id is copied only when present, so a null leaves whatever the widget
			// already holds; the seat counts and caption below are copied as they are.
			if (((MovieTheater)widgetLayout).getReservationSessionId() != null)
				movieTheaterWidget.setReservationSessionId(((MovieTheater)widgetLayout).getReservationSessionId());
			movieTheaterWidget.setExpectedSeatsNum(((MovieTheater)widgetLayout).getExpectedSeatsNum());
			movieTheaterWidget.setMaxSeatsNum(((MovieTheater)widgetLayout).getMaxSeatsNum());
			movieTheaterWidget.setCaption(((MovieTheater)widgetLayout).getStageName());
			resolveDisabledMargins(movieTheaterWidget, ((MovieTheater)widgetLayout).getDisabledMargins());
			resolveClickActions(widgetLayout, movieTheaterWidget);
			resolveVisibility((MovieTheater)widgetLayout, movieTheaterWidget);
			return movieTheaterWidget;
		}
		if (widgetLayout instanceof ProfileField)
		{
			// The profile type is given to the constructor rather than set afterwards, unlike the
			// optional flag, which is set through a setter once margins are resolved.
			ProfileFieldWidget profileFieldWidget = new ProfileFieldWidget(getContext(), null, ((ProfileField)widgetLayout).getProfileType());
			resolveViewId(profileFieldWidget, widgetLayout);
			resolveViewBackground(profileFieldWidget, widgetLayout);
			resolveCipherKey(profileFieldWidget, (ProfileField)widgetLayout);
			profileFieldWidget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
			resolveMargins(widgetLayout, profileFieldWidget);

			profileFieldWidget.setOptional(((ProfileField)widgetLayout).isOptional());
			resolveDisabledMargins(profileFieldWidget, ((ProfileField)widgetLayout).getDisabledMargins());
			resolveClickActions(widgetLayout, profileFieldWidget);
			resolveVisibility((ProfileField)widgetLayout, profileFieldWidget);
			return profileFieldWidget;
		}
		if (widgetLayout instanceof EvteVexDisplayItemsGroup)
		{
			// Unlike the other two branches, this container gets no cipher key, disabled margins
			// or visibility handling, and its click actions are resolved before its layout params.
			LinearLayout displayItemsLinearLayout = new LinearLayout(getContext());
			resolveViewId(displayItemsLinearLayout, widgetLayout);
			resolveViewBackground(displayItemsLinearLayout, widgetLayout);
			resolveClickActions(widgetLayout, displayItemsLinearLayout);
			displayItemsLinearLayout.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
			displayItemsLinearLayout.setOrientation(LinearLayout.VERTICAL);
			resolveMargins(widgetLayout, displayItemsLinearLayout);

			// A null items array leaves an empty vertical container; otherwise
			// CompatibilityScreenBuilder expands the items into widget layouts (third argument
			// true), and each is resolved and added in list order, so child order follows the
			// builder's output.
			DisplayItem[] displayItems = ((EvteVexDisplayItemsGroup)widgetLayout).getDisplayItems();
			if (displayItems != null)
			{
				ArrayList<WidgetLayout> widgets = new ArrayList<>();
				CompatibilityScreenBuilder.fillWidgetsWithDisplayItems(displayItems, widgets, true);
				for (WidgetLayout currentWidget : widgets)
				{
					// Children are resolved with parent orientation 1 (vertical) and with
					// parentIsList and height off, not with the group's own arguments, but with
					// the same UI generation.
					View createdWidgetView = resolveWidgetLayout(currentWidget, 1, false, false, uiGeneration);
					displayItemsLinearLayout.addView(createdWidgetView);
				}
			}
			return displayItemsLinearLayout;
		}
		// Null means none of the three handled types matched.
		return null;
	}
}
