/*
 * Robolectric tests for three time-picker pieces: a_2 watching an EditText and writing into a
 * ChipTextInputComboView, c_2 as the accessibility delegate for labels kept in a ClockFaceView's z
 * list, and a Group subclass of e_2 whose background is its u drawable. The delegate test turns an
 * accessibility click into touches recorded by a View that keeps copies of them. The drawing test
 * renders the background into a bitmap under native graphics and reads pixels, then counts layout
 * requests after a burst of child changes.
 */
package com.google.android.material.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.peltefen.cafe.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TimePickerPiecesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chipShowsTheFormattedTextAndZeroZeroForEmptyInput() {
        ChipTextInputComboView combo = new ChipTextInputComboView(context);
        EditText field = new EditText(context);
        // Every setText below reaches the combo's d view through this watcher.
        field.addTextChangedListener(new a_2(combo));

        // A single digit is expected to be padded to two; empty text and non-digit text both show
        // 00.
        field.setText("7");
        assertEquals("07", combo.d.getText().toString());
        field.setText("");
        assertEquals("00", combo.d.getText().toString());
        field.setText("ab");
        assertEquals("00", combo.d.getText().toString());
    }

    @Test
    public void labelDelegateLinksLabelsAndTurnsAClickIntoATouchOnTheFace() {
        List<MotionEvent> touches = new ArrayList<>();
        // MotionEvent.obtain(event) duplicates each event, so the recorded values stay valid if
        // the sender recycles the original.
        View hand = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touches.add(MotionEvent.obtain(event));
                return true;
            }
        };
        ClockFaceView face = new ClockFaceView(hand);
        for (int i = 0; i < 3; i++) {
            TextView label = new TextView(context);
            label.setTag(R.id.clock_label_index, i);
            // Labels sit side by side, 40 px wide, spanning y 10 to 50: label 0 covers x 0 to 40,
            // label 1 covers 40 to 80 and label 2 covers 80 to 120.
            label.layout(40 * i, 10, 40 * i + 40, 50);
            face.z.add(label);
        }
        c_2 delegate = new c_2(face);

        AccessibilityNodeInfo first = AccessibilityNodeInfo.obtain();
        delegate.onInitializeAccessibilityNodeInfo((View) face.z.get(0), AccessibilityNodeInfoCompat.wrap(first));
        // The first label has no traversal-after node. The third is expected to follow the second
        // and report column 2.
        assertNull(first.getTraversalAfter());
        AccessibilityNodeInfo third = AccessibilityNodeInfo.obtain();
        delegate.onInitializeAccessibilityNodeInfo((View) face.z.get(2), AccessibilityNodeInfoCompat.wrap(third));
        assertEquals(AccessibilityNodeInfo.obtain((View) face.z.get(1)), third.getTraversalAfter());
        assertEquals(2, third.getCollectionItemInfo().getColumnIndex());
        assertTrue(third.isClickable());
        assertTrue(third.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));

        // Clicking label 1 should send a down and then an up to the hand at the label's centre: x
        // = (40 + 80) / 2 = 60 and y = (10 + 50) / 2 = 30.
        assertTrue(delegate.performAccessibilityAction((View) face.z.get(1), AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(60f, touches.get(1).getX(), 0f);
        assertEquals(30f, touches.get(1).getY(), 0f);
    }

    /**
     * Counts requestLayout calls, so the test can tell how many layout requests a burst of child
     * changes causes.
     */
    static final class Group extends e_2 {
        int layoutRequests;

        Group(Context context) {
            super(context, null);
        }

        @Override
        public void f() {
        }

        @Override
        public void requestLayout() {
            super.requestLayout();
            layoutRequests++;
        }
    }

    /**
     * Bounds match the 100 by 40 bitmap, so the drawable covers every pixel that can be sampled.
     */
    private static int pixelAt(s1.g drawable, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 40);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radialGroupTintsItsShapeAndLaysOutOnceForABurstOfChildChanges() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Group group = new Group(activity);
        // Before any colour is set, the background is the u drawable and is white at the centre.
        assertSame(group.u, group.getBackground());
        assertEquals(Color.WHITE, pixelAt(group.u, 50, 20));

        // Setting a colour is expected to keep the same drawable and tint it. The top-left corner
        // lies outside the drawn shape, so it stays transparent.
        group.setBackgroundColor(Color.RED);
        assertSame(group.u, group.getBackground());
        assertEquals(Color.RED, pixelAt(group.u, 50, 20));
        assertEquals(Color.TRANSPARENT, pixelAt(group.u, 0, 0));

        // Attaching and idling first flushes the layout that attaching causes, so only later
        // requests are counted.
        activity.setContentView(group);
        shadowOf(Looper.getMainLooper()).idle();
        View last = null;
        for (int i = 0; i < 3; i++) {
            last = new View(activity);
            group.addView(last);
        }
        // Three views are added and the last removed; that view is expected to have been given an
        // id.
        group.removeView(last);
        assertTrue(last.getId() != View.NO_ID);
        // The counter is reset after the four child changes, so the single request expected comes
        // from running the queued work.
        group.layoutRequests = 0;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, group.layoutRequests);
    }
}
