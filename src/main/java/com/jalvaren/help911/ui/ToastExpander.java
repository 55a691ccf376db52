/*
 * Keeps a toast on screen longer than the platform durations allow by showing it again and again.
 * showFor wraps the toast in CancelableToast, which forwards each call to it and records
 * cancellation in a volatile flag. A background thread then re-shows the toast every SLEEP_DELAY
 * ms until the requested time passes or cancel is called on the returned wrapper. The large-text
 * helpers enlarge the message with a span, position it, and either show it once or hand it to
 * showFor.
 */
package com.jalvaren.help911.ui;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvaren.help911.util.Utils;

public class ToastExpander {

	public static final String TAG = "com.ToastExpander";
	
	/**
	 * Show a toast for a greater amount of time than provided by the interface.
	 */
	public static Toast showFor(final Toast aToast, final long durationInMilliseconds, Context context) {
		
		// The returned wrapper is the caller's handle: calling cancel on it stops the repeat loop
		// below and hides the wrapped toast.
		final CancelableToast wrapper = new CancelableToast(aToast, context);
		wrapper.setDuration(Toast.LENGTH_SHORT);

		// Any request under 2000 ms gets a single show that is cancelled after 1000 ms, whatever
		// value below 2000 was asked for.
		if (durationInMilliseconds < 2000) {
			wrapper.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					wrapper.cancel();					
				}
			}, 1000);
			return wrapper;
		}

		new Thread() {
			long timeElapsed = 0;

			@Override
			public void run() {
				try {
					// Elapsed time is summed from the measured wall-clock time of each pass, so a
					// sleep that overruns counts in full; with 3000 ms and passes near 500 ms,
					// passes start at about 0, 500, … 3000, giving about seven shows.
					while (timeElapsed <= durationInMilliseconds && !wrapper.isCanceled()) {
						long start = System.currentTimeMillis();
						wrapper.show();
						sleep(SLEEP_DELAY);
						timeElapsed += (System.currentTimeMillis() - start);
					}
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			}
		}.start();
		return wrapper;
	}

	public static void showLargeToastAtCenter(String msg, Context context) {
		SpannableStringBuilder biggerText = new SpannableStringBuilder(msg);
		// The span covers the whole message, drawing it at 1.35 times the normal text size.
		biggerText.setSpan(new RelativeSizeSpan(1.35f), 0, msg.length(), 0);
		Toast toast = Toast.makeText(context, biggerText, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	public static Toast showLargeToastAtTop(String msg, long durationInMilliseconds, Context context) {
		SpannableStringBuilder biggerText = new SpannableStringBuilder(msg);
		biggerText.setSpan(new RelativeSizeSpan(1.35f), 0, msg.length(), 0);
		Toast toast = Toast.makeText(context, biggerText, Toast.LENGTH_SHORT);
		// Placed at the top, centred horizontally, with a 20 dp vertical offset converted to whole
		// pixels.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.round(Utils.dipToPixels(20f, context)));

		return showFor(toast, durationInMilliseconds, context);
	}

	private static final int SLEEP_DELAY = 500;

	/**
	 * Toast class which adds ability to cancel toast
	 */
	private static class CancelableToast extends Toast {

		/**
		 * Toast to hide
		 */
		private Toast wrapped;

		/**
		 * Indicates whether Toast is cancelled
		 */
		private volatile boolean canceled;


		/**
		 * Constructor
		 * 
		 * @param toast
		 *            Toast for cancelling
		 */
		public CancelableToast(Toast toast, Context context) {
			super(context);
			this.wrapped = toast;
		}


		@Override
		public void show() {
			wrapped.show();
		}


		@Override
		public void cancel() {
			canceled = true;
			wrapped.cancel();
		}


		@Override
		public void setView(View view) {
			wrapped.setView(view);
		}


		@Override
		public View getView() {
			return wrapped.getView();
		}


		@Override
		public void setDuration(int duration) {
			wrapped.setDuration(duration);
		}


		@Override
		public int getDuration() {
			return wrapped.getDuration();
		}


		@Override
		public void setMargin(float horizontalMargin, float verticalMargin) {
			wrapped.setMargin(horizontalMargin, verticalMargin);
		}


		@Override
		public float getHorizontalMargin() {
			return wrapped.getHorizontalMargin();
		}


		@Override
		public float getVerticalMargin() {
			return wrapped.getVerticalMargin();
		}


		@Override
		public void setGravity(int gravity, int xOffset, int yOffset) {
			wrapped.setGravity(gravity, xOffset, yOffset);
		}


		@Override
		public int getGravity() {
			return wrapped.getGravity();
		}


		@Override
		public int getXOffset() {
			return wrapped.getXOffset();
		}


		@Override
		public int getYOffset() {
			return wrapped.getYOffset();
		}


		@Override
		public void setText(int resId) {
			wrapped.setText(resId);
		}


		@Override
		public void setText(CharSequence s) {
			wrapped.setText(s);
		}
		

		/**
		 * See if Toast is cancelled
		 * 
		 * @return boolean indicating whether Toast is cancelled
		 */
		public boolean isCanceled() {
			return canceled;
		}
	}

}
