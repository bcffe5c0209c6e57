/*
 * Lets the user pick a low and a high speed limit from two vertical scrolling pickers, and turn
 * either limit on or off with its own switch. Both pickers show the same list of STEP multiples,
 * built from the fragment's current maximum, with two blank rows added at each end so that the
 * first and last speeds can sit in the middle. When a picker stops scrolling, the row nearest the
 * middle of the visible rows becomes that picker's limit and is shown in the text view above it.
 * Showing the view rebuilds the list and scrolls to the saved limits. Hiding it sends the switch
 * states and limits to the fragment.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevia.gpstoolkit.R;
import com.cyvevia.gpstoolkit.SpeedometerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedLimitView extends RelativeLayout {
    public LimitTopLineView topLine;
    private TextView speedLowTextView, speedHighTextView;
    private ImageView btnLowSpeedSwitch, btnHighSpeedSwitch;
    private RecyclerView rvLowSpeeds, rvHighSpeeds;
    private LinearLayoutManager linearLowLayoutManager, linearHighLayoutManager;
    private SpeedsAdapter speedsLowAdapter, speedsHighAdapter;
    /**
     * Holds the multiples of STEP up to the fragment's maximum speed. Both adapters read this one
     * list, and each setVisibility call rebuilds it.
     */
    private List<Integer> speeds = new ArrayList<>();
    /**
     * Sets the gap between offered speeds. getSelectedIndex also rounds a saved limit down to a
     * multiple of this value.
     */
    private int STEP = 5;
    private int lowSpeedLimit, highSpeedLimit;

    /**
     * These are adapter positions, not list indexes: position = list index + 2, because of the two
     * blank rows at the top. onBindViewHolder compares each row against them to choose which row
     * to highlight.
     */
    private int centerLowIndex, centerHighIndex;

    private SpeedometerFragment speedometerFragment;

    public SpeedLimitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpeedLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedLimitView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflates the layout into this view, so the findViewById lookups that follow can resolve
        // the child views.
        inflate(getContext(), R.layout.speed_limit_view, this);
        topLine = findViewById(R.id.topLine);
        initLowSpeedViews();
        initHighSpeedViews();
    }

    private void initHighSpeedViews() {
        speedHighTextView = findViewById(R.id.speedHighTextView);
        btnHighSpeedSwitch = findViewById(R.id.btnHighSpeedSwitch);

        rvHighSpeeds = findViewById(R.id.recyclerViewHigh);
        linearHighLayoutManager = new CenterLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        speedsHighAdapter = new SpeedsAdapter(false);

        rvHighSpeeds.setHasFixedSize(true);
        rvHighSpeeds.setLayoutManager(linearHighLayoutManager);
        rvHighSpeeds.setAdapter(speedsHighAdapter);

        // The snap helper settles each scroll with a row aligned to the picker's centre, so the
        // midpoint read in applyHighSpeedChange lands on a whole row.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rvHighSpeeds);

        rvHighSpeeds.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when the scroll state becomes idle, so the limit is read once, after
                // the fling and the snap have finished, not on every scrolled frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    applyHighSpeedChange();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        btnHighSpeedSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnHighSpeedSwitch.setSelected(!btnHighSpeedSwitch.isSelected());
                // Speed limiting stays enabled while at least one of the two switches is selected.
                // The same rule is used in the low switch's handler.
                speedometerFragment.setEnableSpeedLimit(btnLowSpeedSwitch.isSelected() || btnHighSpeedSwitch.isSelected());
            }
        });
    }

    private void initLowSpeedViews() {
        speedLowTextView = findViewById(R.id.speedLowTextView);
        btnLowSpeedSwitch = findViewById(R.id.btnLowSpeedSwitch);

        rvLowSpeeds = findViewById(R.id.recyclerViewLow);
        linearLowLayoutManager = new CenterLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        speedsLowAdapter = new SpeedsAdapter(true);

        rvLowSpeeds.setHasFixedSize(true);
        rvLowSpeeds.setLayoutManager(linearLowLayoutManager);
        rvLowSpeeds.setAdapter(speedsLowAdapter);

        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rvLowSpeeds);

        rvLowSpeeds.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    applyLowSpeedChange();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        btnLowSpeedSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLowSpeedSwitch.setSelected(!btnLowSpeedSwitch.isSelected());
                speedometerFragment.setEnableSpeedLimit(btnLowSpeedSwitch.isSelected() || btnHighSpeedSwitch.isSelected());
            }
        });
    }

    /**
     * Must be called before setVisibility or any switch tap, because those paths call methods on
     * this fragment without checking for null.
     */
    public void setSpeedometerFragment(SpeedometerFragment speedometerFragment) {
        this.speedometerFragment = speedometerFragment;
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Runs on both show and hide, so a new maximum from the fragment takes effect the next
        // time the view is shown.
        initializeSpeeds();

        if (visibility == VISIBLE) {
            updateLowSpeedTextView();
            speedsLowAdapter.notifyDataSetChanged();
            // For example, lowSpeedLimit 62 with STEP 5 is rounded to 60, which is list index 11,
            // so the centre is adapter position 13.
            centerLowIndex = getSelectedIndex(lowSpeedLimit) + 2;
            // Posting defers the scroll until after the current work on the view's queue, so it
            // runs after the adapter refresh queued just above.
            rvLowSpeeds.post(new Runnable() {
                @Override
                public void run() {
                    rvLowSpeeds.smoothScrollToPosition(centerLowIndex);
                }
            });

            updateHighSpeedTextView();
            speedsHighAdapter.notifyDataSetChanged();
            centerHighIndex = getSelectedIndex(highSpeedLimit) + 2;
            rvHighSpeeds.post(new Runnable() {
                @Override
                public void run() {
                    rvHighSpeeds.smoothScrollToPosition(centerHighIndex);
                }
            });
        } else {
            // On hide, sends the final state of both switches and both limits to the fragment in a
            // single call.
            speedometerFragment.updateSpeedLimitInfo(btnLowSpeedSwitch.isSelected(), btnHighSpeedSwitch.isSelected(), lowSpeedLimit, highSpeedLimit);
        }
    }

    private void initializeSpeeds() {
        // Integer division drops any remainder. For example, a maximum of 132 gives 26 entries, 5
        // through 130, and the adapter then has 30 rows.
        int max = speedometerFragment.getCurrentMaxLimitedSpeed() / STEP;
        speeds.clear();
        for (int i = 1; i <= max; i++) {
            speeds.add(i * STEP);
        }
    }

    private int getSelectedIndex(int speedLimit) {
        for (int i = 0; i < speeds.size(); i++) {
            // Matches the limit rounded down to a STEP multiple. If nothing matches, such as a
            // limit of 0 or one above the list's maximum, the result is 0, which points at the
            // first speed.
            if (speeds.get(i) == speedLimit / STEP * STEP) {
                return i;
            }
        }
        return 0;
    }

    private int getLowCenteredIndex() {
        int first, last;
        first = linearLowLayoutManager.findFirstCompletelyVisibleItemPosition();
        last = linearLowLayoutManager.findLastCompletelyVisibleItemPosition();
        // Takes the midpoint of the completely visible rows. For example, with rows 3 to 7 visible
        // it returns 5, which is list index 3, or speed 20. If no row is completely visible, both
        // calls return NO_POSITION (-1), the midpoint is -1, and applyLowSpeedChange ignores it.
        return (first + last) / 2;
    }

    private int getHighCenteredIndex() {
        int first, last;
        first = linearHighLayoutManager.findFirstCompletelyVisibleItemPosition();
        last = linearHighLayoutManager.findLastCompletelyVisibleItemPosition();
        return (first + last) / 2;
    }

    private void applyLowSpeedChange() {
        int centeredIndex = getLowCenteredIndex();
        // Skips the update when the midpoint falls on a blank padding row or outside the list,
        // leaving the stored limit unchanged.
        if (centeredIndex - 2 >= 0 && centeredIndex - 2 < speeds.size()) {
            centerLowIndex = centeredIndex;
            // Rebinds every row so the highlight moves from the old centre to the new one.
            speedsLowAdapter.notifyDataSetChanged();
            lowSpeedLimit = speeds.get(centerLowIndex - 2);
            updateLowSpeedTextView();
        }
    }

    private void applyHighSpeedChange() {
        int centeredIndex = getHighCenteredIndex();
        if (centeredIndex - 2 >= 0 && centeredIndex - 2 < speeds.size()) {
            centerHighIndex = centeredIndex;
            speedsHighAdapter.notifyDataSetChanged();
            highSpeedLimit = speeds.get(centerHighIndex - 2);
            updateHighSpeedTextView();
        }
    }

    private void updateLowSpeedTextView() {
        String unit;
        if (AppManager.getInstance().isMetric) {
            unit = "KM/H";
        } else {
            unit = "MPH";
        }

        SpannableString ss = new SpannableString(
                String.format(Locale.US, "%d %s", lowSpeedLimit, unit));
        // Shrinks only the trailing unit text, such as "KM/H" in "60 KM/H", to 57% of the text
        // size. The number keeps its full size.
        ss.setSpan(new RelativeSizeSpan(0.57f), ss.length() - unit.length(), ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size

        speedLowTextView.setText(ss);
    }

    private void updateHighSpeedTextView() {
        String unit;
        if (AppManager.getInstance().isMetric) {
            unit = "KM/H";
        } else {
            unit = "MPH";
        }

        SpannableString ss = new SpannableString(
                String.format(Locale.US, "%d %s", highSpeedLimit, unit));
        ss.setSpan(new RelativeSizeSpan(0.57f), ss.length() - unit.length(), ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size

        speedHighTextView.setText(ss);
    }

    /**
     * Binds one picker. isForLow selects which centre index, low or high, decides the highlighted
     * row.
     */
    public class SpeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        boolean isForLow;

        SpeedsAdapter(boolean isForLow) {
            this.isForLow = isForLow;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.speed_picker_row, parent, false);
            return new RegularViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder rowHolder = (RegularViewHolder) holder;
            // The first two and last two positions are padding. They get empty text and return
            // before any size or colour is set.
            if (position < 2 || position > getItemCount() - 3) {
                rowHolder.speedTextView.setText("");
                return;
            }
            int speed = speeds.get(position - 2);

            // Highlight the centered row
            if (isForLow) {
                if (centerLowIndex == position) {
                    rowHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    rowHolder.speedTextView.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    rowHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    rowHolder.speedTextView.setTextColor(Color.parseColor("#747474"));
                }
            } else {
                if (centerHighIndex == position) {
                    rowHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    rowHolder.speedTextView.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    rowHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    rowHolder.speedTextView.setTextColor(Color.parseColor("#747474"));
                }
            }
            rowHolder.speedTextView.setText(Integer.toString(speed));
        }

        @Override
        public int getItemCount() {
            // Adds four rows to the speed count, two blank rows at each end.
            return speeds.size() + 4;
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView speedTextView;

            RegularViewHolder(View view) {
                super(view);
                speedTextView = view.findViewById(R.id.speedTextView);
            }
        }
    }
}
