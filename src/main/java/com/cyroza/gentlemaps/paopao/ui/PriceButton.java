/*
 * A button that shows a price and changes its enabled and selected state by purchase status, with
 * both read first from XML attributes.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyroza.gentlemaps.paopao.R;

/**
 * Price Button
 */
public class PriceButton extends Button {
	private Status mStatus;
	private String mPrice;

	public PriceButton(Context context) {
		super(context);
	}

	public PriceButton(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray a = context.getTheme().obtainStyledAttributes(attr,
				R.styleable.PriceButton, 0, 0);
		// Styleable index 1 holds the status id and index 0 the price text. A missing status
		// defaults to 0, which is purchase, and an unknown id throws from fromId.
		mStatus = Status.fromId(a.getInt(1, 0));
		mPrice = a.getString(0);
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		mStatus = status;
		// Every status shows the same price text; download also marks the button selected, and
		// complete disables it. The status must not be null, since the switch reads it.
		switch (mStatus) {
		case purchase:
			setText(mPrice);
			setEnabled(true);
			break;
		case download:
			setText(mPrice);
			setEnabled(true);
			setSelected(true);
			break;
		case regist:
			setText(mPrice);
			setEnabled(true);
			break;
		case complete:
			setText(mPrice);
			setEnabled(false);
			break;
		}

	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		mPrice = price;
	}

	public enum Status {
		purchase(0), download(1), complete(2), regist(3);

		Status(int id) {
			this.id = id;
		}

		int id;

		/**
		 * Searches the four constants in order; for example, 3 returns regist.
		 */
		static Status fromId(int id) {
			for (Status f : values()) {
				if (f.id == id)
					return f;
			}
			throw new IllegalArgumentException();
		}
	}
}
