/*
 * Shows a theatre seat map on a SurfaceView, lets the user book and unbook seats through the API,
 * and acts as a form field whose value is the reservation session id. The first size change of the
 * surface requests the seat structure; the success response builds a MovieTheaterStructure, which
 * RenderController then draws. The render controller also handles all touch input. Seat choices go
 * out as booking requests, and their responses finish, cancel or break that seat's transition in
 * the render controller. A background thread drains the shared finished-action queue into the
 * render controller while a surface exists. Validation compares the chosen seat count against the
 * expected and maximum counts, and the structure is saved and restored as Smile-encoded bytes.
 */
package com.evtevex.android.widget.view.movietheater;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.FormFieldValidator;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogAlpha;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.data.fabric.theater.GetMovieTheaterSeatsReponse;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeat;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeatType;
import com.evtevex.android.data.fabric.theater.MovieTheaterTicketGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One class serves as view, form field, surface callback, self-validator and API response
 * listener, so API results for both seat loading and booking land in onSuccess and onError.
 */
public class MovieTheaterWidget extends SurfaceView implements ViewWidget, FormFieldWidget,
        SurfaceHolder.Callback,
        FormFieldValidator.SelfValidator,
        ResponseListener {

    /**
     * Bundle keys for the Smile-encoded seat list, ticket groups and seat types; groups and types
     * are written only when non-null, so a restore can read null for them.
     */
    final static private String STATE_KEY_MOVIE_THEATER_STRUCTURE = "movieTheaterStructure";
    final static private String STATE_KEY_MOVIE_THEATER_TICKET_GROUPS = "movieTheaterTicketGroups";
    final static private String STATE_KEY_MOVIE_THEATER_SEAT_TYPES = "movieTheaterSeatTypes";

    /**
     * Saved with the state: when restored as true with no structure, surfaceChanged sends no new
     * seat request.
     */
    final static private String STATE_KEY_LOADING_STRUCTURE = "loadingStructure";

    /**
     * The renderer state is stored as raw bytes; the finished-action key holds descriptors still
     * waiting in the queue at save time.
     */
    final static private String STATE_KEY_RENDERER_INSTANCE_STATE = "rendererInstanceState";
    final static private String STATE_KEY_FINISHED_ACTION_DESCRIPTORS = "finishedActionDescriptors";

    /**
     * Both values are passed to the seat-load request; the permission is saved by its enum name
     * and read back with valueOf.
     */
    final static private String STATE_KEY_SERVER_NAME = "movieTheaterWidgetServerName";
    final static private String STATE_KEY_PERMISSION = "movieTheaterWidgetPermission";

    private MarginHelper mMarginHelper;

    /**
     * Zero on either count means "no bound" in hasValidSeatsNumberChosen and getSeatsLimit; the
     * fields keep the counts so they can be applied to a structure created later by loading or
     * restoring.
     */
    private int mExpectedSeatsNum;
    private int mMaxSeatsNum;
    private String mCaption;

    /**
     * Null until a seat load succeeds or a restore finds saved seats; reload sets it back to null.
     */
    private MovieTheaterStructure mMovieTheaterStructure;
    /**
     * Sent with every seat request and returned as the field's value.
     */
    private String mReservationSessionId;

    private EvteVexApiConnector mApiConnector;
    private RenderController mRenderController;

    private FinishedActionsDispatcher mFinishedActionsDispatcher;
    /**
     * Unbounded queue shared by dispatchOnFinishedAction, which adds to it, and the dispatcher
     * thread, which takes from it; the field outlives surface recreation, so descriptors queued
     * while no dispatcher runs wait for the next one.
     */
    private LinkedBlockingQueue<Parcelable> mFinishedActionDescriptors;

    /**
     * Set when a seat request goes out and cleared only by a successful load.
     */
    private boolean mLoadingStructure;

    /**
     * A non-null id marks the field value as needing encryption.
     */
    private String mCipherKeyId;

    private String mServerName;
    private Types.Permission mPermission;

    private boolean mForceUnshownValidation;

    /**
     * The host is found through getBaseContext, so a context wrapped once around the activity
     * still resolves; when the host is not a BaseActivity, the widget is not registered as a field
     * and mApiConnector stays null.
     */
    public MovieTheaterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        Context hostContext = getBaseContext();
        if (hostContext instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) hostContext;
            baseActivity.registerField(this);
            mApiConnector = baseActivity.getEvteVexApiConnector();
        }

        // The server name and permission come only from an EASEActivity host; otherwise they stay
        // null until a restore.
        if (hostContext instanceof EASEActivity) {
            mServerName = ((EASEActivity) hostContext).getDisplayableServerName();
        }

        if (hostContext instanceof EASEActivity) {
            mPermission = ((EASEActivity) hostContext).getDisplayablePermission();
        }

        mMarginHelper = new MarginHelper(context);

        // Places the surface window above the hosting window, so with the translucent RGBA_8888
        // format, transparent pixels show what lies beneath.
        setZOrderOnTop(true);

        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);

        // From here on, surface lifecycle callbacks drive starting, sizing and stopping the render
        // controller and the dispatcher thread.
        holder.addCallback(this);

        // Created before any surface callback can run, because surfaceCreated calls start on it.
        mRenderController = new RenderController(this, holder);

        mFinishedActionDescriptors = new LinkedBlockingQueue<>();
    }

    @Override
    public String getViewId() {
        // The tag must be a String or null; any other tag type throws ClassCastException here and
        // in fillFieldsValuesDescription.
        return (String) getTag();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        // Stopping the dispatcher first keeps it from taking descriptors off the queue while the
        // queue is copied into the bundle; the next surfaceChanged starts a new one.
        if (mFinishedActionsDispatcher != null) {
            mFinishedActionsDispatcher.quit();
        }

        Bundle bundle = new Bundle();

        // The view's own state is nested under this key and unwrapped at the end of
        // onRestoreInstanceState.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        // A serialization failure is only printed: keys written before the failure stay in the
        // bundle and the rest are absent, so a restore rebuilds nothing if the seats are missing.
        try {
            if (mMovieTheaterStructure != null) {
                bundle.putByteArray(STATE_KEY_MOVIE_THEATER_STRUCTURE, JsonMapperProvider.getSmileMapper().writeValueAsBytes(mMovieTheaterStructure.getSeats()));
                if (mMovieTheaterStructure.getTicketGroups() != null) {
                    bundle.putByteArray(STATE_KEY_MOVIE_THEATER_TICKET_GROUPS, JsonMapperProvider.getSmileMapper().writeValueAsBytes(mMovieTheaterStructure.getTicketGroups()));
                }
                if (mMovieTheaterStructure.getSeatTypes() != null) {
                    bundle.putByteArray(STATE_KEY_MOVIE_THEATER_SEAT_TYPES, JsonMapperProvider.getSmileMapper().writeValueAsBytes(mMovieTheaterStructure.getSeatTypes()));
                }
            }
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bundle.putBoolean(STATE_KEY_LOADING_STRUCTURE, mLoadingStructure);

        bundle.putByteArray(STATE_KEY_RENDERER_INSTANCE_STATE, mRenderController.getRendererInstanceState());
        // The typed Bundle[] copy holds because dispatchOnFinishedAction only ever adds Bundles;
        // restore adds back what this array saved.
        bundle.putParcelableArray(STATE_KEY_FINISHED_ACTION_DESCRIPTORS, mFinishedActionDescriptors.toArray(new Bundle[0]));

        bundle.putString(STATE_KEY_SERVER_NAME, mServerName);
        if (mPermission != null) {
            bundle.putString(STATE_KEY_PERMISSION, mPermission.toString());
        }

        // The render controller writes its own action state directly into the same bundle, so its
        // keys must not collide with the ones above.
        mRenderController.saveRendererActionsState(bundle);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {

            Bundle bundle = (Bundle) state;

            try {
                ArrayList<MovieTheaterStructure.Seat> structure = null;
                HashMap<String, MovieTheaterTicketGroup> groups = null;
                ArrayList<MovieTheaterSeatType> seatTypes = null;

                byte[] structureByteArray = bundle.getByteArray(STATE_KEY_MOVIE_THEATER_STRUCTURE);
                if (structureByteArray != null) {
                    // The anonymous TypeReference subclass keeps the generic element type, so
                    // Jackson builds Seat objects rather than plain maps.
                    structure = JsonMapperProvider.getSmileMapper().readValue(structureByteArray, new TypeReference<ArrayList<MovieTheaterStructure.Seat>>() {
                    });
                }

                byte[] groupsByteArray = bundle.getByteArray(STATE_KEY_MOVIE_THEATER_TICKET_GROUPS);
                if (groupsByteArray != null) {
                    groups = JsonMapperProvider.getSmileMapper().readValue(groupsByteArray, new TypeReference<HashMap<String, MovieTheaterTicketGroup>>() {
                    });
                }

                byte[] seatTypesByteArray = bundle.getByteArray(STATE_KEY_MOVIE_THEATER_SEAT_TYPES);
                if (seatTypesByteArray != null) {
                    seatTypes = JsonMapperProvider.getSmileMapper().readValue(seatTypesByteArray, new TypeReference<ArrayList<MovieTheaterSeatType>>() {
                    });
                }

                // A structure is rebuilt only when seats were saved; groups and seat types may
                // still be null, and the extra true flag is passed only on this path.
                if (structure != null) {
                    mMovieTheaterStructure = new MovieTheaterStructure(getContext().getApplicationContext(), structure, groups, seatTypes, true);

                    // The counts are not in the bundle, so these are the values the setters stored
                    // before the restore ran.
                    mMovieTheaterStructure.setExpectedSeatsNum(mExpectedSeatsNum);
                    mMovieTheaterStructure.setMaxSeatsNum(mMaxSeatsNum);

                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Gives the host this instance's listener object under the view id that
            // showChooseTicketTypeDialog also passes, so choices reach the rebuilt widget.
            Context context = getBaseContext();
            if (context instanceof EASEActivity) {
                ((EASEActivity) context).reconnectSingleChoiceListener(mChooseTicketTypeListener, getId());
            }

            mLoadingStructure = bundle.getBoolean(STATE_KEY_LOADING_STRUCTURE);

            mRenderController.setRendererInstanceState(bundle.getByteArray(STATE_KEY_RENDERER_INSTANCE_STATE));

            // Restored descriptors are appended after anything already queued in this instance.
            mFinishedActionDescriptors.addAll(Arrays.asList(bundle.getParcelableArray(STATE_KEY_FINISHED_ACTION_DESCRIPTORS)));

            mRenderController.restoreRendererActionsState(bundle);

            mServerName = bundle.getString(STATE_KEY_SERVER_NAME);

            // A missing key defaults to REGISTERED_USER, so a permission that was null at save
            // time comes back as that value; an unknown name makes valueOf throw.
            String permissionName = bundle.getString(STATE_KEY_PERMISSION, "REGISTERED_USER");
            mPermission = Types.Permission.valueOf(permissionName);

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mApiConnector != null) {
            // Binding under a fixed listener id routes responses for requests tagged with that id
            // to this view; onDetachedFromWindow removes the binding.
            mApiConnector.bindResponseListener(ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mApiConnector != null) {
            mApiConnector.unbindResponseListener(ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is delegated; per Android's rules, returning false for ACTION_DOWN
        // stops the rest of that gesture from arriving here.
        return mRenderController.onTouchEvent(event);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Margins are reapplied after every layout-params change, since new params carry their own
        // margin values.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side's stored margin unchanged.
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    /**
     * Never blocks, because the queue is unbounded; the dispatcher thread hands the descriptor to
     * the render controller.
     */
    public void dispatchOnFinishedAction(Bundle arg) {
        mFinishedActionDescriptors.add(arg);
    }

    public void setReservationSessionId(String reservationSessionId) {
        mReservationSessionId = reservationSessionId;
    }

    /**
     * Also forwarded to a structure that already exists; a structure built later gets the stored
     * value when it is created.
     */
    public void setExpectedSeatsNum(int expectedSeatsNum) {
        mExpectedSeatsNum = expectedSeatsNum;

        if (mMovieTheaterStructure != null) {
            mMovieTheaterStructure.setExpectedSeatsNum(mExpectedSeatsNum);
        }
    }

    public void setMaxSeatsNum(int maxSeatsNum) {
        mMaxSeatsNum = maxSeatsNum;

        if (mMovieTheaterStructure != null) {
            mMovieTheaterStructure.setMaxSeatsNum(mMaxSeatsNum);
        }
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getCaption() {
        return mCaption;
    }

    protected MovieTheaterStructure getTheaterStructure() {
        return mMovieTheaterStructure;
    }

    public int getExpectedSeatsNum() {
        return mExpectedSeatsNum;
    }

    public int getMaxSeatsNum() {
        return mMaxSeatsNum;
    }

    /**
     * Returns the larger bound, or Integer.MAX_VALUE when neither is positive; for example,
     * expected 2 and max 4 give 4, expected 3 and max 0 give 3, and both 0 give no limit.
     */
    public int getSeatsLimit() {
        if (getExpectedSeatsNum() > 0 || getMaxSeatsNum() > 0) {
            return Math.max(getExpectedSeatsNum(), getMaxSeatsNum());
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public int getChosenSeatsNum() {
        if (mMovieTheaterStructure != null) {
            return mMovieTheaterStructure.getChosenSeatsNum();
        } else {
            return 0;
        }
    }

    /**
     * Books with the chosen ticket type (flag true); the result comes back through onSuccess or
     * onError as BOOK_MOVIE_THEATER_SEAT, where the seat id is read from the request's JSON body.
     */
    public void bookSeat(String seatId, MovieTheaterSeat seat, String ticketTypeId) {
        mApiConnector.bookMovieTheaterSeat(mReservationSessionId, seatId, seat, ticketTypeId, true, ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID);
    }

    /**
     * The same API call with no ticket type and the flag false asks for the seat to be released.
     */
    public void unbookSeat(String seatId, MovieTheaterSeat seat) {
        mApiConnector.bookMovieTheaterSeat(mReservationSessionId, seatId, seat, null, false, ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID);
    }

    /**
     * The dialog appears only when the host is a BaseActivity; otherwise the call does nothing.
     */
    public void showAllNeedSeatsChosenMsg() {

        Context context = getBaseContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showErrorDialog(getResources().getString(R.string.error_default_title),
                    getResources().getString(R.string.error_all_need_seats_taken_msg),
                    null);
        }
    }

    public void showWaitForReservationConfirmMsg() {

        Context context = getBaseContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showErrorDialog(getResources().getString(R.string.error_default_title),
                    getResources().getString(R.string.error_wait_seats_confirm_msg),
                    null);
        }
    }

    /**
     * Builds parallel arrays in which index i holds the ticket type's name and an extra with the
     * seat and that type's id, so the listener gets the seat back with the pick; with a null group
     * or a host that is not an EASEActivity, no dialog is shown.
     */
    public void showChooseTicketTypeDialog(MovieTheaterStructure.Seat seat, MovieTheaterTicketGroup ticketGroup) {
        Context context = getBaseContext();
        if (context instanceof EASEActivity && ticketGroup != null) {
            String[] choices = new String[ticketGroup.getTicketTypes().length];
            MovieTheaterTicketTypeChoiceInfo[] extras = new MovieTheaterTicketTypeChoiceInfo[ticketGroup.getTicketTypes().length];
            for (int i = 0; i < ticketGroup.getTicketTypes().length; i++) {
                choices[i] = ticketGroup.getTicketTypes()[i].getName();
                extras[i] = new MovieTheaterTicketTypeChoiceInfo(seat, ticketGroup.getTicketTypes()[i].getId());
            }

            ((EASEActivity) context).showSingleChoiceDialog(context.getString(R.string.movie_theater_ticket_type_title),
                    choices, extras, getId(), mChooseTicketTypeListener);
        }
    }

    /**
     * Ignores extras of any other type and picks missing a seat or type id; a valid pick goes to
     * the render controller. The listener is a per-instance object, which is why a restore passes
     * it to the host again.
     */
    private SingleChoiceDialogAlpha.OnSingleChoiceListener mChooseTicketTypeListener = new SingleChoiceDialogAlpha.OnSingleChoiceListener() {
        @Override
        public void onSingleChoice(String choice, Object extra) {
            if (extra instanceof MovieTheaterTicketTypeChoiceInfo) {

                MovieTheaterTicketTypeChoiceInfo info = (MovieTheaterTicketTypeChoiceInfo) extra;
                MovieTheaterStructure.Seat seat = info.seat;
                String ticketTypeId = info.ticketTypeId;

                if (ticketTypeId != null && seat != null) {
                    mRenderController.onSeatSelected(seat, ticketTypeId);
                }
            }
        }
    };

    /**
     * Cases: both counts positive needs expected ≤ chosen ≤ max (2 and 4 with 3 chosen gives
     * true); both zero needs at least one; only max needs 1..max; only expected needs exactly that
     * many. Negative counts match no branch, and a missing structure also gives false.
     */
    private boolean hasValidSeatsNumberChosen() {
        boolean result = false;

        if (mMovieTheaterStructure != null) {
            int chosenSeatsNum = mMovieTheaterStructure.getChosenSeatsNum();
            if (mExpectedSeatsNum > 0 && mMaxSeatsNum > 0) {
                result = (chosenSeatsNum >= mExpectedSeatsNum && chosenSeatsNum <= mMaxSeatsNum);
            } else if (mExpectedSeatsNum == 0 && mMaxSeatsNum == 0) {
                result = (chosenSeatsNum > 0);
            } else if (mExpectedSeatsNum == 0 && mMaxSeatsNum > 0) {
                result = (chosenSeatsNum > 0 && chosenSeatsNum <= mMaxSeatsNum);
            } else if (mExpectedSeatsNum > 0 && mMaxSeatsNum == 0) {
                result = (chosenSeatsNum == mExpectedSeatsNum);
            }
        }

        return result;
    }

    /**
     * Unlike surfaceChanged, this sends the request even while a load is already in progress.
     */
    public void reload() {
        mMovieTheaterStructure = null;
        mLoadingStructure = true;
        mRenderController.showLoader(getResources().getString(R.string.loader_text_generate_movie_theater));
        mApiConnector.getMovieTheaterSeats(mReservationSessionId, ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID, mServerName, mPermission);
    }

    @Override
    public void setValue(String _value) {

    }

    @Override
    public String getValue() {
        return mReservationSessionId;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ViewWidget.ManagingListViewAdapter managingListViewAdapter) {

    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues) {
        FormFieldValueDescription valueDescription = new FormFieldValueDescription(
                isOptional(), isShown(), needsEncryption(), getValue(), getCipherKeyId(),
                isForceUnshownValidation());
        fieldsValues.put((String) getTag(), valueDescription);
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        this.mCipherKeyId = cipherKeyId;
    }

    @Override
    public void setOptional(boolean set) {

    }

    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public boolean isOptional() {
        // The field is never optional; setOptional ignores its argument.
        return false;
    }

    @Override
    public boolean isValid() {
        // Validity depends only on the chosen seat count.
        return hasValidSeatsNumberChosen();
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public void setDisableBottomMargin(boolean set) {
        mMarginHelper.bottomDisabled(set, this);
    }

    @Override
    public void setDisableTopMargin(boolean set) {
        mMarginHelper.topDisabled(set, this);
    }

    @Override
    public void setDisableLeftMargin(boolean set) {
        mMarginHelper.leftDisabled(set, this);
    }

    @Override
    public void setDisableRightMargin(boolean set) {
        mMarginHelper.rightDisabled(set, this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Matched by stop in surfaceDestroyed.
        mRenderController.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        mRenderController.setSizeChange(width, height);

        if (mMovieTheaterStructure == null) {
            if (!mLoadingStructure) {
                mLoadingStructure = true;
                mRenderController.showLoader(getResources().getString(R.string.loader_text_generate_movie_theater));
                mApiConnector.getMovieTheaterSeats(mReservationSessionId, ApiConnector.MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID, mServerName, mPermission);
            }
        } else {
            mRenderController.showTheaterStructureInstant(mMovieTheaterStructure);
        }

        // Each call quits the previous dispatcher and starts a fresh one, so only the newest
        // thread is told to keep running.
        if (mFinishedActionsDispatcher != null) {
            mFinishedActionsDispatcher.quit();
        }
        mFinishedActionsDispatcher = new FinishedActionsDispatcher();
        mFinishedActionsDispatcher.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The dispatcher is told to quit before the renderer stops.
        mFinishedActionsDispatcher.quit();
        mRenderController.stop();
    }

    @Override
    public void onSuccess(Request request, SuccessResponse response, int requestId) {

        Context context = getBaseContext();

        LogAnalyticsResolver.getInstance().logSuccessfulResponse(context, requestId);

        // GET_MOVIE_THEATER_SEATS: seat structure loaded, BOOK_MOVIE_THEATER_SEAT: seat (un)booking result
        if (requestId == EvteVexApiConnector.GET_MOVIE_THEATER_SEATS) {

            // The response body tree is converted into the typed response, whose seats, groups and
            // types build the structure.
            GetMovieTheaterSeatsReponse resp = JsonMapperProvider.getJsonMapper().convertValue(response.getResponseBody(), GetMovieTheaterSeatsReponse.class);

            mMovieTheaterStructure = new MovieTheaterStructure(getContext().getApplicationContext(), resp.getSeats(), resp.getTicketGroups(), resp.getSeatTypes());
            mMovieTheaterStructure.setExpectedSeatsNum(mExpectedSeatsNum);
            mMovieTheaterStructure.setMaxSeatsNum(mMaxSeatsNum);

            // The loader is hidden before the loading flag is cleared.
            mRenderController.hideLoader(0.75f);
            mLoadingStructure = false;
        } else if (requestId == EvteVexApiConnector.BOOK_MOVIE_THEATER_SEAT) {
            // Booking results are handled only when the body has a result and the request is an
            // APIRequest, because the seat id comes from the request body; otherwise nothing
            // changes.
            if (response.getResponseBody().has("result")
                    && request instanceof APIRequest) {
                APIRequest currentRequest = (APIRequest) request;
                String seatId = currentRequest.getJsonBody().get("seatId").asText();

                String result = response.getResponseBody().get("result").asText();
                // ok, alreadyBooked and alreadyUnbooked all finish the seat's transition in the
                // same way; seatUnavailable cancels it and shows an error; any other result string
                // leaves the transition as it is.
                if ("ok".equals(result)) {

                    mRenderController.finishTransition(seatId);

                } else if ("alreadyBooked".equals(result)) {

                    mRenderController.finishTransition(seatId);

                } else if ("alreadyUnbooked".equals(result)) {

                    mRenderController.finishTransition(seatId);

                } else if ("seatUnavailable".equals(result)) {

                    mRenderController.cancelTransition(seatId);

                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).showErrorDialog(context.getString(R.string.error_default_title),
                                context.getString(R.string.error_seat_unavailable_msg),
                                null);
                    }
                }
            }
        }
    }

    @Override
    public void onError(Request request, ErrorResponse errorResponse, int requestId, boolean hideErrorDescription) {

        Context context = getBaseContext();

        LogAnalyticsResolver.getInstance().logBasicFailureResponse(context, errorResponse, requestId);

        if (requestId == EvteVexApiConnector.GET_MOVIE_THEATER_SEATS) {

            // On a seat-load failure, the loader is hidden and the error is handed to the host
            // along with this view's id.
            mRenderController.hideLoader(1f);

            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleMovieTheaterLoadError(errorResponse, getId());
            }

        } else if (requestId == EvteVexApiConnector.BOOK_MOVIE_THEATER_SEAT) {
            // On a booking failure, the transition is broken rather than cancelled, and the host
            // shows the error.
            if (request instanceof APIRequest) {
                APIRequest currentRequest = (APIRequest) request;
                String seatId = currentRequest.getJsonBody().get("seatId").asText();

                mRenderController.breakTransition(seatId);

                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).handleError(errorResponse, hideErrorDescription, 0);
                }
            }
        }
    }

    /**
     * An Activity is returned as is; any other ContextWrapper has one layer removed, so a
     * ContextThemeWrapper around an activity yields the activity.
     */
    protected Context getBaseContext() {
        Context context = getContext();
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        this.mForceUnshownValidation = forceUnshownValidation;
    }

    @Override
    public String getValidationErrorMessage() {

        if (mMovieTheaterStructure != null) {

            int chosenSeatsNum = mMovieTheaterStructure.getChosenSeatsNum();

            if (!hasValidSeatsNumberChosen()) {

                if (mExpectedSeatsNum > 0 && mMaxSeatsNum > 0) {
                    if (chosenSeatsNum < mExpectedSeatsNum) {
                        return getContext().getString(R.string.error_movie_theater_unchosen_seats_low, getExpectedSeatsNum(), getChosenSeatsNum());
                    } else if (chosenSeatsNum > mMaxSeatsNum) {
                        return getContext().getString(R.string.error_movie_theater_unchosen_seats_high, getMaxSeatsNum(), getChosenSeatsNum());
                    } else {
                        return null;
                    }
                } else if (mExpectedSeatsNum == 0 && mMaxSeatsNum == 0) {
                    if (chosenSeatsNum <= 0) {
                        return getContext().getString(R.string.error_movie_theater_unchosen_seats_low, 1, getChosenSeatsNum());
                    }
                } else if (mExpectedSeatsNum == 0 && mMaxSeatsNum > 0) {
                    if (chosenSeatsNum <= 0) {
                        return getContext().getString(R.string.error_movie_theater_unchosen_seats_low, 1, getChosenSeatsNum());
                    } else if (chosenSeatsNum > mMaxSeatsNum) {
                        return getContext().getString(R.string.error_movie_theater_unchosen_seats_high, getMaxSeatsNum(), getChosenSeatsNum());
                    }
                } else if (mExpectedSeatsNum > 0 && mMaxSeatsNum == 0) {
                    // After the exact-match test fails, not being below means above, so expected 2
                    // with 3 chosen gives the high message with (2, 3).
                    if (mMovieTheaterStructure.getChosenSeatsNum() < mExpectedSeatsNum) {
                        return getContext().getResources().getString(R.string.error_movie_theater_unchosen_seats_low, getExpectedSeatsNum(), getChosenSeatsNum());
                    } else {
                        return getContext().getResources().getString(R.string.error_movie_theater_unchosen_seats_high, getExpectedSeatsNum(), getChosenSeatsNum());
                    }
                }
            } else {
                return null;
            }
        } else {
            return getContext().getResources().getString(R.string.error_movie_theater_loading_in_progress);
        }

        // Reached when negative counts match no branch above.
        return null;
    }

    @Override
    public boolean isCacheable() {
        // Never cacheable; setCacheable ignores its argument.
        return false;
    }

    @Override
    public void setCacheable(boolean set) {

    }

    // Hands queued finished-action descriptors to the render controller until quit.
    private class FinishedActionsDispatcher extends Thread {

        /**
         * Set by quit; the loop checks it before each take and after an interrupt.
         */
        private boolean mQuit;

        public void quit() {
            mQuit = true;
            // The interrupt wakes a thread blocked in take, so it sees the flag and exits.
            interrupt();
        }

        @Override
        public void run() {
            while (!mQuit) {

                try {
                    // Blocks until a descriptor is queued; every queued entry is a Bundle, which
                    // the cast below relies on.
                    Parcelable descriptor = mFinishedActionDescriptors.take();

                    if (mRenderController != null) {
                        mRenderController.onFinished((Bundle) descriptor);
                    }
                } catch (InterruptedException e) {
                    // An interrupt without quit loops back to take.
                    if (mQuit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the seat and ticket type id through the dialog as the per-choice extra; the listener
     * reads the public fields directly.
     */
    private static class MovieTheaterTicketTypeChoiceInfo {
        public MovieTheaterStructure.Seat seat;
        public String ticketTypeId;

        @SuppressWarnings("unused")
        public MovieTheaterTicketTypeChoiceInfo() {
        }

        /**
         * Pairs one seat with one ticket type id for one dialog entry.
         */
        public MovieTheaterTicketTypeChoiceInfo(MovieTheaterStructure.Seat s, String ticketTypeId) {
            seat = s;
            this.ticketTypeId = ticketTypeId;
        }
    }
}
