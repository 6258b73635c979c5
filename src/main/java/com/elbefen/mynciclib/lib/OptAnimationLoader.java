/*
 * Loads an animation resource by id through AnimationUtils and returns it without starting it.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class OptAnimationLoader {

    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
