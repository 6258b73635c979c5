/*
 * Loads the kickout sound into a SoundPool of up to five streams and plays it once, at full volume
 * and normal rate, on request.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.elbefen.bjrs.R;

public class SoundPoolPlayer {

	public int kickout = 0;

	SoundPool pool;

	public SoundPoolPlayer(Context context) {
		pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
		kickout = pool.load(context, R.raw.kickout, 0);

	}

	public void play_kickout() {
		pool.play(kickout, 1, 1, 0, 0, 1);
	}

}
