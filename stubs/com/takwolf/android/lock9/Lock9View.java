/*
 * Small working replacement for the Lock9View pattern view, which no registry serves: nine nodes
 * in a 3x3 grid are joined by dragging a finger over them, and when the finger lifts the callback
 * gets the joined nodes' numbers (1 to 9, row by row) in the order drawn.
 */
package com.takwolf.android.lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Lock9View extends View {

    public interface CallBack {
        void onFinish(String password);
    }

    private final List<Integer> joined = new ArrayList<Integer>();
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallBack callBack;

    public Lock9View(Context context) {
        this(context, null);
    }

    /**
     * The attribute set only goes to View here, and the colours and line width are fixed, whereas
     * the library's view takes its node images and its line colour and width from layout
     * attributes.
     */
    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(8);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float nodeX(int node) {
        return ((node - 1) % 3 + 0.5f) * cell();
    }

    private float nodeY(int node) {
        return ((node - 1) / 3 + 0.5f) * cell();
    }

    private int nodeAt(float x, float y) {
        for (int node = 1; node <= 9; node++) {
            if (Math.hypot(x - nodeX(node), y - nodeY(node)) < cell() * 0.35f) {
                return node;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                joined.clear();
            case MotionEvent.ACTION_MOVE:
                int node = nodeAt(event.getX(), event.getY());
                if (node != 0 && !joined.contains(node)) {
                    joined.add(node);
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder password = new StringBuilder();
                for (int n : joined) {
                    password.append(n);
                }
                joined.clear();
                if (callBack != null) {
                    callBack.onFinish(password.toString());
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < joined.size(); i++) {
            canvas.drawLine(nodeX(joined.get(i - 1)), nodeY(joined.get(i - 1)),
                    nodeX(joined.get(i)), nodeY(joined.get(i)), linePaint);
        }
        for (int node = 1; node <= 9; node++) {
            nodePaint.setColor(joined.contains(node) ? Color.GREEN : Color.LTGRAY);
            canvas.drawCircle(nodeX(node), nodeY(node), cell() * 0.25f, nodePaint);
        }
    }
}
