/*
 * Loads an animation resource, switches it to linear timing, and starts it on the given ImageView
 * so the view keeps its final state.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class AnimDispose {
	
	/**
	 * 用于开始动画
	 * 
	 * @param context
	 * @param img
	 *            动画所在的ImageView控件
	 * @param idanim
	 *            使用的动画文件
	 */
	public static void startAnim(Context context, ImageView img, int idanim) {
		Animation anim = AnimationUtils.loadAnimation(context, idanim);
		anim.setInterpolator(new LinearInterpolator());
		img.setAnimation(anim);
		// Without fill-after, the view would jump back to its starting state once the animation
		// ends.
		anim.setFillAfter(true);
		img.startAnimation(anim);
	}

}
