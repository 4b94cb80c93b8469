/*
 * Groups an ordered array of actions into one action, which may change the context as soon as any
 * of its members may.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SequentialAction")
public class SequentialAction extends Action {

    private Action[] mActions;

    public Action[] getActions() {
        return mActions;
    }

    public void setActions(Action[] actions) {
        mActions = actions;
    }

    @Override
    public boolean mayChangeContext() {
        // A null array, as when the JSON has no actions field, gives false, and so does an empty
        // array. For example, [SwitchTabAction, ShowDefaultScreenAction] returns true at the
        // second member without checking further.
        if(mActions != null) {
            for(Action action: mActions) {
                if(action.mayChangeContext()) {
                    return true;
                }
            }
        }

        return false;
    }
}
