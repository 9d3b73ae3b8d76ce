/*
 * Base activity whose onCreate runs a fixed sequence: on Android 8.0 it resets the fixed
 * orientation of translucent or floating windows, then calls the platform onCreate, raises the
 * shared activity count through onPreCreate, inflates the subclass layout, and applies the status
 * bar, transparent title bar, title bar padding and portrait settings. Subclasses supply the
 * layout and a log tag, and may turn off the immersive and title bar steps by overriding their
 * flags. Creation and destruction each log the live activity count under that tag. If the layout
 * has back_image or title_text, the first finishes the activity and the second shows the activity
 * title.
 */
package util.android.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evdavan.aio.App;
import com.evdavan.aio.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;

public abstract class CommonActivity extends AppCompatActivity {

	public static final String TAG = "CommonActivity";

	/**
	 * Reacts only to the view with id back_image; clicks from any other view it is attached to do
	 * nothing.
	 */
	private final View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_image) {
				finish();
			}
		}
	};

	/** Resets the activity's fixed screen orientation through reflection on mActivityInfo. */
	private boolean fixOrientation() {
		// Any reflection failure is printed and yields false, leaving the orientation as it was;
		// onCreate does not act on the result.
		try {
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo o = (ActivityInfo) field.get(this);
			o.screenOrientation = -1;
			field.setAccessible(false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void initImmersive() {
		StatusBarHelper.makeStatusBarTransparent(this);
	}

	/**
	 * Shared by every onCreate call of this instance; it only pads the content view by the
	 * measured title bar height.
	 */
	private final TitleBarHelper mTitleBar = new TitleBarHelper();

	protected boolean enableTitleBar() {
		return true;
	}

	protected boolean enableTransparentTitleBar() {
		return true;
	}

	private void initTransparentTitleBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.transparent_drawable));
		}
	}

	@LayoutRes
	protected abstract int getContentViewLayoutRes();

	protected boolean enableImmersiveMode() {
		return true;
	}

	private boolean enablePortrait() {
		return true;
	}

	protected Context getContext() {
		return getApplicationContext();
	}

	/** Asks the hidden ActivityInfo#isTranslucentOrFloating whether the window theme is translucent or floating. */
	private boolean isTranslucentOrFloating() {
		boolean result = false;
		try {
			// Reads the platform's internal Window styleable array; if it or the hidden method
			// cannot be reached, the exception is printed and the result stays false.
			int[] styleableRes = (int[]) Class
					.forName("com.android.internal.R$styleable")
					.getField("Window")
					.get(null);

			final TypedArray ta = obtainStyledAttributes(styleableRes);
			try {
				Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
						TypedArray.class);
				m.setAccessible(true);
				result = (boolean) m.invoke(null, ta);
				m.setAccessible(false);
			} finally {
				// Recycled in finally so the typed array is released even when the reflective call
				// throws.
				ta.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Publishes the application object in a static field before any other setup runs.
		App.application = getApplication();

		// Only API level 26 exactly takes this path; other versions skip the reflective checks
		// entirely.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			if (isTranslucentOrFloating()) {
				boolean result = fixOrientation();
			}
		}

		// Runs after the orientation reset, so the platform's creation already sees the adjusted
		// ActivityInfo.
		super.onCreate(savedInstanceState);
		// Subclasses overriding onPreCreate must call super, or the count will no longer balance
		// against the decrement in onPostDestroy.
		onPreCreate(savedInstanceState);
		setContentView(getContentViewLayoutRes());
		if (enableImmersiveMode()) {
			initImmersive();
		}
		if (enableTransparentTitleBar()) {
			initTransparentTitleBar();
		}
		if (enableTitleBar()) {
			// Needs the content view from setContentView above; its top padding becomes the gap
			// between the status bar and the content.
			mTitleBar.applyPadding(getActivity(), getWindow().getDecorView().findViewById(android.R.id.content));
		}
		if (enablePortrait()) {
			// Goes through the override below, so on Android 8.0 a translucent or floating window
			// drops this request.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (enableCrashnalyticsLog()) {
			// Logged after the increment, so the first activity created logs "onCreate 1".
			FirebaseEventUtil.logMessage(getTag(), "onCreate " + ActivityCounter.count);
		}

		// Both views are optional; layouts without these ids simply skip the wiring.
		ImageView backImage = findViewById(R.id.back_image);
		if (backImage != null) {
			backImage.setOnClickListener(mOnClick);
		}
		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(getTitle());
		}
	}

	protected void onPreCreate(Bundle savedInstanceState) {
		++ActivityCounter.count;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean enableCrashnalyticsLog() {
		return true;
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	protected abstract String getTag();

	protected Activity getActivity() {
		return this;
	}

	protected void onPostDestroy() {
		// Mirrors the increment in onPreCreate; closing the last of one activity takes the count
		// from 1 to 0 and logs "onDestroy 0".
		--ActivityCounter.count;
		if (enableCrashnalyticsLog()) {
			FirebaseEventUtil.logMessage(getTag(), "onDestroy " + ActivityCounter.count);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the platform teardown, so the count drops only once destruction has
		// completed.
		onPostDestroy();
	}

	/** Ignores orientation requests from translucent or floating activities on Android 8.0. */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
			return;
		}
		super.setRequestedOrientation(requestedOrientation);
	}
}
