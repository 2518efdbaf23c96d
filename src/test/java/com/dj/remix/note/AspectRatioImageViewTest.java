/*
 * Measures AspectRatioImageView under Robolectric. Each test builds the view from an attribute
 * set, puts it in a FrameLayout with a given id as the activity's content, measures it with
 * AT_MOST specs and compares the result as "WxH".
 */
package com.dj.remix.note;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * The activity is set up and visible, so setContentView gives the ancestor real layout params.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

	/** A view inflated from an AttributeSet of its own attrs, in an ancestor of 1000x800 px, with a drawable. */
	private AspectRatioImageView view(String adjust, String ratio, int ancestorId, int drawableWidth, int drawableHeight) {
		// The ancestor attribute always names tracks, so the ancestorId passed in decides whether
		// the FrameLayout is the one the view looks for; one ratio value serves both width and
		// height.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio)
				.addAttribute(R.attr.ancestor, "@com.dj.remix.note:id/tracks")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);

		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(ancestorId);
		ancestor.addView(view);
		activity.setContentView(ancestor, new FrameLayout.LayoutParams(1000, 800));
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void bothFlagsFitTheDrawableInsideTheRoom() {
		AspectRatioImageView view = view("width|height", "1", R.id.tracks, 200, 100);
		view.setPadding(10, 10, 10, 10);
		// Padding 10 leaves a room of 400x300. A 200x100 drawable at 2:1 is limited by the width,
		// 400x200, and the padding is added back for 420x220.
		assertEquals("420x220", measure(view, 420, 320));

		// In a vertical scroll container the height is UNSPECIFIED, of size 0: only the width limits.
		view.measure(MeasureSpec.makeMeasureSpec(420, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("420x220", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void oneFlagDerivesTheOtherSideFromTheDrawableRatio() {
		// Width flag: a width of 300 gives 300*400/600 = 200 for the height. Height flag: a height
		// of 200 gives 200*600/400 = 300 for the width.
		assertEquals("300x200", measure(view("width", "1", R.id.tracks, 600, 400), 300, 1000));
		assertEquals("300x200", measure(view("height", "1", R.id.tracks, 600, 400), 1000, 200));
	}

	@Test
	public void ancestorCapsTheRoomAtItsRatioLessPadding() {
		AspectRatioImageView view = view("width|height", "0.5", R.id.tracks, 200, 100);
		view.setPadding(10, 10, 10, 10);
		// The 1000x800 ancestor at ratio 0.5 caps the room at 500x400. Less padding that is
		// 480x380, the 2:1 drawable fits at 480x240, and with padding added back it is 500x260.
		assertEquals("500x260", measure(view, 2000, 2000));

		// No ancestor of that id, up to the window: the room stays as given.
		AspectRatioImageView unmatched = view("width|height", "0.5", R.id.track_info, 200, 100);
		unmatched.setPadding(10, 10, 10, 10);
		// Room 1000x2000 less padding is 980 wide, the height is 490, and with padding 1000x510.
		assertEquals("1000x510", measure(unmatched, 1000, 2000));

		AspectRatioImageView sizeless = view("width|height", "0.5", R.id.tracks, 200, 100);
		// A ColorDrawable has no intrinsic size, so there is no ratio to keep, and the view must
		// measure as a plain ImageView does.
		sizeless.setImageDrawable(new ColorDrawable());
		ImageView plain = new ImageView(activity);
		plain.setImageDrawable(new ColorDrawable());
		plain.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
		assertEquals(plain.getMeasuredWidth() + "x" + plain.getMeasuredHeight(), measure(sizeless, 2000, 2000));
	}
}
