/*
 * Builds a RelativeLayout that shows a center view with the given views placed on a circle around
 * it. Each constructor first runs createCircleView, which reads the sizes and stores the radius
 * and the angle between elements. It then adds the center and places each element in list order.
 * placeView reads and advances the shared angle, so each call puts the next view one step further
 * round. Every element is anchored to the center's CENTER_ID.
 */
package com.cysanix.trring.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysanix.trring.R;

import java.util.List;

public class CircleView extends RelativeLayout {


    private static final int CENTER_ID = 111;
    private static final int IMAGE_ID = 222;
    /**
     * These sizes are static, so each new instance overwrites them for all instances. Each is a
     * resource dimension divided by screen density.
     */
    private static int DRAG_TARGET_SIZE;
    private static int SQUARE_SIZE;
    private static int SQUARE_NAME_HEIGHT;
    private static int SQUARE_IMAGE_PADDING;
    private static int ROTARY_MARGIN;
    /**
     * Extra top offset added to ROTARY_MARGIN: 0 with the plain center, 10 with the named center.
     */
    private final int TOP_MARGIN;
    List<View> elements;
    SharedPreferences sharedPreferences;
    private int radius = -1;
    private double step = -1;
    /**
     * Starts at -1 radians and grows by step on each placeView call, so the first element sits at
     * -1 radians rather than at 0.
     */
    private double angle = -1;

    public CircleView(Context context, int radius, List<View> elements) {
        super(context);
        TOP_MARGIN = 0;
        createCircleView(context, radius, elements);

        addView(createCenter(context));
        for (View v : elements) {
            addView(placeView(v));
        }
    }

    public CircleView(Context context, int radius, List<View> elements, boolean callCenter) {
        super(context);
        TOP_MARGIN = 10;
        createCircleView(context, radius, elements);

        addView(createCenterWithName(context));
        for (View v : elements) {
            addView(placeView(v));
        }
    }

    /*
    * This method is to create circle view
    * */
    public void createCircleView(Context context, int radius, List<View> elements) {
        sharedPreferences = context.getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
        DRAG_TARGET_SIZE = (int) (getResources().getDimension(R.dimen.drag_target_size) / getResources().getDisplayMetrics().density);
        SQUARE_SIZE = (int) (getResources().getDimension(R.dimen.square_size) / getResources().getDisplayMetrics().density);
        SQUARE_NAME_HEIGHT = (int) (getResources().getDimension(R.dimen.square_name_height) / getResources().getDisplayMetrics().density);
        SQUARE_IMAGE_PADDING = (int) (getResources().getDimension(R.dimen.square_image_padding) / getResources().getDisplayMetrics().density);
        ROTARY_MARGIN = (int) (getResources().getDimension(R.dimen.rotary_margin) / getResources().getDisplayMetrics().density);
        this.radius = radius;
        // One full turn split evenly; for example, four elements give a step of about 1.571
        // radians.
        step = Math.PI * 2 / elements.size();
        this.elements = elements;

        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layParam.setMargins(0, ROTARY_MARGIN + TOP_MARGIN, 0, 0);
        setLayoutParams(layParam);
    }

    /*
    * This method places the view around the center.
    * */
    private View placeView(View v) {
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int size = (int) (getResources().getDimension(R.dimen.icon_size) / getResources().getDisplayMetrics().density);

        // Trace: with size 48, radius 100 and angle -1, x = 24 + 54 = 78 and y = 24 - 84 = -60
        // after int truncation. size/2 is integer division.
        int x = (int) (size / 2 + radius * Math.cos(angle));
        int y = (int) (size / 2 + radius * Math.sin(angle));

        // Advancing here makes each position depend on call order; more calls than elements wrap
        // round the circle.
        angle += step;

        LayoutParams layParam = new LayoutParams(size, size);
        // These rules resolve against the sibling with CENTER_ID, so the margins below are offsets
        // from the center's top-right corner.
        layParam.addRule(ABOVE, CENTER_ID);
        layParam.addRule(RIGHT_OF, CENTER_ID);


        // With a drag target of 20 and the trace above, the left margin is 78 - 48 - 10 = 20 and
        // the bottom margin is -60 - 48 - 10 = -118. A negative bottom margin moves the view down
        // past the center's top.
        layParam.setMargins(x - size - DRAG_TARGET_SIZE / 2, 0, 0, y - size - DRAG_TARGET_SIZE / 2);
        v.setLayoutParams(layParam);
        return v;
    }

    /*
    * Creating center of the circle view
    * */
    private View createCenter(Context context) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SQUARE_SIZE, SQUARE_SIZE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        Button button = new Button(context);
        // The fixed id lets placeView's ABOVE and RIGHT_OF rules find this center.
        button.setId(CENTER_ID);
        button.setText("转动\n开");
        button.setTextSize(18);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.round_button);
        button.setLayoutParams(layoutParams);
        return button;
    }

    /*
    * Creating center of the circle view
    * */
    private View createCenterWithName(Context context) {

        // The extra height leaves room for the name line under the image.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SQUARE_SIZE, SQUARE_SIZE + SQUARE_NAME_HEIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(CENTER_ID);
        relativeLayout.setBackground(null);
        relativeLayout.setLayoutParams(layoutParams);

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(SQUARE_SIZE - SQUARE_IMAGE_PADDING, SQUARE_SIZE - SQUARE_IMAGE_PADDING);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        imageView.setLayoutParams(imageParams);
        // Resource 0 leaves the image empty.
        imageView.setImageResource(0);
        imageView.setId(IMAGE_ID);
        relativeLayout.addView(imageView);

        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.BELOW, imageView.getId());
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(textParams);
        InputFilter[] filterArray = new InputFilter[1];
        // The length filter cuts any text set on this view to 12 characters.
        filterArray[0] = new InputFilter.LengthFilter(12);
        textView.setFilters(filterArray);
        textView.setTextColor(Color.WHITE);

        textView.setTextSize(15);
        relativeLayout.addView(textView);
        relativeLayout.setVisibility(INVISIBLE);
        return relativeLayout;
    }

}
