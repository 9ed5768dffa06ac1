/*
 * Stands in for s1.g, the shipped build's MaterialShapeDrawable: a shape filled with one colour.
 * d is its state: d.a the shape (its corner sizes), d.b the fill. setShapeAppearanceModel changes
 * the shape and k the fill, each leaving the other as it is. It draws nothing until it has a fill.
 */
package s1;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class g extends Drawable {

    public final State d = new State();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    public final void setShapeAppearanceModel(j_2 shape) {
        this.d.a = shape;
        invalidateSelf();
    }

    public final void k(ColorStateList fill) {
        this.d.b = fill;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        ColorStateList fill = this.d.b;
        if (fill == null) {
            return;
        }
        int color = fill.getColorForState(getState(), fill.getDefaultColor());
        this.paint.setColor(color);
        this.paint.setAlpha(Color.alpha(color) * this.alpha / 255);
        RectF bounds = new RectF(getBounds());
        float side = Math.min(bounds.width(), bounds.height());
        j_2 shape = this.d.a;
        float topLeft = shape.e.a * side;
        float topRight = shape.f.a * side;
        float bottomRight = shape.g.a * side;
        float bottomLeft = shape.h.a * side;
        Path path = new Path();
        path.addRoundRect(bounds, new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        canvas.drawPath(path, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The drawable's state: its shape a and fill b.
     */
    public static final class State {
        public j_2 a = new j_2();
        public ColorStateList b;
    }
}
