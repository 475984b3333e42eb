/*
 * EditText that shows a clear icon at its right edge while it has focus and text, and empties the
 * text when the icon is tapped. The icon comes from the drawableRight set in the layout, or else a
 * default resource. It is shown or hidden by swapping the right compound drawable, and
 * onTouchEvent treats a present right drawable as a visible icon.
 */
package cn.com.brivotia.mobilecert.custom.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.com.brivotia.mobilecert.R;

/**
 * 自定义输入框，主要用来清空文本
 */
public class CustomEditText extends EditText {

        /**
         * Kept even while hidden, because hiding removes it from the compound drawables.
         */
        private Drawable clearIcon;// 删除按钮图片

        public CustomEditText(Context context) {
                this(context, null);
        }

        public CustomEditText(Context context, AttributeSet attrs) {
                // Passing the standard edit-text style attribute keeps the normal EditText look.
                this(context, attrs, android.R.attr.editTextStyle);
        }

        public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                init();
        }

        private void init() {
                // 获取CustomEditText的drawableRight
                clearIcon = getCompoundDrawables()[2];
                if (clearIcon == null) {
                        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_cancel);
                }

                // setCompoundDrawables draws nothing without bounds, so they are set here from the
                // icon's own size.
                clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
                // The icon starts hidden, even if text is already set, until focus or an edit
                // shows it.
                setClearIconVisible(false);

                setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                        // Gaining focus shows the icon only when there is text;
                                        // losing focus always hides it.
                                        setClearIconVisible(getText().length() > 0);
                                } else {
                                        setClearIconVisible(false);
                                }
                        }
                });

                addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The icon follows the text length on each change, e.g. deleting
                                // the last character hides it.
                                setClearIconVisible(s.length() > 0);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                // A missing right drawable means the icon is hidden, so taps there do not clear
                // the text.
                if (getCompoundDrawables()[2] != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                // A tap counts if x falls in the icon-wide strip just inside the
                                // right padding, e.g. width 600, padding 20 and icon 48 give x
                                // between 532 and 580.
                                boolean touchable = event.getX() > (getWidth() - getPaddingRight() - clearIcon
                                        .getIntrinsicWidth()) && (event.getX() < ((getWidth() - getPaddingRight())));
                                if (touchable) {
                                        this.setText("");
                                }
                        }
                }

                // The event still goes to EditText so normal touch handling such as cursor
                // placement continues.
                return super.onTouchEvent(event);
        }

        /**
         * 设置删除按钮图标可见
         */
        protected void setClearIconVisible(boolean visible) {
                // Only the right slot changes; the left, top and bottom drawables are passed back
                // unchanged.
                Drawable rightDrawable;
                rightDrawable = visible ? clearIcon : null;
                // 使用代码设置该控件left, top, right, and bottom处的图标
                setCompoundDrawables(getCompoundDrawables()[0],
                        getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
        }
}
