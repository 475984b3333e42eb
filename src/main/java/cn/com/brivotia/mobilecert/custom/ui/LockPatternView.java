/*
 * Draws a three-by-three grid of dots and records the order in which one finger passes over them
 * as a gesture. onTouchEvent starts a fresh gesture on each press, and addCellAt adds each dot the
 * finger reaches at most once and tells the listener. Lifting the finger reports the finished
 * list. onDraw reads the same pattern, drawing flag and last touch point to paint the joining
 * lines, the line to the finger and the dots, with the display mode choosing the colour.
 * patternToString turns a finished gesture into one character per dot.
 */
package cn.com.brivotia.mobilecert.custom.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格，手指依次划过的点组成密码
 */
public class LockPatternView extends View {

        /**
         * 九宫格中的一个点，行和列都是0到2
         */
        public static final class Cell {
                final int row;
                final int column;

                Cell(int row, int column) {
                        this.row = row;
                        this.column = column;
                }
        }

        /**
         * Correct draws the pattern in the normal colour, Wrong in the error colour.
         */
        public enum DisplayMode {
                Correct, Wrong
        }

        public interface OnPatternListener {
                void onPatternStart();

                void onPatternCleared();

                void onPatternCellAdded(List<Cell> pattern);

                void onPatternDetected(List<Cell> pattern);
        }

        /**
         * Filled once in the constructor. Cell has no equals, so pattern.contains compares
         * identity, and it finds repeats only because every cell in the pattern is one of these
         * same objects.
         */
        private final Cell[][] cells = new Cell[3][3];
        /**
         * This same list is handed to every listener call, and clearPattern empties it on the next
         * press, so a listener that keeps it must copy it, as the test listener does with addAll.
         */
        private final List<Cell> pattern = new ArrayList<>();
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private OnPatternListener listener;
        private DisplayMode displayMode = DisplayMode.Correct;
        /**
         * Set from a press until a lift or cancel; move events add dots only while it is set, and
         * onDraw draws the line to the finger only then.
         */
        private boolean drawing;
        /**
         * The last touch point, kept for the line from the last dot to the finger.
         */
        private float touchX;
        private float touchY;

        public LockPatternView(Context context) {
                this(context, null);
        }

        public LockPatternView(Context context, AttributeSet attrs) {
                super(context, attrs);
                for (int row = 0; row < 3; row++) {
                        for (int column = 0; column < 3; column++) {
                                cells[row][column] = new Cell(row, column);
                        }
                }
                linePaint.setStrokeWidth(8);
                linePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * 把手势转换为字符串，每个点一个字符：行*3+列。AppUtils.hashString 按这个形式把每个字符加一当作一位数字。
         */
        public static String patternToString(List<Cell> pattern) {
                // For example, cells (0,0), (0,1), (0,2), (1,2) give characters with code values
                // 0, 1, 2 and 5, written "\0\1\2\5", and (2,2) gives 8; these are not the digit
                // characters.
                StringBuilder builder = new StringBuilder(pattern.size());
                for (Cell cell : pattern) {
                        builder.append((char) (cell.row * 3 + cell.column));
                }
                return builder.toString();
        }

        public void setOnPatternListener(OnPatternListener listener) {
                this.listener = listener;
        }

        public void setDisplayMode(DisplayMode displayMode) {
                this.displayMode = displayMode;
                invalidate();
        }

        public void enableInput() {
                setEnabled(true);
        }

        /**
         * Reports a clear even when the pattern was already empty, which happens on every press.
         */
        public void clearPattern() {
                pattern.clear();
                displayMode = DisplayMode.Correct;
                drawing = false;
                if (listener != null) {
                        listener.onPatternCleared();
                }
                invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                if (!isEnabled()) {
                        // Returning false while disabled lets the touch go elsewhere; the pattern
                        // and the listener are left untouched.
                        return false;
                }
                touchX = event.getX();
                touchY = event.getY();
                switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                                // A new touch always starts afresh, also after a Wrong display.
                                clearPattern();
                                drawing = true;
                                addCellAt(touchX, touchY);
                                break;
                        case MotionEvent.ACTION_MOVE:
                                // Moves after a lift or cancel are ignored. Only dots under a move
                                // point are added, so a fast move whose events jump over a dot
                                // between two others leaves that dot out.
                                if (drawing) {
                                        addCellAt(touchX, touchY);
                                }
                                break;
                        case MotionEvent.ACTION_UP:
                                drawing = false;
                                // A press that never reached a dot reports nothing on lift, and
                                // the listener gets the live list, not a copy.
                                if (!pattern.isEmpty() && listener != null) {
                                        listener.onPatternDetected(pattern);
                                }
                                break;
                        case MotionEvent.ACTION_CANCEL:
                                clearPattern();
                                break;
                        default:
                                break;
                }
                invalidate();
                // Returning true keeps the following move and lift events of this touch coming to
                // this view.
                return true;
        }

        /**
         * Adds the dot under (x, y) once; a touch counts inside a third of the cell around its
         * centre.
         */
        private void addCellAt(float x, float y) {
                float cellWidth = getWidth() / 3f;
                float cellHeight = getHeight() / 3f;
                // The cast truncates toward zero, so a point just left of or above the view, such
                // as x = -10 on a 300-wide view, still maps to column 0; the distance check below
                // then rejects it.
                int column = (int) (x / cellWidth);
                int row = (int) (y / cellHeight);
                if (row < 0 || row > 2 || column < 0 || column > 2 || pattern.contains(cells[row][column])) {
                        return;
                }
                // On a 300 by 300 view, cells are 100 wide and the radius is 33.3, with the middle
                // cell's centre at (150, 150). A touch at (170, 150) is 20 away and is added; one
                // at (150, 100) is 50 away and is missed.
                float radius = Math.min(cellWidth, cellHeight) / 3f;
                if (Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
                        return;
                }
                pattern.add(cells[row][column]);
                if (listener != null) {
                        // onPatternStart fires when the first dot is added, not on the press, so a
                        // press that lands between dots starts nothing.
                        if (pattern.size() == 1) {
                                listener.onPatternStart();
                        }
                        listener.onPatternCellAdded(pattern);
                }
        }

        private float centerX(int column) {
                // For example, width 300 and column 2 give 100 × 2.5 = 250.
                return getWidth() / 3f * (column + 0.5f);
        }

        private float centerY(int row) {
                return getHeight() / 3f * (row + 0.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int patternColor = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x1E, 0x88, 0xE5);
                linePaint.setColor(patternColor);
                // Lines are drawn before the dots, so the dots cover the line ends.
                for (int i = 1; i < pattern.size(); i++) {
                        Cell from = pattern.get(i - 1);
                        Cell to = pattern.get(i);
                        canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), linePaint);
                }
                if (drawing && !pattern.isEmpty()) {
                        Cell last = pattern.get(pattern.size() - 1);
                        canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
                }
                // On a 300-wide square view the dot radius is 25, smaller than the 33.3 touch
                // radius used in addCellAt.
                float radius = Math.min(getWidth(), getHeight()) / 12f;
                for (int row = 0; row < 3; row++) {
                        for (int column = 0; column < 3; column++) {
                                // Dots in the pattern take the mode's colour and the rest stay
                                // gray; contains scans a list of at most nine entries.
                                dotPaint.setColor(pattern.contains(cells[row][column]) ? patternColor : Color.GRAY);
                                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
                        }
                }
        }
}
