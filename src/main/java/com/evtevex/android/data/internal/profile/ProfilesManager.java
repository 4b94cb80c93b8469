/*
 * Keeps the current user's address and vehicle profiles in two name-keyed ProfilesMap instances
 * behind a lazily created singleton. Address profiles come from and go to the server. Each change
 * is applied to the local map first, then sent through the BaseActivity's API connector with a
 * loader shown, and mResponseListener hides the loader and calls the latest
 * ProfilesSynchronizeListener. Vehicle profiles stay on the device in a Smile-encoded private file
 * named from a hash of the user ID, and their listener is called at once. synchronizeProfiles must
 * run before the address methods that don't null-check the map.
 */
package com.evtevex.android.data.internal.profile;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.cnl.android.utils.CryptoUtils;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.data.fabric.Types;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProfilesManager {

	/**
	 * Created on the first getInstance call and dropped by clearInstance.
	 */
	private static ProfilesManager sInstance;

	/**
	 * The context is used only when the instance is first built; later calls ignore it, and
	 * updateContext switches it instead.
	 */
	public static ProfilesManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProfilesManager(context);
		}

		return sInstance;
	}

	/**
	 * The next getInstance builds a fresh manager, which reads the vehicle file of whoever is
	 * logged in then and has no address profiles loaded.
	 */
	public static void clearInstance() {
		sInstance = null;
	}

	/**
	 * Must be a BaseActivity for address requests to be sent, and the response handler casts it to
	 * one.
	 */
	private Context mContext;

	/**
	 * Stays null until synchronizeProfiles runs; hasLoadedProfiles tests exactly this.
	 */
	private ProfilesMap mAddressProfilesMap;

	/**
	 * Never null once the constructor has run, since readVehicleProfiles falls back to an empty
	 * map.
	 */
	private ProfilesMap mVehicleProfilesMap;

	/**
	 * Replaced on every sync or change call, so a response to an earlier request notifies the
	 * latest caller.
	 */
	private ProfilesSynchronizeListener mCurrentSynchronizeListener;

	/**
	 * Hashed together with the user ID to name the vehicle file.
	 */
	private static final String VEHICLE_PROFILES_STORAGE_NAME = "com.evtevex.android.core.data.internal.profile.ProfilesManager.VEHICLE_PROFILES_STORAGE_NAME";

	private ProfilesManager(Context context) {

		mContext = context;
		readVehicleProfiles();
	}

	/**
	 * Reads the vehicle file of the user logged in now (an empty map without one).
	 */
	private void readVehicleProfiles() {
		ProfilesMap profilesMap;
		try {
			// The file name depends on the EvteVex ID, so each logged-in user reads and writes a
			// separate vehicle file.
			String fileName = CryptoUtils
					.md5(VEHICLE_PROFILES_STORAGE_NAME
							+ LoginSessionManager.getInstance()
									.getEvteVexId()) + ".smile";
			// When the user has no file yet this throws FileNotFoundException, an IOException,
			// which yields the empty map.
			InputStream inputStream = mContext.openFileInput(fileName);

			try {
				profilesMap = JsonMapperProvider.getSmileMapper()
						.readValue(inputStream, ProfilesMap.class);
			} finally {
				inputStream.close();
			}
		} catch (IOException | IllegalArgumentException ex) {
			// A missing or unreadable file both give an empty map; the next vehicle save then
			// replaces the file with this map.
			profilesMap = new ProfilesMap();
		}

		// Assigned only after reading finishes, so the field is never left null.
		mVehicleProfilesMap = profilesMap;
	}

	/**
	 * Needed because the singleton outlives activities: loaders, requests and the response casts
	 * all use whichever context was set last.
	 */
	public void updateContext(Context context) {
		mContext = context;
	}

	public synchronized void synchronizeProfiles(
			ProfilesSynchronizeListener listener) {
		mCurrentSynchronizeListener = listener;

		// The map is created before the request goes out. A second call while the request is
		// pending therefore calls its listener at once, possibly with the map still empty. A
		// failed request also counts as loaded until clearInstance.
		if (!sInstance.hasLoadedProfiles()) {
			mAddressProfilesMap = new ProfilesMap();
			// With any other context no request is sent and the listener is never called.
			if (mContext instanceof BaseActivity) {
				// The loader ID is passed with the request so that request is tied to this loader.
				String loaderUID = ((BaseActivity) mContext).showLoader(mContext.getResources().getString(R.string.loader_text_profiles), true);
				((BaseActivity) mContext).getApiConnector().bindResponseListener(
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID, mResponseListener);
				((BaseActivity) mContext).getEvteVexApiConnector().getUserProfiles(loaderUID,
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID);
			}
		} else {
			listener.onProfilesSynchronized();
		}
	}

	/**
	 * Returns 0 for address profiles that were never synchronized, so this method is safe to call
	 * before synchronizeProfiles.
	 */
	public int getProfilesCount(Types.ProfileType type) {
		switch (type) {
		case ADDRESS:
			if (mAddressProfilesMap != null) {
				return mAddressProfilesMap.size();
			}

			break;

		case VEHICLE:
			if (mVehicleProfilesMap != null) {
				return mVehicleProfilesMap.size();
			}

			break;

		default:
			break;
		}

		return 0;
	}

	public boolean hasLoadedProfiles() {
		return mAddressProfilesMap != null;
	}

	/**
	 * isPrivate picks the subclass, and entries are keyed by profile name. Two entries named
	 * "Home" leave one map entry, the later one. A null list leaves the map unchanged.
	 */
	private void setAddressProfiles(
			ArrayList<UserAddressProfile> userAddressProfiles) {
		if (userAddressProfiles != null) {
			for (UserAddressProfile userAddressProfile : userAddressProfiles) {
				if (userAddressProfile.isPrivate) {
					PersonProfile personProfile = new PersonProfile();
					personProfile.setAddress(userAddressProfile.address);
					personProfile.setCity(userAddressProfile.city);
					personProfile
							.setPersonName(userAddressProfile.nameAndSurname);
					personProfile
							.setPostalCode(userAddressProfile.postalCode);
					personProfile
							.setProfileName(userAddressProfile.profileName);

					mAddressProfilesMap.put(personProfile.getProfileName(),
							personProfile);
				} else {
					CompanyProfile companyProfile = new CompanyProfile();
					companyProfile.setAddress(userAddressProfile.address);
					companyProfile.setCity(userAddressProfile.city);
					companyProfile
							.setCompanyName(userAddressProfile.companyName);
					companyProfile.setNIP(userAddressProfile.nip);
					companyProfile
							.setPostalCode(userAddressProfile.postalCode);
					companyProfile
							.setProfileName(userAddressProfile.profileName);
					companyProfile.setREGON(userAddressProfile.regon);

					mAddressProfilesMap.put(companyProfile.getProfileName(),
							companyProfile);
				}
			}
		}
	}

	/**
	 * Copies the values into a new list in HashMap order, which is not fixed. For ADDRESS the map
	 * must already be loaded, or this throws NullPointerException.
	 */
	public ArrayList<Profile> listProfiles(Types.ProfileType type) {
		switch (type) {
		case ADDRESS:
			return new ArrayList<Profile>(mAddressProfilesMap.values());

		case VEHICLE:
			return new ArrayList<Profile>(mVehicleProfilesMap.values());

		default:
			return new ArrayList<Profile>();
		}
	}

	/**
	 * Returns null both when the map isn't loaded and when no profile has that name.
	 */
	public Profile getProfile(Types.ProfileType type, String profileName) {
		switch (type) {
		case ADDRESS:
			if (mAddressProfilesMap != null) {
				return mAddressProfilesMap.get(profileName);
			}
			break;

		case VEHICLE:
			if (mVehicleProfilesMap != null) {
				return mVehicleProfilesMap.get(profileName);
			}
			break;

		default:
			break;
		}

		return null;
	}

	/**
	 * For ADDRESS, the local map keeps the change even if the server request fails, and the
	 * listener is called from the response handler. For VEHICLE, the file is written and the
	 * listener is called before this method returns, whether or not the write succeeded.
	 */
	public void addProfile(Types.ProfileType type, Profile profile,
			ProfilesSynchronizeListener listener) {
		mCurrentSynchronizeListener = listener;

		switch (type) {
		case ADDRESS:
			// put replaces any profile with the same name, so locally this matches
			// overwriteProfile; only the server call differs.
			mAddressProfilesMap.put(profile.getProfileName(), profile);
			if (mContext instanceof BaseActivity) {
				String loaderUID = ((BaseActivity) mContext).showLoader(mContext.getResources().getString(R.string.loader_text_add_profile), true);
				((BaseActivity) mContext).getApiConnector().bindResponseListener(
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID, mResponseListener);
				((BaseActivity) mContext).getEvteVexApiConnector().addAddressProfile(
						profile.toUserAddressProfile(), loaderUID,
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID);
			}
			break;

		case VEHICLE:
			mVehicleProfilesMap.put(profile.getProfileName(), profile);
			saveToPersistentMemory();
			listener.onProfilesSynchronized();
			break;

		default:
			break;
		}
	}

	/**
	 * Mirrors addProfile: the address entry is removed locally before the delete request goes out,
	 * and a vehicle removal rewrites the file at once.
	 */
	public void removeProfile(Types.ProfileType type, String profileName,
			ProfilesSynchronizeListener listener) {
		mCurrentSynchronizeListener = listener;

		switch (type) {
		case ADDRESS:
			mAddressProfilesMap.remove(profileName);
			if (mContext instanceof BaseActivity) {
				String loaderUID = ((BaseActivity) mContext).showLoader(mContext.getResources().getString(R.string.loader_text_remove_profile), true);
				((BaseActivity) mContext).getApiConnector().bindResponseListener(
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID, mResponseListener);
				((BaseActivity) mContext).getEvteVexApiConnector().deleteAddressProfile(profileName,
						loaderUID, ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID);
			}
			break;

		case VEHICLE:
			mVehicleProfilesMap.remove(profileName);
			saveToPersistentMemory();
			listener.onProfilesSynchronized();
			break;

		default:
			break;
		}
	}

	/**
	 * Same flow as addProfile but sends an update request. Because the map is keyed by name,
	 * renaming a profile this way adds a new entry and leaves the old one in place.
	 */
	public void overwriteProfile(Types.ProfileType type, Profile profile,
			ProfilesSynchronizeListener listener) {
		mCurrentSynchronizeListener = listener;

		switch (type) {
		case ADDRESS:
			mAddressProfilesMap.put(profile.getProfileName(), profile);
			if (mContext instanceof BaseActivity) {
				String loaderUID = ((BaseActivity) mContext).showLoader(mContext.getResources().getString(R.string.loader_text_update_profile), true);
				((BaseActivity) mContext).getApiConnector().bindResponseListener(
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID, mResponseListener);
				((BaseActivity) mContext).getEvteVexApiConnector().updateAddressProfile(
						profile.toUserAddressProfile(), loaderUID,
						ApiConnector.PROFILES_MANAGER_RESPONSE_LISTENER_ID);
			}
			break;

		case VEHICLE:
			mVehicleProfilesMap.put(profile.getProfileName(), profile);
			saveToPersistentMemory();
			listener.onProfilesSynchronized();
			break;

		default:
			break;
		}
	}

	/**
	 * Uses the same name derivation as readVehicleProfiles, so each user writes their own file.
	 * MODE_PRIVATE replaces the whole file with the current map. Returns false on any IOException.
	 */
	private boolean saveToPersistentMemory() {
		try {
			String fileName = CryptoUtils
					.md5(VEHICLE_PROFILES_STORAGE_NAME
							+ LoginSessionManager.getInstance()
									.getEvteVexId()) + ".smile";

			FileOutputStream outputStream = mContext.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			try {
				JsonMapperProvider.getSmileMapper()
						.writeValue(outputStream, mVehicleProfilesMap);
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Bound under PROFILES_MANAGER_RESPONSE_LISTENER_ID before each address request. It casts
	 * mContext to BaseActivity, so the context must still be one when the response arrives.
	 */
	private ResponseListener mResponseListener = new ResponseListener() {
		
		@Override
		public void onSuccess(Request request,  SuccessResponse response, int requestId) {
			LogAnalyticsResolver.getInstance().logSuccessfulResponse(mContext, requestId);
			// GET_USER_PROFILES carries the profile list; ADD_ADDRESS_PROFILE, DELETE_ADDRESS_PROFILE and
			// UPDATE_ADDRESS_PROFILE only finish a profile change
			switch (requestId) {
			case EvteVexApiConnector.GET_USER_PROFILES:
				((BaseActivity) mContext).hideLoader();
				// If "result" is false the address map stays as synchronizeProfiles left it,
				// empty, but the vehicle reread and the listener call still happen.
				if (response.getResponseBody().get("result").asBoolean()) {
					try {
						ArrayList<UserAddressProfile> userAdressProfiles = JsonMapperProvider
								.getJsonMapper()
								.convertValue(
										response.getResponseBody().get("userProfiles"),
										new TypeReference<ArrayList<UserAddressProfile>>() {
										});
						setAddressProfiles(userAdressProfiles);
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					}
				}
				// The request needed a login: the vehicle file of the user now logged in is read,
				// since the manager may have been made before the automatic login.
				readVehicleProfiles();

				mCurrentSynchronizeListener.onProfilesSynchronized();
				break;
			case EvteVexApiConnector.ADD_ADDRESS_PROFILE:
			case EvteVexApiConnector.DELETE_ADDRESS_PROFILE:
			case EvteVexApiConnector.UPDATE_ADDRESS_PROFILE:
				((BaseActivity) mContext).hideLoader();
				mCurrentSynchronizeListener.onProfilesSynchronized();
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onError(Request request, ErrorResponse response, int requestId,  boolean hideErrorDescription) {
			// Loader and listener are handled exactly as on success, so a listener can't tell
			// failure from success, and local address changes are not rolled back.
			LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, response, requestId);
			switch (requestId) {
			case EvteVexApiConnector.GET_USER_PROFILES:
			case EvteVexApiConnector.ADD_ADDRESS_PROFILE:
			case EvteVexApiConnector.DELETE_ADDRESS_PROFILE:
			case EvteVexApiConnector.UPDATE_ADDRESS_PROFILE:
				((BaseActivity) mContext).hideLoader();
				mCurrentSynchronizeListener.onProfilesSynchronized();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * One callback for success and failure alike; for vehicle changes it runs synchronously inside
	 * the calling method.
	 */
	public interface ProfilesSynchronizeListener {

		public void onProfilesSynchronized();

	}
}
