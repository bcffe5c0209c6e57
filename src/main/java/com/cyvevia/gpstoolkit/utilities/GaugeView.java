package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevia.gpstoolkit.R;

//To create gauge view like speedometer
public class GaugeView extends LinearLayout {

    /* This specify process bar's background image */
    private int gaugeBackground;

    /* This specify the gauge image size */
    private int gaugeDiameter;

    /* This specify the needle part's background image */
    private int needleBackground;

    /* This specify the width of the needle part */
    private int needleWidth;

    /* This specify the height of the needle part */
    private int needleHeight;

    /* This specify the needle image's X position as offset of the top left corner of the layout */
    private int needleX;

    /* This specify the needle image's Y position as offset of the top left corner of the layout */
    private int needleY;

    /* This specify the needle image's X position as offset of the center of the gauge layout */
    private int needleDeltaX;

    /* This specify the needle image's Y position as offset of the center of the gauge layout */
    private int needleDeltaY;

    /* This specify current value set to gauge view */
    private float currentValue;

    /* This specify minimum value of the gauge view */
    private float minValue;

    /* This specify maximum value of the gauge view */
    private float maxValue;

    /* This specify current angle of the needle */
    private float currentAngle;

    /* This specify maximum angle limit of the gauge view */
    private float maxAngle;

    /* This specify minimum angle limit of the gauge view */
    private float minAngle;

    /* This specify the time taken to animate the needle towards a lower angle */
    private int releaseTime;

    /* This specify the time taken to animate the needle towards a higher angle */
    private int deflectTime;

    /* This specify the needle image's X position to the axis on which it rotate */
    private int pivotX;

    /* This specify the needle image's Y position to the axis on which it rotate */
    private int pivotY;

    /* This check the animation is in rotation or not */
    private boolean isAnimationEnd = true;

    /* This specify the angle the needle was last animated to */
    private float previousAngle;

    private int deltaXAxis;

    private int deltaYAxis;

    private LinearLayout layGPSDots;
    private boolean animateDeflect;

    private TextView txtAccuracy;
    private TextView lblGPS;
    private RelativeLayout gaugeBack;
    private ImageView gaugeNeedle,lowNeedle,highNeedle;
    float lowPreviousAngle =0,highPreviousAngle =0;
    private int pivotXLimit,pivotYLimit;

    /**
     * In the layout editor nothing is inflated and initView is skipped, so the child views stay
     * null and every field keeps its Java default.
     */
    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.gauge_layout, this);
            initView();
        }

    }

    /* This method automatically calls to initialize all the fields */
    private void initView() {
        // Defaults give a value range of 0..100 mapped onto 0..360 degrees, with zero animation
        // times, until the setters change them.
        this.gaugeBackground = 0;
        this.needleBackground = 0;
        this.gaugeDiameter = 0;
        this.needleWidth = 0;
        this.needleHeight = 0;
        this.needleX = 0;
        this.needleY = 0;
        this.needleDeltaX = 0;
        this.needleDeltaY = 0;
        this.currentValue = 0;
        this.minValue = 0;
        this.maxValue = 100;
        this.currentAngle = 0;
        this.minAngle = 0;
        this.maxAngle = 360;
        this.deflectTime = 0;
        this.releaseTime = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.previousAngle = 0;
        this.deltaXAxis = 0;
        this.deltaYAxis = 0;
        this.animateDeflect=true;

        this.txtAccuracy = findViewById(R.id.txtAccuracy);
        this.lblGPS = findViewById(R.id.lblGPS);
        this.layGPSDots = findViewById(R.id.layGPSDots);
        this.gaugeNeedle = findViewById(R.id.gaugeNeedleLay);
        this.lowNeedle = findViewById(R.id.lowNeedle);
        this.highNeedle = findViewById(R.id.highNeedle);
        this.gaugeBack = findViewById(R.id.gaugeFrame);

        // needleBackground is 0 here, so this clears any background the layout gave the needle
        // rather than setting one.
        gaugeNeedle.setBackgroundResource(needleBackground);
        // Keeps the main needle drawn above its sibling views.
        gaugeNeedle.bringToFront();
    }

    /**
     * This method set Gauge view background from drawable resource
     *
     * @param resource
     */
    public void setGaugeBackgroundResource(int resource) {
        this.gaugeBackground = resource;
        // Clearing first forces the background to be reapplied; View.setBackgroundResource returns
        // early when given the id it already holds.
        gaugeBack.setBackgroundResource(0);
        gaugeBack.setBackgroundResource(this.gaugeBackground);
        gaugeBack.refreshDrawableState();
    }

    /**
     * @param diameter Set the width and height of the gauge frame
     */
    public void setDiameter(int diameter) {
        this.gaugeDiameter = diameter;
        // The frame is always square, with both sides equal to the diameter.
        gaugeBack.setLayoutParams(new LayoutParams(this.gaugeDiameter, this.gaugeDiameter));
    }

    /**
     * This method set needle view of background of the gauge view in the drawable resource
     *
     * @param resource
     */
    public void setNeedleBackgroundResource(int resource) {
        this.needleBackground = resource;
        gaugeNeedle.setBackgroundResource(resource);
    }

    /**
     * When we change the dashboard image layout this will be used to resize the gauges
     *
     * @param scale: factor applied to the needles and labels
     */
    public void resizeNeedleWithScale(float scale) {
        // Scales the current sizes, so repeated calls compound: 0.5 twice leaves a quarter. The
        // int cast truncates each result.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) gaugeNeedle.getLayoutParams();
        params1.width = (int)(params1.width * scale);
        params1.height = (int)(params1.height * scale);
        gaugeNeedle.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) lowNeedle.getLayoutParams();
        params2.width = (int)(params2.width * scale);
        params2.height = (int)(params2.height * scale);
        lowNeedle.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) highNeedle.getLayoutParams();
        params3.width = (int)(params3.width * scale);
        params3.height = (int)(params3.height * scale);
        highNeedle.setLayoutParams(params3);

        // The pivot is taken from highNeedle's new size.
        this.pivotX = params3.width/2;
        this.pivotY = params3.height/2;

        // setScale changes only drawing, so the labels keep their layout size and scale about
        // their own centre.
        txtAccuracy.setScaleX(scale);
        txtAccuracy.setScaleY(scale);

        lblGPS.setScaleX(scale);
        lblGPS.setScaleY(scale);

        layGPSDots.setScaleX(scale);
        layGPSDots.setScaleY(scale);
    }

    /**
     * Level n selects the first n dots. Zero or less selects none, and a level at or above the
     * child count selects all.
     */
    public void setAccuracyLevel(int level){

        for(int i = 0; i < layGPSDots.getChildCount(); i++){
            layGPSDots.getChildAt(i).setSelected(level > i);
        }
    }

    public void setAccuracy(CharSequence accuracy){
        txtAccuracy.setText(accuracy);
    }

    /**
     * This function use to create small needle over image to take it's axis to it's freehand motion.
     *
     * @param needleWidth  : Width of the needle
     * @param needleHeight : Height of the needle
     * @param deltaX       : X offset from the center of the gauge
     * @param deltaY       : Y offset from the center of the gauge
     */
    public void createNeedle(int needleWidth, int needleHeight, int deltaX, int deltaY) {
        this.needleWidth = needleWidth;
        this.needleHeight = needleHeight;
        this.needleDeltaX = deltaX;
        this.needleDeltaY = deltaY;

        // Centres the needle horizontally on the gauge centre plus deltaX. For example, left 0,
        // diameter 200, deltaX 0 and width 20 give x = 90. Needs setDiameter first and a laid-out
        // frame, otherwise the diameter and getLeft are 0.
        this.needleX = (this.gaugeBack.getLeft() + this.gaugeDiameter / 2 + this.needleDeltaX - this.needleWidth / 2);
        // Height is not subtracted, so y marks the needle's top edge, deltaY below the centre.
        this.needleY = (this.gaugeBack.getTop() + this.gaugeDiameter / 2 + this.needleDeltaY);

        // These positions are only stored for the getters; the needle view itself is resized but
        // not moved.
        this.pivotX = needleWidth / 2;
        this.pivotY = needleHeight / 2;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) gaugeNeedle.getLayoutParams();
        params1.width = this.needleWidth;
        params1.height = this.needleHeight;
        gaugeNeedle.setLayoutParams(params1);
    }

    /**
     * To remove the reference point image when it's component of the gauge view
     */
    public void removeReferenceBackground() {
        gaugeBack.setBackgroundResource(gaugeBackground);
    }

    /**
     * Set current value, this moves the pointer to that particular position using angle
     *
     * @param value
     */
    public void setCurrentValue(float value) {
        if (value > maxValue) {
            this.currentValue = maxValue;
        } else if (value < minValue) {
            this.currentValue = minValue;
        } else {
            this.currentValue = value;
        }
        // Linear map from the value range onto the angle range; with the defaults, 25 maps to 25 *
        // 360 / 100 = 90 degrees. Requires maxValue > minValue, because the map divides by their
        // difference.
        currentAngle = (currentValue - minValue) * (maxAngle - minAngle) / (maxValue - minValue) + minAngle;
        setCurrentAngle(currentAngle);
    }

    /**
     * This method to set minimum and maximum value
     *
     * @param min the minimum value of this view
     * @param max the maximum value of this view, must be larger than min
     */
    public void setValueRange(float min, float max) {
        // The bounds are stored as given and are not checked against each other.
        this.minValue = min;
        this.maxValue = max;
    }

    public void setAngleRange(float min, float max) {
        // Angles are clamped to 0..360, but min is not checked against max.
        if (max > 360) {
            max = 360;
        }

        if (min < 0) {
            min = 0;
        }

        this.minAngle = min;
        this.maxAngle = max;
    }

    /**
     * This call back method to make animation for speedometer enable
     */
    public void enableAnimation() {
        // Lets the next setCurrentAngle start a rotation even if one is still running.
        isAnimationEnd = true;
    }

    /**
     * Set speedometer needle position using angle
     *
     * @param angle
     */
    public void setCurrentAngle(float angle) {
        if (angle > maxAngle) {
            currentAngle = maxAngle;
        } else if (angle < minAngle) {
            currentAngle = minAngle;
        } else {
            currentAngle = angle;
        }

        // Only one rotation runs at a time. While it runs, only the target is stored;
        // onAnimationEnd then continues towards it.
        if (isAnimationEnd) {
            if (previousAngle != currentAngle)
                animateNeedle(currentAngle);
        }

    }


    /**
     * The parameter shadows the field, so the listener compares the angle this run aimed at with
     * the latest target.
     */
    private void animateNeedle(final float currentAngle) {
        isAnimationEnd = false;

        // Starts from the last completed angle, not from wherever an interrupted rotation had
        // reached.
        RotateAnimation rotate = new RotateAnimation(previousAngle, currentAngle, pivotX, pivotY);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The needle counts as being at this angle only once the rotation completes.
                previousAngle = currentAngle;
                isAnimationEnd = true;
                // the target changed while animating, so continue towards the latest angle
                if (currentAngle != GaugeView.this.currentAngle)
                    animateNeedle(GaugeView.this.currentAngle);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        // Moving up uses deflectTime and moving down uses releaseTime; setAnimationTime takes them
        // in that order.
        if (currentAngle > previousAngle) {
            rotate.setDuration(deflectTime);
        } else {
            rotate.setDuration(releaseTime);
        }
        if (!animateDeflect)
            rotate.setDuration(0);
        // A RotateAnimation does not change the view's own rotation, so fill-after is what holds
        // the needle at the end angle.
        rotate.setFillAfter(true);
        gaugeNeedle.startAnimation(rotate);
        gaugeNeedle.refreshDrawableState();
    }

    public void setLowNeedleVisibility(boolean visible) {
        // Alpha hides the needle but keeps its layout space, and its rotations keep running.
        lowNeedle.setAlpha(visible ? 1f : 0f);
    }

    public void setHighNeedleVisibility(boolean visible) {
        highNeedle.setAlpha(visible ? 1f : 0f);
    }

    public void setLowCurrentAngle(float angle) {
        // The lower bound is a fixed 50 rather than minAngle.
        if (angle > maxAngle) {
            angle = maxAngle;
        } else if (angle < 50) {
            angle = 50;
        }
        // The limit needles turn about pivotXLimit and pivotYLimit, which are 0 until
        // setPivotsToCenter runs.
        RotateAnimation rotate = new RotateAnimation(lowPreviousAngle, angle, pivotXLimit, pivotYLimit);
        final float finalAngle = angle;
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lowPreviousAngle = finalAngle;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Limit needles always use releaseTime, in both directions.
        rotate.setDuration(releaseTime);

        rotate.setFillAfter(true);
        lowNeedle.startAnimation(rotate);

        lowNeedle.refreshDrawableState();
    }

    public void setHighCurrentAngle(float hAngle) {
        if (hAngle > maxAngle) {
            hAngle = maxAngle;
        } else if (hAngle < 50) {
            hAngle = 50;
        }
        // Uses the same pivot as the low needle, measured from lowNeedle.
        RotateAnimation rotate = new RotateAnimation(highPreviousAngle, hAngle, pivotXLimit, pivotYLimit);
        final float finalAngle = hAngle;
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                highPreviousAngle = finalAngle;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rotate.setDuration(releaseTime);
        rotate.setFillAfter(true);
        highNeedle.startAnimation(rotate);
        highNeedle.refreshDrawableState();
    }

    /**
     * Set speedometer needle animation timing
     *
     * @param deflectTime
     * @param releaseTime
     */
    public void setAnimationTime(int deflectTime, int releaseTime) {
        this.releaseTime = releaseTime;
        this.deflectTime = deflectTime;
    }


    public void setPivotsToCenter() {
        // Reads measured sizes, so it must run after layout; before that getWidth and getHeight
        // are 0.
        pivotX = gaugeNeedle.getWidth() / 2;
        pivotY = gaugeNeedle.getHeight() / 2;

        pivotXLimit = lowNeedle.getWidth() / 2;
        pivotYLimit = lowNeedle.getHeight() / 2;
    }

    public float getCurrentAngle() {
        return this.currentAngle;
    }

    /**
     * This method get Gauge view background drawable resource
     *
     * @return : returns resource id
     */
    public int getGaugeBackgroundResource() {
        return this.gaugeBackground;
    }

    /**
     * @return : get the diameter of the gauge view
     */
    public int getDiameter() {
        return this.gaugeDiameter;
    }

    /**
     * This method get Gauge view needle part background drawable resource
     *
     * @return : returns resource id
     */
    public int getNeedleBackgroundResource() {
        return this.needleBackground;
    }

    /**
     * @return : get current value of the gauge view
     */
    public float getCurrentValue() {
        return this.currentValue;
    }

    /**
     * @return : get the width of the gauge needle
     */
    public int getNeedleWidth() {
        return this.needleWidth;
    }

    public int getNeedleHeight() {
        return this.needleHeight;
    }

    public int getNeedlePositionX() {
        return this.needleX;
    }

    public int getNeedlePositionY() {
        return this.needleY;
    }

    public int getNeedleAxisX() {
        return this.pivotX;
    }

    public int getNeedleAxisY() {
        return this.pivotY;
    }

    /**
     * @return : get minimum value of the gauge view
     */
    public float getMinValue() {
        return this.minValue;
    }

    /**
     * @return : get maximum value of the gauge view
     */
    public float getMaxValue() {
        return this.maxValue;
    }

    /**
     * @return : minimum angle of the gauge view
     */
    public float getMinAngle() {
        return this.minAngle;
    }

    /**
     * @return : maximum angle of the gauge view
     */
    public float getMaxAngle() {
        return this.maxAngle;
    }

    public int getDeflectTime() {
        return this.deflectTime;
    }

    public int getReleaseTime() {
        return this.releaseTime;
    }

    /**
     * Set gauge needle animation when its enable or disable
     *
     * @param animate
     */
    public void setNeedleAnimation(boolean animate) {
        animateDeflect = animate;
    }

    public boolean getNeedleAnimation() {
        return animateDeflect;
    }

    public void setReferenceBackground() {
    }
}
