/*
 * A form-field view that lets the user pick one stored profile of a single type (vehicle, or the
 * address-style type for anything else), shows its summary, and opens ProfileAddActivity to add or
 * edit one. The constructor builds the child views and calls setActiveProfile(null), which
 * synchronizes profiles through ProfilesManager and, in the callback, picks a profile, switches
 * the visible views between the "has profile" and "no profile" layouts, and stores the chosen name
 * as a preference. The change icon and label open a single-choice dialog whose first entry means
 * "add new", and the choice listener either starts the add flow or runs setActiveProfile again.
 * Dialogs, settings and activity launches only happen when getBaseContext() yields a BaseActivity.
 */
package com.evtevex.android.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.utils.SettingsManager;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogAlpha;
import com.garlaro.android.ease.widget.view.AdjustableImageView;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.activities.ProfileAddActivity;
import com.evtevex.android.data.fabric.Types.ProfileType;
import com.evtevex.android.data.internal.profile.AddressProfile;
import com.evtevex.android.data.internal.profile.Profile;
import com.evtevex.android.data.internal.profile.ProfilesManager;
import com.evtevex.android.data.internal.profile.VehicleProfile;

import java.util.ArrayList;
import java.util.Map;

public class ProfileFieldWidget extends LinearLayout implements ViewWidget, FormFieldWidget
{
    
    /**
     * Settings key for the preferred profile name; it is used for every type except VEHICLE.
     */
    private static final String PREFERED_ADDRESS_PROFILE_SETTING = "com.garlaro.android.ease.widget.view.ProfileFieldWidget.PREFERED_ADDRESS_PROFILE_SETTING";
    
    /**
     * Settings key for the preferred vehicle profile name, read and written only when mProfileType
     * is VEHICLE.
     */
    private static final String PREFERED_VEHICLE_PROFILE_SETTING = "com.garlaro.android.ease.widget.view.ProfileFieldWidget.PREFERED_VEHICLE_PROFILE_SETTING";
    
    /**
     * Sentinel stored at index 0 of the dialog values so the choice listener can tell "add new"
     * apart from a profile name; a profile named exactly this string would also start the add
     * flow.
     */
    private static final String ADD_NEW_PROFILE_VALUE_ID = "com.garlaro.android.ease.widget.view.ProfileFieldWidget.ADD_NEW_PROFILE_VALUE_ID";
    
    private MarginHelper mMarginHelper;
    
    private TextDisplay mProfileName;
    
    private TextDisplay mNoProfileLabel;
    
    private LinearLayout mProfileChangeArea;
    
    private TextDisplay mProfileDataDesc;
    
    private View mProfileDataSeparator;
    
    private TextDisplay mClickToAddProfileLabel;
    
    private TextDisplay mClickToEditProfileLabel;
    
    /**
     * Set only inside the synchronization callback, so it stays null until onProfilesSynchronized
     * runs and again whenever no profile of mProfileType exists.
     */
    private Profile mActiveProfile;
    
    private ProfileType mProfileType;
    
    private boolean mOptional;
    
    private boolean mForceUnshownValidation;
    
    /**
     * A non-null value switches on needsEncryption() and is passed on through
     * fillFieldsValuesDescription.
     */
    private String mCipherKeyId;
    
    public ProfileFieldWidget(Context context, AttributeSet attrs)
    {
        this(context, attrs, null);
    }
    
    /**
     * The styled attribute picks the type by enum ordinal, and a non-null profileType argument
     * overrides it; registration lets the hosting BaseActivity treat this view as a form field.
     */
    public ProfileFieldWidget(Context context, AttributeSet attrs, ProfileType profileType)
    {
        super(context, attrs);
        
        if (context instanceof BaseActivity)
        {
            ((BaseActivity) context).registerField(this);
        }
        
        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileFieldWidget);
        // Attribute index 0 is used as an ordinal: a missing attribute gives 0, the first
        // ProfileType constant, and a value of 2 gives values()[2]; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        mProfileType = ProfileType.values()[types.getInt(0, 0)];
        types.recycle();
        
        if (profileType != null)
        {
            mProfileType = profileType;
        }
        
        mMarginHelper = new MarginHelper(context);
        setOrientation(VERTICAL);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        
        // Inflate subviews
        
        TextDisplay chooseProfileLabel = (TextDisplay) inflater.inflate(R.layout.choose_profile_label, this, false);
        // Each label text depends on mProfileType, so the type must be final before this point,
        // which is why the override above comes first.
        chooseProfileLabel.setText(resources.getString(mProfileType == ProfileType.VEHICLE ? R.string.choose_vehicle_profile_label
            : R.string.choose_profile_label));
        mNoProfileLabel = (TextDisplay) inflater.inflate(R.layout.no_profile_label, this, false);
        mNoProfileLabel.setText(resources.getString(mProfileType == ProfileType.VEHICLE ? R.string.no_vehicle_profile_label
            : R.string.no_profile_label));
        
        // Children are inflated with attachToRoot false so the addView calls below alone set their
        // order in this vertical layout.
        mProfileChangeArea = (LinearLayout) inflater.inflate(R.layout.profile_change_area, this, false);
        
        mProfileName = (TextDisplay) mProfileChangeArea.findViewById(R.id.profile_name);
        AdjustableImageView profileChangeIcon = (AdjustableImageView) mProfileChangeArea.findViewById(R.id.profile_change_icon);
        TextDisplay profileChangeLabel = (TextDisplay) mProfileChangeArea.findViewById(R.id.profile_change_label);
        
        TextDisplay profileDataLabel = (TextDisplay) inflater.inflate(R.layout.profile_data_label, this, false);
        profileDataLabel.setText(resources.getString(mProfileType == ProfileType.VEHICLE ? R.string.vehicle_profile_data_label
            : R.string.profile_data_label));
        
        LinearLayout profileDataArea = (LinearLayout) inflater.inflate(R.layout.profile_data_area, this, false);
        
        mClickToAddProfileLabel = (TextDisplay) profileDataArea.findViewById(R.id.click_to_add_profile_label);
        mClickToAddProfileLabel.setText(resources.getString(mProfileType == ProfileType.VEHICLE ? R.string.click_to_add_vehicle_profile_label
            : R.string.click_to_add_profile_label));
        mProfileDataDesc = (TextDisplay) profileDataArea.findViewById(R.id.profile_data_desc);
        mProfileDataSeparator = profileDataArea.findViewById(R.id.profile_data_separator);
        mClickToEditProfileLabel = (TextDisplay) profileDataArea.findViewById(R.id.click_to_edit_profile_label);
        
        // Set listeners
        
        profileChangeIcon.setOnClickListener(mOnChangeProfileClickListener);
        profileChangeLabel.setOnClickListener(mOnChangeProfileClickListener);
        
        // With no active profile the data area starts the add flow; otherwise it edits the profile
        // currently shown.
        profileDataArea.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActiveProfile == null)
                {
                    addProfile();
                }
                else
                {
                    editProfile(mActiveProfile.getProfileName());
                }
            }
        });
        
        // Add subviews
        addView(chooseProfileLabel);
        addView(mNoProfileLabel);
        addView(mProfileChangeArea);
        addView(profileDataLabel);
        addView(profileDataArea);
        
        // The initial state is the "no profile" layout only after the callback runs; passing null
        // makes the saved preference the first choice.
        setActiveProfile(null);
    }
    
    @Override
    public String getViewId()
    {
        return (String) getTag();
    }
    
    /**
     * Chooses the profile in this order: the given name, then the saved preference when the name
     * is null or empty, then the first listed profile. Example: profiles [Work, Home] with the
     * preference "Gym" that no longer exists gives Work.
     */
    public void setActiveProfile(final String profileName)
    {
        final ProfilesManager profilesManager = ProfilesManager.getInstance(getBaseContext());
        profilesManager.synchronizeProfiles(new ProfilesManager.ProfilesSynchronizeListener()
        {
            @Override
            public void onProfilesSynchronized()
            {
                // A count above zero is what allows get(0) below; the count and the list must
                // agree for that call to succeed.
                if (profilesManager.getProfilesCount(mProfileType) > 0)
                {
                    String profileNameToLoad = profileName;
                    
                    // if none specified -> try to read it from settings
                    if (TextUtils.isEmpty(profileNameToLoad) && getBaseContext() instanceof BaseActivity)
                    {
                        SettingsManager settingsManager = ((BaseActivity) getBaseContext()).getSettingsManager();
                        profileNameToLoad = settingsManager.get(mProfileType == ProfileType.VEHICLE ? PREFERED_VEHICLE_PROFILE_SETTING
                            : PREFERED_ADDRESS_PROFILE_SETTING);
                    }
                    
                    // load profile
                    Profile activeProfile = null;
                    if (profileNameToLoad != null)
                    {
                        activeProfile = profilesManager.getProfile(mProfileType, profileNameToLoad);
                    }
                    
                    // if such profile does not exist -> take first from profiles list
                    if (activeProfile == null)
                    {
                        // Reached both when nothing was found by name and when no name was
                        // available at all.
                        activeProfile = profilesManager.listProfiles(mProfileType).get(0);
                    }
                    
                    mProfileName.setText(activeProfile.getProfileName());
                    mProfileDataDesc.setText(activeProfile.toString());
                    
                    // The two branches toggle the same six views in opposite ways, so any view
                    // added to one state must also be handled in the other.
                    mNoProfileLabel.setVisibility(View.GONE);
                    mClickToAddProfileLabel.setVisibility(View.GONE);
                    mProfileChangeArea.setVisibility(View.VISIBLE);
                    mProfileDataDesc.setVisibility(View.VISIBLE);
                    mProfileDataSeparator.setVisibility(View.VISIBLE);
                    mClickToEditProfileLabel.setVisibility(View.VISIBLE);
                    
                    mActiveProfile = activeProfile;
                }
                else
                {
                    mNoProfileLabel.setVisibility(View.VISIBLE);
                    mClickToAddProfileLabel.setVisibility(View.VISIBLE);
                    mProfileChangeArea.setVisibility(View.GONE);
                    mProfileDataDesc.setVisibility(View.GONE);
                    mProfileDataSeparator.setVisibility(View.GONE);
                    mClickToEditProfileLabel.setVisibility(View.GONE);
                    
                    mActiveProfile = null;
                }
                
                // save active profile name to settings
                if (getBaseContext() instanceof BaseActivity)
                {
                    SettingsManager settingsManager = ((BaseActivity) getBaseContext()).getSettingsManager();
                    
                    if (mActiveProfile == null)
                    {
                        settingsManager.set(mProfileType == ProfileType.VEHICLE ? PREFERED_VEHICLE_PROFILE_SETTING : PREFERED_ADDRESS_PROFILE_SETTING,
                            null);
                    }
                    else
                    {
                        settingsManager.set(mProfileType == ProfileType.VEHICLE ? PREFERED_VEHICLE_PROFILE_SETTING : PREFERED_ADDRESS_PROFILE_SETTING,
                            mActiveProfile.getProfileName());
                    }
                }
            }
        });
    }
    
    /**
     * Builds the dialog entries with slot 0 reserved for "add new". Example: profiles [A, B] give
     * labels [add label, A, B] and values [sentinel, A, B].
     */
    private OnClickListener mOnChangeProfileClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ProfilesManager profilesManager = ProfilesManager.getInstance(getBaseContext());
            
            if (getBaseContext() instanceof BaseActivity)
            {
                BaseActivity baseActivity = (BaseActivity) getBaseContext();
                
                // The array size comes from getProfilesCount while the entries come from
                // listProfiles; if listProfiles returns null, slots after 0 stay null.
                String[] labels = new String[profilesManager.getProfilesCount(mProfileType) + 1];
                labels[0] = getResources().getString(R.string.add_new_profile_label);
                String[] values = new String[profilesManager.getProfilesCount(mProfileType) + 1];
                values[0] = ADD_NEW_PROFILE_VALUE_ID;
                
                int i;
                ArrayList<Profile> profiles = profilesManager.listProfiles(mProfileType);
                if (profiles != null)
                {
                    for (i = 0; i < profiles.size(); i++)
                    {
                        labels[i + 1] = profiles.get(i).getProfileName();
                        values[i + 1] = profiles.get(i).getProfileName();
                    }
                }
                
                // The widget id is passed so the dialog result can be matched to this field, which
                // onRestoreInstanceState relies on.
                baseActivity.showSingleChoiceDialog(null, labels, values, getId(), mOnSingleChoiceListener);
            }
        }
    };
    
    /**
     * Handles the dialog result: the sentinel starts the add flow, and any other value is treated
     * as a profile name.
     */
    private SingleChoiceDialogAlpha.OnSingleChoiceListener mOnSingleChoiceListener = new SingleChoiceDialogAlpha.OnSingleChoiceListener()
    {
        
        @Override
        public void onSingleChoice(String label, Object value)
        {
            if (ADD_NEW_PROFILE_VALUE_ID.equals(value))
            {
                addProfile();
            }
            else
            {
                // A null value goes to setActiveProfile(null), which falls back to the saved
                // preference or the first profile.
                String newActiveProfileName = value != null ? value.toString() : null;
                setActiveProfile(newActiveProfileName);
            }
        }
    };
    
    /**
     * Starts the add screen with the type ordinal as an extra; the result arrives in the hosting
     * activity under the shared request code, not in this view.
     */
    private void addProfile()
    {
        if (getBaseContext() instanceof BaseActivity)
        {
            BaseActivity baseActivity = (BaseActivity) getBaseContext();
            
            Intent intent = new Intent(getContext(), ProfileAddActivity.class);
            intent.setAction("com.evtevex.android.action.ADD_PROFILE");
            // The widget id is passed so the result can be routed back to this field. Request code
            // PROFILE_FIELD_WIDGET_REQUEST_CODE is shared by add and edit.
            intent.putExtra("com.evtevex.android.extra.PROFILE_FIELD_WIDGET_ID", getId());
            intent.putExtra("com.evtevex.android.extra.PROFILE_TYPE", mProfileType.ordinal());
            baseActivity.startActivityForResult(intent, BaseActivity.PROFILE_FIELD_WIDGET_REQUEST_CODE);
        }
    }
    
    /**
     * After the view state is restored, the single-choice listener is bound to this instance by
     * view id, so a choice made in a dialog that outlives recreation reaches this widget.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
        
        Context baseContext = getBaseContext();
        if (baseContext instanceof BaseActivity)
        {
            ((BaseActivity) baseContext).reconnectSingleChoiceListener(mOnSingleChoiceListener, getId());
        }
    }
    
    /**
     * An empty name falls back to the add flow; otherwise the EDIT action carries the profile name
     * so the screen can load it.
     */
    private void editProfile(String profileName)
    {
        if (TextUtils.isEmpty(profileName))
        {
            addProfile();
        }
        else
        {
            if (getBaseContext() instanceof BaseActivity)
            {
                BaseActivity baseActivity = (BaseActivity) getBaseContext();
                
                Intent intent = new Intent(getBaseContext(), ProfileAddActivity.class);
                intent.setAction("com.evtevex.android.action.EDIT_PROFILE");
                intent.putExtra("com.evtevex.android.extra.PROFILE_FIELD_WIDGET_ID", getId());
                intent.putExtra("com.evtevex.android.extra.PROFILE_NAME", profileName);
                intent.putExtra("com.evtevex.android.extra.PROFILE_TYPE", mProfileType.ordinal());
                baseActivity.startActivityForResult(intent, BaseActivity.PROFILE_FIELD_WIDGET_REQUEST_CODE);
            }
        }
    }
    
    /**
     * Margins are stored in layout params, so they are reapplied each time new params are set;
     * without this, margins from MarginHelper would be lost.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }
    
    /**
     * A negative argument leaves that side unchanged. Example: setMargins(-1, 8, -1, -1) changes
     * only the top value.
     */
    @Override
    public void setMargins(int left, int top, int right, int bottom)
    {
        if (left >= 0)
        {
            mMarginHelper.setLeftMarginValue(left);
        }
        if (right >= 0)
        {
            mMarginHelper.setRightMarginValue(right);
        }
        if (top >= 0)
        {
            mMarginHelper.setTopMarginValue(top);
        }
        if (bottom >= 0)
        {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }
    
    @Override
    public void setDisableBottomMargin(boolean b)
    {
        mMarginHelper.bottomDisabled(b, this);
    }
    
    @Override
    public void setDisableTopMargin(boolean b)
    {
        mMarginHelper.topDisabled(b, this);
    }
    
    @Override
    public void setDisableLeftMargin(boolean b)
    {
        mMarginHelper.leftDisabled(b, this);
    }
    
    @Override
    public void setDisableRightMargin(boolean b)
    {
        mMarginHelper.rightDisabled(b, this);
    }
    
    @Override
    public void setOptional(boolean optional)
    {
        this.mOptional = optional;
    }
    
    @Override
    public boolean isOptional()
    {
        return mOptional;
    }
    
    /**
     * Returns the profile name for an AddressProfile and the licence plate for a VehicleProfile;
     * with no active profile, or any other Profile subclass, the result is null.
     */
    @Override
    public String getValue()
    {
        if (mActiveProfile != null)
        {
            if (mActiveProfile instanceof AddressProfile)
            {
                return mActiveProfile.getProfileName();
            }
            else if (mActiveProfile instanceof VehicleProfile)
            {
                return ((VehicleProfile) mActiveProfile).getLicencePlateNumber();
            }
        }
        
        return null;
    }
    
    /**
     * The entry is keyed by the view tag, the same string getViewId returns, and collects
     * optional, shown, encryption and validation flags alongside getValue().
     */
    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues)
    {
        FormFieldValueDescription valueDescription = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(), getValue(),
            getCipherKeyId(), isForceUnshownValidation());
        fieldsValues.put((String) getTag(), valueDescription);
    }
    
    /**
     * Unlike the view id, this gives the active profile's name, or null when none is selected.
     */
    @Override
    public String getName()
    {
        // NOTE: special case - this will return not viewId, but profileName
        if (mActiveProfile != null)
        {
            return mActiveProfile.getProfileName();
        }
        
        return null;
    }
    
    /**
     * Ignored because the value always comes from the active profile; selection goes through
     * setActiveProfile.
     */
    @Override
    public void setValue(String value)
    {
        // special case - value is taken from the active profile
    }
    
    @Override
    public void setCipherKeyId(String aKeyId)
    {
        mCipherKeyId = aKeyId;
    }
    
    @Override
    public boolean needsEncryption()
    {
        return mCipherKeyId != null;
    }
    
    @Override
    public String getCipherKeyId()
    {
        return mCipherKeyId;
    }
    
    /**
     * @return the activity context, or the base context of a wrapping {@link ContextWrapper}.
     */
    protected Context getBaseContext()
    {
        Context context = getContext();
        
        if (context instanceof Activity)
        {
            return context;
        }
        
        if (context instanceof ContextWrapper)
        {
            return ((ContextWrapper) context).getBaseContext();
        }
        
        return context;
    }
    
    
    @Override
    public boolean isForceUnshownValidation()
    {
        return mForceUnshownValidation;
    }
    
    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation)
    {
        mForceUnshownValidation = forceUnshownValidation;
    }
    
    /**
     * Caching is not supported: the setter ignores its argument and isCacheable always returns
     * false.
     */
    @Override
    public void setCacheable(boolean cacheable)
    {
    }
    
    @Override
    public boolean isCacheable()
    {
        return false;
    }
    
    /**
     * No adapter-managed behaviour exists for this field, so the call has no effect.
     */
    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managingAdapter)
    {
    }
    
}
