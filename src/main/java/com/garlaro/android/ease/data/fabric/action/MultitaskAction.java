/*
 * Groups a batch of actions into fixed slots: a non-context array, one context action, one launch
 * action, setting-clearing actions and two close flags. It can be deserialized directly through
 * the setters, or built from a SequentialAction whose list the second constructor sorts into those
 * slots. mayChangeContext then answers from the slots. A context or launch action makes it true;
 * otherwise it is true if any stored non-context action says so.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".MultitaskAction")
public class MultitaskAction extends Action {
    private NonContextAction[] mNonContextActions;
    private ContextAction mContextAction;
    private boolean mCloseScreen;
    private boolean mClosePopup;
    private SettingsAction[] mClearSettingActions;
    private LaunchAction mLaunchAction;

    public MultitaskAction() {
    }

    /**
     * Requires a non-null sequentialAction. A null action list leaves every slot at its default of
     * null or false.
     */
    public MultitaskAction(SequentialAction sequentialAction, boolean usePopups) {
        Action[] actions = sequentialAction.getActions();
        if(actions != null) {
            ArrayList<NonContextAction> nonContextActions = new ArrayList<>();
            ArrayList<SettingsAction> clearSettingsActions = new ArrayList<>();

            for(Action action : actions) {
                // With popups, the first ExitAction closes the popup and each later one closes the
                // screen. Without popups, every exit closes the screen. For example, usePopups
                // true with two exits sets both flags to true.
                if(action instanceof ExitAction) {
                    if(usePopups && !mClosePopup) {
                        mClosePopup = true;
                    } else {
                        mCloseScreen = true;
                    }
                }

                // A SettingsAction with a null value counts as a clear request and is checked
                // first, so it is not also placed in another slot. An ExitAction matches none of
                // these branches and is recorded only as a flag.
                if(action instanceof SettingsAction && ((SettingsAction) action).getValue() == null) {
                    clearSettingsActions.add((SettingsAction) action);
                } else if(action instanceof ContextAction) {
                    // There is only one slot, so when there are several context actions the last
                    // one wins.
                    mContextAction = (ContextAction) action;
                } else if(action instanceof NonContextAction) {
                    nonContextActions.add((NonContextAction) action);
                } else if(action instanceof LaunchAction) {
                    // Likewise, a later LaunchAction replaces an earlier one.
                    mLaunchAction = (LaunchAction) action;
                }
            }

            // Empty lists leave the arrays null rather than empty, which mayChangeContext and
            // callers of the getters must expect.
            if(nonContextActions.size() > 0) {
                mNonContextActions = nonContextActions.toArray(new NonContextAction[0]);
            }

            if(clearSettingsActions.size() > 0) {
                setClearSettingActions(clearSettingsActions.toArray(new SettingsAction[0]));
            }
        }
    }

    public NonContextAction[] getNonContextActions() {
        return mNonContextActions;
    }

    public ContextAction getContextAction() {
        return mContextAction;
    }

    public boolean isCloseScreen() {
        return mCloseScreen;
    }

    public boolean isClosePopup() {
        return mClosePopup;
    }

    public void setNonContextActions(NonContextAction[] nonContextActions) {
        mNonContextActions = nonContextActions;
    }

    public void setContextAction(ContextAction contextAction) {
        mContextAction = contextAction;
    }

    public void setCloseScreen(boolean closeScreen) {
        mCloseScreen = closeScreen;
    }

    public void setClosePopup(boolean closePopup) {
        mClosePopup = closePopup;
    }

    public SettingsAction[] getClearSettingActions() {
        return mClearSettingActions;
    }

    public void setClearSettingActions(SettingsAction[] clearSettingActions) {
        mClearSettingActions = clearSettingActions;
    }

    public LaunchAction getLaunchAction() {
        return mLaunchAction;
    }

    public void setLaunchAction(LaunchAction launchAction) {
        mLaunchAction = launchAction;
    }

    @Override
    public boolean mayChangeContext() {
        // Context and launch actions count as changing context without being asked. The close
        // flags do not affect the result.
        if(mContextAction != null || mLaunchAction != null) {
            return true;
        }
        if(mNonContextActions != null) {
            for(NonContextAction action: mNonContextActions) {
                // Asks each stored non-context action and returns true at the first one that says
                // so.
                if(action.mayChangeContext()) {
                    return true;
                }
            }
        }
        return false;
    }
}
