/*
 * Abstract layout that inflates its own children, paints itself with a white shape drawable and
 * re-posts one shared runnable whenever a child is added or removed. The runnable is removed
 * before each post, so a burst of child changes runs it only once. Subclasses supply f, which runs
 * once inflation is done. setBackgroundColor tints the shape drawable instead of replacing it, so
 * the corner shape survives colour changes.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import s1.j_2;

public abstract class e_2 extends ConstraintLayout {

    public final s1.g u;
    public int t;
    public final C0.a_2 s;

    public e_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 2130903756);
        LayoutInflater.from(context).inflate(2131427387, this);
        s1.g background = new s1.g();
        this.u = background;
        // The same 0.5 corner size goes on all four corners of a copy of the drawable's current
        // shape.
        s1.h_2 cornerSize = new s1.h_2(0.5f);
        j_2 shapeBuilder = background.d.a.e();
        shapeBuilder.e = cornerSize;
        shapeBuilder.f = cornerSize;
        shapeBuilder.g = cornerSize;
        shapeBuilder.h = cornerSize;
        background.setShapeAppearanceModel(shapeBuilder.a());
        background.k(ColorStateList.valueOf(Color.WHITE));
        setBackground(this.u);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Y0.a_2.t, 2130903756, 0);
        // Attribute index 0 gives a pixel size kept in t, or 0 when the attribute is unset.
        this.t = typedArray.getDimensionPixelSize(0, 0);
        // A single runnable instance is kept so that removeCallbacks can find and cancel a pending
        // post.
        this.s = new C0.a_2(8, this);
        typedArray.recycle();
    }

    @Override
    public final void addView(View view, int i, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, i, layoutParams);
        // A child without an ID gets a generated one, so every child can be
        // referred to by ID.
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        Handler handler = getHandler();
        // Without a handler the view is not attached yet, and nothing is posted.
        if (handler != null) {
            C0.a_2 layoutRunnable = this.s;
            handler.removeCallbacks(layoutRunnable);
            handler.post(layoutRunnable);
        }
    }

    public abstract void f();

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        f();
    }

    @Override
    public final void onViewRemoved(View view) {
        super.onViewRemoved(view);
        Handler handler = getHandler();
        if (handler != null) {
            C0.a_2 layoutRunnable = this.s;
            handler.removeCallbacks(layoutRunnable);
            handler.post(layoutRunnable);
        }
    }

    @Override
    public final void setBackgroundColor(int i) {
        // Only the drawable's tint changes, so the shape stays in place.
        this.u.k(ColorStateList.valueOf(i));
    }
}
