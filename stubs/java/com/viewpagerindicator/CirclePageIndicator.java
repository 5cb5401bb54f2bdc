/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator (the library is not available here as a
 * jar): a view, made from XML, that follows a ViewPager and draws one circle per page, the current
 * page's filled with the fill colour, the others with the page colour, each with a stroke.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(final Context context, final AttributeSet attrs) {
        // XML attributes are not read, unlike the library, so the radius stays 0 and onDraw draws
        // nothing until setRadius is called.
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setPageColor(final int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(final int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(final int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(final float width) {
        strokePaint.setStrokeWidth(width);
        requestLayout();
        invalidate();
    }

    /**
     * The pager must have its adapter already.
     */
    public void setViewPager(final ViewPager pager) {
        viewPager = pager;
        // Unlike the library, a pager without an adapter is not rejected here, and calling this
        // again adds the listener again.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    private int getPageCount() {
        return viewPager == null ? 0 : viewPager.getAdapter().getCount();
    }

    /**
     * Circles are 2 radii wide with one radius between them.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int count = getPageCount();
        final float stroke = strokePaint.getStrokeWidth();
        final float circles = count == 0 ? 0 : (3 * count - 1) * radius + stroke;
        final int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + circles);
        final int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0 || radius <= 0) {
            return;
        }
        final float step = 3 * radius;
        final float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            final float centerX = left + i * step;
            canvas.drawCircle(centerX, centerY, radius, i == currentPage ? fillPaint : pagePaint);
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(centerX, centerY, radius, strokePaint);
            }
        }
    }
}
