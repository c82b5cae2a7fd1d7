/*
 * Square view group whose child ImageViews are created and placed from a template. Each template
 * is a flat list with four numbers per cell, in sixths of the side. onMeasure makes the view the
 * largest square that the width and height allow and sizes each cell exactly. onLayout then places
 * the cells in child order, which only works while the child count matches the template's cell
 * count.
 */
package com.example.magictools.collagelayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A collage template: one ImageView cell per picture, laid out in a square. Templates 0..12 are
 * given as cells in sixths of the side (left, top, right, bottom).
 */
public class CollageLayout extends ViewGroup {
    /**
     * Every row has a multiple of four entries; template 0, for example, holds two full-height
     * cells, the left half from 0 to 3 and the right half from 3 to 6.
     */
    static final int[][] TEMPLATES = {
            {0, 0, 3, 6, 3, 0, 6, 6},
            {0, 0, 6, 3, 0, 3, 6, 6},
            {0, 0, 3, 6, 3, 0, 6, 3, 3, 3, 6, 6},
            {0, 0, 6, 3, 0, 3, 3, 6, 3, 3, 6, 6},
            {0, 0, 2, 6, 2, 0, 4, 6, 4, 0, 6, 6},
            {0, 0, 3, 3, 3, 0, 6, 3, 0, 3, 3, 6, 3, 3, 6, 6},
            {0, 0, 6, 4, 0, 4, 2, 6, 2, 4, 4, 6, 4, 4, 6, 6},
            {0, 0, 2, 2, 0, 2, 2, 4, 0, 4, 2, 6, 2, 0, 6, 6},
            {0, 0, 3, 3, 3, 0, 6, 3, 0, 3, 2, 6, 2, 3, 4, 6, 4, 3, 6, 6},
            {0, 0, 3, 2, 3, 0, 6, 2, 0, 2, 3, 4, 3, 2, 6, 4, 0, 4, 3, 6, 3, 4, 6, 6},
            {0, 0, 2, 3, 2, 0, 4, 3, 4, 0, 6, 3, 0, 3, 2, 6, 2, 3, 4, 6, 4, 3, 6, 6},
            {0, 0, 2, 2, 2, 0, 4, 2, 4, 0, 6, 2, 0, 2, 2, 4, 2, 2, 4, 4, 4, 2, 6, 4, 0, 4, 2, 6, 2, 4, 4, 6, 4, 4, 6, 6},
            {0, 0, 6, 2, 0, 2, 6, 4, 0, 4, 6, 6},
    };
    /** White gaps between the cells. */
    static final int GAP = 4;

    public final int templateId;

    public CollageLayout(Context context, int templateId) {
        super(context);
        this.templateId = templateId;
        addCells();
    }

    /** From a layout: template 0. */
    public CollageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.templateId = 0;
        addCells();
    }

    private void addCells() {
        setBackgroundColor(Color.WHITE);
        // There is one cell per four numbers, so template 11 gets 36 / 4 = 9 cells.
        for (int i = 0; i < TEMPLATES[templateId].length / 4; i++) {
            ImageView cell = new ImageView(getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setBackgroundColor(Color.LTGRAY);
            addView(cell);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no height limit, the height is taken to equal the width, so the square follows the
        // width.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : MeasureSpec.getSize(heightMeasureSpec);
        int side = Math.min(width, height);
        int[] cells = TEMPLATES[templateId];
        for (int i = 0; i < getChildCount(); i++) {
            // A cell spanning n sixths is n * side / 6 minus GAP; with a side of 600, a half-width
            // cell is 3 * 600 / 6 - 4 = 296 px.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec((cells[4 * i + 2] - cells[4 * i]) * side / 6 - GAP, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((cells[4 * i + 3] - cells[4 * i + 1]) * side / 6 - GAP, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int side = r - l;
        int[] cells = TEMPLATES[templateId];
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // Offsetting each cell's start by GAP / 2 while its size is GAP smaller leaves 2 px at
            // each outer edge and 4 px between neighbouring cells.
            int left = cells[4 * i] * side / 6 + GAP / 2;
            int top = cells[4 * i + 1] * side / 6 + GAP / 2;
            cell.layout(left, top, left + cell.getMeasuredWidth(), top + cell.getMeasuredHeight());
        }
    }
}
