/*
 * Keeps the playing state in the View's selected flag: play and stop set it and isPlaying reads
 * it, so a state-list drawable switches the image without an extra field.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Play/pause button. The playing state is the selected state, so a selector drawable shows it.
 */
public class PlayButton extends ImageButton {

	public PlayButton(Context context) {
		super(context);
	}

	public PlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void play() {
		setSelected(true);
	}

	public void stop() {
		setSelected(false);
	}

	public boolean isPlaying() {
		return isSelected();
	}
}
