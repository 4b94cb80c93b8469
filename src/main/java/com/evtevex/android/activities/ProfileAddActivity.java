/*
 * Shows a form for creating or editing one saved profile, picking a vehicle layout or a
 * person/company address layout from a profile-type ordinal passed in the starting intent. In
 * onCreate, one init method binds the widgets and, for the edit action, pre-fills them from the
 * profile that ProfilesManager returns for that type and name; a matching actions method then
 * wires Save and Cancel. Save validates the registered fields, shows a loader, builds a new
 * profile object on an executor thread and asks ProfilesManager to add or overwrite it. Only once
 * the manager reports synchronization does the activity set its result and finish, and the edit
 * action also offers a remove menu item that follows the same pattern.
 */
package com.evtevex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.garlaro.android.ease.utils.ExecutorProvider;
import com.garlaro.android.ease.widget.view.ButtonWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.Types;
import com.evtevex.android.data.internal.profile.CompanyProfile;
import com.evtevex.android.data.internal.profile.PersonProfile;
import com.evtevex.android.data.internal.profile.Profile;
import com.evtevex.android.data.internal.profile.ProfilesManager;
import com.evtevex.android.data.internal.profile.VehicleProfile;

public class ProfileAddActivity extends BaseActivity {

    /**
     * Carries the ordinal of a Types.ProfileType; onCreate indexes values() with it, so a caller
     * must pass a valid ordinal, and a missing extra falls back to ordinal 0.
     */
    public static final String EXTRA_PROFILE_TYPE = "com.evtevex.android.extra.PROFILE_TYPE";

    /**
     * An int the caller supplies, copied unchanged into every OK result so the caller can tell
     * which of its widgets the result belongs to; -1 is sent back when the caller gave none.
     */
    public static final String EXTRA_PROFILE_FIELD_WIDGET_ID =
            "com.evtevex.android.extra.PROFILE_FIELD_WIDGET_ID";

    /**
     * In the request, names the profile to pre-fill or remove; in an OK result, holds the name of
     * the profile that was saved or removed.
     */
    public static final String EXTRA_PROFILE_NAME = "com.evtevex.android.extra.PROFILE_NAME";

    /**
     * Only this action makes Save call addProfile; any other action, including none, leads to
     * overwriteProfile.
     */
    public static final String ACTION_ADD_PROFILE = "com.evtevex.android.action.ADD_PROFILE";

    /**
     * Turns on pre-filling from the stored profile and adds the remove item to the options menu.
     */
    public static final String ACTION_EDIT_PROFILE = "com.evtevex.android.action.EDIT_PROFILE";

    /**
     * Never read from the incoming intent; it is set only as the action of the result after a
     * removal.
     */
    public static final String ACTION_REMOVE_PROFILE = "com.evtevex.android.action.REMOVE_PROFILE";

    private RadioGroup mPersonCompanyChoiceGroup;

    private LinearLayout mCompanyDataArea, mPersonDataArea;

    private TextFieldWidget mProfileName, mPersonName, mPersonAddress, mPersonPostalCode, mPersonCity;

    private TextFieldWidget mCompanyName, mCompanyNIP, mCompanyREGON, mCompanyAddress,
            mCompanyPostalCode, mCompanyCity, mVehicleLicensePlate;

    /**
     * Set only under the edit action, and used only to pre-fill the form; Save always builds a
     * fresh profile object instead of changing this one.
     */
    private Profile mEditProfile;

    /**
     * Decoded once in onCreate and passed to every ProfilesManager call, so adding, overwriting
     * and removing all target the same profile type.
     */
    private Types.ProfileType mProfileType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For example, an extra of 1 selects values()[1]; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException before any layout is set.
        mProfileType = Types.ProfileType.values()[getIntent().getIntExtra(
                EXTRA_PROFILE_TYPE, 0)];

        // Only VEHICLE gets the vehicle layout; every other profile type shares the person/company
        // address form.
        switch(mProfileType) {
            case VEHICLE:
                initVehicleProfile();
                initVehicleProfileActions();
                break;
            default:
                initAddressProfile();
                initAddressProfileActions();
        }

    }

    /**
     * Shows the data area that matches the chosen radio button and hides the other, so only one
     * set of fields is on screen at a time; ids other than the two choices change nothing.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch(checkedId){
                case R.id.company_choice:
                    mCompanyDataArea.setVisibility(View.VISIBLE);
                    mPersonDataArea.setVisibility(View.GONE);
                    break;
                case R.id.person_choice:
                    mCompanyDataArea.setVisibility(View.GONE);
                    mPersonDataArea.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Binds only the profile name and licence plate fields; the person and company widget fields
     * stay null on this path, which is why the vehicle save code reads nothing else.
     */
    private void initVehicleProfile() {

        setContentView(R.layout.vehicle_profile_add);

        mProfileName = (TextFieldWidget) findViewById(R.id.profile_name);
        mVehicleLicensePlate = (TextFieldWidget) findViewById(R.id.vehicle_license_plate);

        if (ACTION_EDIT_PROFILE.equals(getIntent().getAction())) {

            // Looks the profile up by type and the name from the request; if the lookup gives
            // anything but a VehicleProfile, the form stays empty.
            mEditProfile = ProfilesManager.getInstance(this).getProfile(mProfileType,
                    getIntent().getStringExtra(EXTRA_PROFILE_NAME));

            if (mEditProfile instanceof VehicleProfile) {

                mProfileName.setText(mEditProfile.getProfileName());
                mVehicleLicensePlate.setText(((VehicleProfile) mEditProfile).getLicencePlateNumber());
            }

            // The name field is disabled only when it has been filled in from a stored profile;
            // when nothing was found, the name stays editable.
            if(!TextUtils.isEmpty(mProfileName.getText().toString())) {

                mProfileName.disable(false);
            }
        }
    }

    /**
     * The listener is attached before any check() call below, so pre-selecting a choice for an
     * edited profile also switches which data area is visible.
     */
    private void initAddressProfile() {

        setContentView(R.layout.profile_add);

        mPersonCompanyChoiceGroup = (RadioGroup) findViewById(R.id.person_company_choice_group);
        mPersonCompanyChoiceGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mCompanyDataArea = (LinearLayout) findViewById(R.id.company_data_area);
        mPersonDataArea = (LinearLayout) findViewById(R.id.person_data_area);

        mProfileName = (TextFieldWidget) findViewById(R.id.profile_name);
        mPersonName = (TextFieldWidget) findViewById(R.id.person_name);
        mPersonAddress = (TextFieldWidget) findViewById(R.id.person_address);
        mPersonPostalCode = (TextFieldWidget) findViewById(R.id.person_postal_code);
        mPersonCity = (TextFieldWidget) findViewById(R.id.person_city);

        mCompanyName = (TextFieldWidget) findViewById(R.id.company_name);
        mCompanyNIP = (TextFieldWidget) findViewById(R.id.company_nip);
        mCompanyREGON = (TextFieldWidget) findViewById(R.id.company_regon);
        mCompanyAddress = (TextFieldWidget) findViewById(R.id.company_address);
        mCompanyPostalCode = (TextFieldWidget) findViewById(R.id.company_postal_code);
        mCompanyCity = (TextFieldWidget) findViewById(R.id.company_city);

        if (ACTION_EDIT_PROFILE.equals(getIntent().getAction())) {

            mEditProfile = ProfilesManager.getInstance(this).getProfile(mProfileType,
                    getIntent().getStringExtra(EXTRA_PROFILE_NAME));

            // The stored profile's concrete class, not the radio group, decides which set of
            // fields is filled and which choice is checked.
            if (mEditProfile instanceof PersonProfile) {

                mProfileName.setText(mEditProfile.getProfileName());
                mPersonName.setText(((PersonProfile) mEditProfile).getPersonName());
                mPersonAddress.setText(((PersonProfile) mEditProfile).getAddress());
                mPersonPostalCode.setText(((PersonProfile) mEditProfile).getPostalCode());
                mPersonCity.setText(((PersonProfile) mEditProfile).getCity());

                mPersonCompanyChoiceGroup.check(R.id.person_choice);
            }
            else if (mEditProfile instanceof CompanyProfile) {

                mProfileName.setText(mEditProfile.getProfileName());
                mCompanyName.setText(((CompanyProfile) mEditProfile).getCompanyName());
                mCompanyNIP.setText(((CompanyProfile) mEditProfile).getNIP());
                mCompanyREGON.setText(((CompanyProfile) mEditProfile).getREGON());
                mCompanyAddress.setText(((CompanyProfile) mEditProfile).getAddress());
                mCompanyPostalCode.setText(((CompanyProfile) mEditProfile).getPostalCode());
                mCompanyCity.setText(((CompanyProfile) mEditProfile).getCity());

                mPersonCompanyChoiceGroup.check(R.id.company_choice);
            }

            if(!TextUtils.isEmpty(mProfileName.getText().toString())) {

                mProfileName.disable(false);
            }
        }

    }

    /**
     * Expects initVehicleProfile to have set the layout already, because the buttons are found in
     * the current content view.
     */
    private void initVehicleProfileActions() {

        ButtonWidget saveButton = (ButtonWidget) findViewById(R.id.save_button);
        ButtonWidget cancelButton = (ButtonWidget) findViewById(R.id.cancel_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks the fields registered through the base activity, with null as the second
                // argument; when they are invalid, the save stops before the loader is shown, so
                // the user stays on the form.
                getFormFieldValidator().validateFields(getRegisteredFields(),
                        null);

                if(!getFormFieldValidator().areFieldsValid()) {

                    handleValidationError();
                    return;
                }

                showLoader(getResources().getString(R.string.loader_text_saving_profile));

                // The work is handed to the shared executor, and it reads the text fields on that
                // worker thread.
                ExecutorProvider.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {

                        ProfilesManager profilesManager = ProfilesManager.getInstance(ProfileAddActivity.this);
                        final VehicleProfile vehicleProfile = new VehicleProfile();

                        vehicleProfile.setProfileName(mProfileName.getText().toString());
                        vehicleProfile.setLicencePlateNumber(mVehicleLicensePlate.getText().toString());

                        // The manager calls this once the change is synchronized; the result is
                        // set right away, but hiding the loader and finishing are posted to the UI
                        // thread because they touch views.
                        ProfilesManager.ProfilesSynchronizeListener profilesSynchronizeListener = new ProfilesManager.ProfilesSynchronizeListener() {

                            @Override
                            public void onProfilesSynchronized() {

                                Intent data = new Intent();
                                data.setAction(getIntent().getAction());
                                data.putExtra(ProfileAddActivity.EXTRA_PROFILE_NAME, vehicleProfile.getProfileName());
                                // The widget id is copied back from the request with -1 as the
                                // default, so callers that sent none get -1.
                                data.putExtra(ProfileAddActivity.EXTRA_PROFILE_FIELD_WIDGET_ID,
                                        getIntent().getIntExtra(EXTRA_PROFILE_FIELD_WIDGET_ID, -1));
                                setResult(RESULT_OK, data);

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        hideLoader();
                                        finish();
                                    }
                                });
                            }
                        };

                        // Depending on action, we add new or overwrite existing profile.
                        if (ACTION_ADD_PROFILE.equals(getIntent().getAction())) {

                            // Add and overwrite both get the same listener, so the result shape
                            // does not depend on which one ran.
                            profilesManager.addProfile(mProfileType, vehicleProfile,
                                    profilesSynchronizeListener);
                        }
                        else {

                            profilesManager.overwriteProfile(mProfileType, vehicleProfile,
                                    profilesSynchronizeListener);
                        }
                    }
                });
            }
        });

        // Cancelling sets RESULT_CANCELED with no data intent and touches nothing in
        // ProfilesManager.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Uses the same validate, show loader, build off the UI thread, then synchronize-and-finish
     * sequence as the vehicle actions, with the radio choice deciding the profile subtype.
     */
    private void initAddressProfileActions() {

        ButtonWidget saveButton = (ButtonWidget) findViewById(R.id.save_button);
        ButtonWidget cancelButton = (ButtonWidget) findViewById(R.id.cancel_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getFormFieldValidator().validateFields(getRegisteredFields(),
                        null);

                if(!getFormFieldValidator().areFieldsValid()) {

                    handleValidationError();
                    return;
                }

                showLoader(getResources().getString(R.string.loader_text_saving_profile));

                ExecutorProvider.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {

                        ProfilesManager profilesManager = ProfilesManager.getInstance(ProfileAddActivity.this);
                        Profile profile = null;

                        // The checked radio id, not which data area is visible, picks the
                        // subclass; getCheckedRadioButtonId returns -1 when nothing is checked,
                        // which leaves profile null.
                        int checkedRadioId = mPersonCompanyChoiceGroup.getCheckedRadioButtonId();

                        if (checkedRadioId == R.id.person_choice) {

                            // Only the person fields are read here; whatever was typed into the
                            // hidden company fields is ignored, and the person fields are likewise
                            // ignored in the company branch.
                            profile = new PersonProfile();
                            profile.setProfileName(mProfileName.getText().toString());
                            ((PersonProfile) profile).setAddress(mPersonAddress.getText().toString());
                            ((PersonProfile) profile).setCity(mPersonCity.getText().toString());
                            ((PersonProfile) profile).setPersonName(mPersonName.getText().toString());
                            ((PersonProfile) profile).setPostalCode(mPersonPostalCode.getText().toString());
                        }
                        else if (checkedRadioId == R.id.company_choice) {

                            profile = new CompanyProfile();
                            ((CompanyProfile) profile).setAddress(mCompanyAddress.getText().toString());
                            ((CompanyProfile) profile).setCity(mCompanyCity.getText().toString());
                            ((CompanyProfile) profile).setCompanyName(mCompanyName.getText().toString());
                            ((CompanyProfile) profile).setNIP(mCompanyNIP.getText().toString());
                            ((CompanyProfile) profile).setPostalCode(mCompanyPostalCode.getText().toString());
                            profile.setProfileName(mProfileName.getText().toString());
                            ((CompanyProfile) profile).setREGON(mCompanyREGON.getText().toString());
                        }

                        // Copied into a final local so the anonymous listener below can capture
                        // it.
                        final Profile processedProfile = profile;
                        ProfilesManager.ProfilesSynchronizeListener profilesSynchronizeListener = new ProfilesManager.ProfilesSynchronizeListener() {

                            @Override
                            public void onProfilesSynchronized() {

                                // An OK result is returned only with a profile to name; otherwise
                                // the activity reports cancellation but still hides the loader and
                                // finishes.
                                if (processedProfile != null) {

                                    Intent data = new Intent();
                                    data.setAction(getIntent().getAction());
                                    data.putExtra(ProfileAddActivity.EXTRA_PROFILE_NAME,
                                            processedProfile.getProfileName());
                                    data.putExtra(ProfileAddActivity.EXTRA_PROFILE_FIELD_WIDGET_ID,
                                            getIntent().getIntExtra(EXTRA_PROFILE_FIELD_WIDGET_ID, -1));

                                    setResult(RESULT_OK, data);
                                } else {

                                    setResult(RESULT_CANCELED);
                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        hideLoader();
                                        finish();
                                    }
                                });
                            }
                        };

                        // The manager is only called, and the listener can only fire, when a
                        // person or company choice produced a profile.
                        if(profile != null){

                            // Depending on action, we add new or overwrite existing profile.
                            if (ACTION_ADD_PROFILE.equals(getIntent().getAction())) {

                                profilesManager.addProfile(mProfileType, profile,
                                        profilesSynchronizeListener);
                            }
                            else {

                                // Any action other than add, including the edit action, overwrites
                                // the stored profile of this type with the newly built object.
                                profilesManager.overwriteProfile(mProfileType, profile,
                                        profilesSynchronizeListener);
                            }
                        }
                    }
                });
            }
        });

        // Same as the vehicle cancel handler: no data intent and no change to stored profiles.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Handler for the remove profile menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Id 0 is the id onCreateOptionsMenu gives the remove item, so the two methods must stay
        // in step.
        switch (item.getItemId()) {

        case 0: // Remove profile menu item.

            // The loader text reused here is the saving message.
            showLoader(getResources().getString(R.string.loader_text_saving_profile));

            // Unlike Save, removal starts its own thread instead of using the shared executor.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // The name to remove comes from the request, not from the form, so editing the
                    // name field has no effect on which profile is removed.
                    final String profileName = getIntent().getStringExtra(ProfileAddActivity.EXTRA_PROFILE_NAME);

                    ProfilesManager profilesManager = ProfilesManager.getInstance(ProfileAddActivity.this);

                    ProfilesManager.ProfilesSynchronizeListener profilesSynchronizeListener = new ProfilesManager.ProfilesSynchronizeListener() {

                        @Override
                        public void onProfilesSynchronized() {

                            Intent data = new Intent();
                            // The result action is always ACTION_REMOVE_PROFILE whatever the
                            // request action was, which lets the caller tell a removal from a
                            // save.
                            data.setAction(ACTION_REMOVE_PROFILE);
                            data.putExtra(ProfileAddActivity.EXTRA_PROFILE_NAME, profileName);
                            data.putExtra(ProfileAddActivity.EXTRA_PROFILE_FIELD_WIDGET_ID,
                                    getIntent().getIntExtra(EXTRA_PROFILE_FIELD_WIDGET_ID, -1));
                            setResult(RESULT_OK, data);

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    hideLoader();
                                    finish();
                                }
                            });
                        }
                    };

                    // Removal is by type and name; the result and finish happen only in the
                    // listener once the manager reports synchronization.
                    profilesManager.removeProfile(mProfileType, profileName, profilesSynchronizeListener);
                }
            }).start();
            // Returning true marks the item as handled; any other id falls through to false.
            return true;

        default:
            break;
        }

        return false;
    }

    /**
     * Initializes menu. When editing a profile, the only item is the remove profile item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the edit action gets the remove item; returning false otherwise keeps the options
        // menu from being shown.
        if (ACTION_EDIT_PROFILE.equals(getIntent().getAction())) {

            // The item is added with group NONE, id 0 and order 0, and its title comes from string
            // resources.
            MenuItem removeProfileItem = menu.add(Menu.NONE, 0, 0,
                    getResources().getString(R.string.remove_profile_menu_title));
            removeProfileItem.setIcon(android.R.drawable.ic_delete);
            return true;
        }

        return false;
    }
}
