/*
 * Samples one engine variable through HhcNative once a second while the screen is resumed, and
 * plots the most recent values in TrendView, which is the whole content view. onResume starts a
 * self-rescheduling loop on a Handler made on the main thread, and onPause removes it, so no
 * samples are taken while paused. The view uses the engine's trend range when one is given;
 * otherwise it scales to the samples it holds.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

/**
 * Trend of one read-only variable (extra "varId"): its value is sampled each second and drawn
 * against the variable's trend range.
 */
public class VarTrendActivity extends MyBaseActivity {

    private static final int SAMPLE_PERIOD = 1000;

    private int mVarId;
    private TrendView mTrendView;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpFinishes();

        // The starting intent must carry extras. A missing varId key reads as 0.
        mVarId = getIntent().getExtras().getInt("varId");
        setTitle(HhcNative.getLabel(mVarId));

        mTrendView = new TrendView(this);
        mTrendView.setUnit(HhcNative.getVarUnit(mVarId));

        // A failed call or an empty range leaves the view scaling to the samples
        MitVarTrendRange range = new MitVarTrendRange();
        // A zero return is taken as success. The lower < upper check also keeps an equal range,
        // such as 5 to 5, from making upper - lower zero in onDraw.
        if (HhcNative.getVarTrendRange(mVarId, range) == 0 && range.lowerRange < range.upperRange) {
            mTrendView.setRange(range.lowerRange, range.upperRange);
        }

        setContentView(mTrendView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post takes the first sample at once; each run then schedules the next one.
        mHandler.post(mSampleRunnable);
    }

    @Override
    protected void onPause() {
        // Removing the callback breaks the rescheduling chain; without this, sampling would go on
        // after the screen leaves the foreground.
        mHandler.removeCallbacks(mSampleRunnable);
        super.onPause();
    }

    private Runnable mSampleRunnable = new Runnable() {
        @Override
        public void run() {
            // A null value also lands in the catch, because trim throws.
            String value = HhcNative.getVarValue(mVarId);
            try {
                mTrendView.addSample(Float.parseFloat(value.trim()));
            } catch (Exception e) {
                // not a number (yet): skip this sample
            }
            // Rescheduled even after a skipped sample, so the loop keeps going.
            mHandler.postDelayed(this, SAMPLE_PERIOD);
        }
    };


    /**
     * Axes, range labels, the last MAX_SAMPLES samples as a polyline and the latest value.
     */
    static class TrendView extends View {
        /**
         * Also sets the x step: the plot width is split into MAX_SAMPLES - 1 gaps, so a buffer
         * that is not yet full only fills the left part of the plot.
         */
        private static final int MAX_SAMPLES = 60;

        private ArrayList<Float> mSamples = new ArrayList<Float>();
        private boolean mHasRange = false;
        private float mLower;
        private float mUpper;
        private String mUnit = "";

        private Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public TrendView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;

            mAxisPaint.setColor(Color.DKGRAY);
            mAxisPaint.setStrokeWidth(density);

            mLinePaint.setColor(Color.BLUE);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(2 * density);

            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(14 * density);

            setBackgroundColor(Color.WHITE);
        }

        public void setRange(float lower, float upper) {
            mLower = lower;
            mUpper = upper;
            mHasRange = true;
            invalidate();
        }

        public void setUnit(String unit) {
            mUnit = (unit == null) ? "" : unit;
        }

        public void addSample(float value) {
            mSamples.add(value);
            if (mSamples.size() > MAX_SAMPLES) {
                // Dropping index 0 removes the oldest sample, so at most 60 are kept and the line
                // scrolls left as new ones arrive.
                mSamples.remove(0);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float lower = mLower;
            float upper = mUpper;
            if (!mHasRange) {
                // No range from the engine: use the samples' min/max
                if (mSamples.isEmpty()) {
                    lower = 0;
                    upper = 1;
                } else {
                    lower = upper = mSamples.get(0);
                    for (float v : mSamples) {
                        lower = Math.min(lower, v);
                        upper = Math.max(upper, v);
                    }
                    // A flat series, for example all 3.0, becomes the range 2.0 to 4.0, so the
                    // divisor upper - lower is never zero.
                    if (lower >= upper) {
                        lower -= 1;
                        upper += 1;
                    }
                }
            }

            String upperText = String.valueOf(upper);
            String lowerText = String.valueOf(lower);
            float textHeight = mTextPaint.getTextSize();
            // The left margin fits the wider of the two range labels plus half a text height.
            float left = Math.max(mTextPaint.measureText(upperText), mTextPaint.measureText(lowerText))
                    + textHeight / 2;
            // top leaves room above the plot for the latest-value text, which sits at 1.5 text
            // heights.
            float top = textHeight * 2.5f;
            float right = getWidth() - textHeight / 2;
            float bottom = getHeight() - textHeight;

            // Latest value and unit
            if (!mSamples.isEmpty()) {
                canvas.drawText(mSamples.get(mSamples.size() - 1) + " " + mUnit, left, textHeight * 1.5f, mTextPaint);
            }

            // Axes and range labels
            canvas.drawLine(left, top, left, bottom, mAxisPaint);
            canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
            canvas.drawText(upperText, 0, top + textHeight / 2, mTextPaint);
            canvas.drawText(lowerText, 0, bottom, mTextPaint);

            // The axes and labels are drawn even without samples. Plotting also stops when the
            // view is too small to give a plot area of positive size.
            if (mSamples.isEmpty() || right <= left || bottom <= top) {
                return;
            }

            // Polyline, values clamped to the range
            float stepX = (right - left) / (MAX_SAMPLES - 1);
            Path path = new Path();
            for (int i = 0; i < mSamples.size(); i++) {
                float v = Math.max(lower, Math.min(upper, mSamples.get(i)));
                float x = left + i * stepX;
                // Worked example: range 0 to 100, top 35, bottom 500, value 25 gives y = 500 -
                // 0.25 * 465 = 383.75.
                float y = bottom - (v - lower) / (upper - lower) * (bottom - top);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, mLinePaint);
            // The latest point is marked, so a single sample shows too
            float last = Math.max(lower, Math.min(upper, mSamples.get(mSamples.size() - 1)));
            // The marker uses mTextPaint, which has the default fill style, so it is a solid black
            // dot with a radius of 1.5 line widths.
            canvas.drawCircle(left + (mSamples.size() - 1) * stepX,
                    bottom - (last - lower) / (upper - lower) * (bottom - top),
                    mLinePaint.getStrokeWidth() * 1.5f, mTextPaint);
        }
    }
}
