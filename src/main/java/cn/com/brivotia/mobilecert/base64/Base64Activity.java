/*
 * Lets the user turn typed text into Base64 and back. onCreate inflates the layout, sets a custom
 * action bar title and attaches one shared listener to both buttons. The listener reads one
 * EditText, checks it, and writes the result into the other. Decoding first refuses input
 * containing CJK ideographs or CJK, full-width or general punctuation via hasNoCjkChars, then
 * relies on Base64.decode throwing IllegalArgumentException for other malformed input.
 */
package cn.com.brivotia.mobilecert.base64;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.brivotia.mobilecert.BaseActivity;
import cn.com.brivotia.mobilecert.R;

/**
 * 提供base64编码解码功能，可将用户输入的原始文本使用base64编码后显示，或将base64编码后的数据用base64解码得到原文。
 *
 */
public class Base64Activity extends BaseActivity {

	private EditText plainText;		//原文，用于显示原始文本或Base64编码解码后得到的原文
	private EditText base64Text;	//base64数据，存放base64编码后的数据或待解码的数据

	@Override
	public void setTitleFromResource(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The title text is set in the custom layout's action_title view, next to the up
			// arrow.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.view_action_bar);
			((TextView) actionBar.getCustomView().findViewById(R.id.action_title)).setText(getString(titleResId));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base64);
		setTitleFromResource(R.string.base64);

		plainText = (EditText) findViewById(R.id.plain_text);
		base64Text = (EditText) findViewById(R.id.base64_text);
		Button decode = (Button) findViewById(R.id.btn_decode);
		Button encode = (Button) findViewById(R.id.btn_encode);

		// One listener instance serves both buttons and tells them apart by view id.
		CodecClickListener listener = new CodecClickListener();
		encode.setOnClickListener(listener);
		decode.setOnClickListener(listener);
	}

	private final class CodecClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_encode:
					String plain = plainText.getText().toString();
					if (TextUtils.isEmpty(plain)) {
						plainText.setError("请输入原文");
						break;
					}

					// getBytes() here and new String(byte[]) below both use the platform default
					// charset, so a round trip gives back the same text while that charset stays
					// the same.
					byte[] content = plain.getBytes();
					// With Base64.DEFAULT the output is wrapped into lines and ends with a
					// newline, so the encoded text can span several lines of the field.
					String encoded = Base64.encodeToString(content, Base64.DEFAULT);
					base64Text.setText(encoded);
					break;

				case R.id.btn_decode:
					String encData = base64Text.getText().toString();
					if (TextUtils.isEmpty(encData)) {
						base64Text.setError("请输入Base64数据");
						break;
					}

					// Pre-check before decoding: for example "5Lit" passes, while "5L中t" is
					// refused here with the same error as a decode failure.
					if (!hasNoCjkChars(encData)) {
						base64Text.setError("数据不是Base64格式");
						break;
					}

					try {
						byte[] decodeData = Base64.decode(encData, Base64.DEFAULT);
						String decoded = new String(decodeData);
						plainText.setText(decoded);
					} catch (IllegalArgumentException e) {
						// Malformed Base64 that got past the CJK check is reported on the same
						// field instead of changing the plain text.
						base64Text.setError("数据不是Base64格式");
					}
					break;
			}
		}
	}

	/**
	 * 检查一个字符串是否含有中文字符
	 *
	 * @return 不含中文字符时返回true
	 */
	private boolean hasNoCjkChars(String content) {
		// Scans every char and stops at the first one found in a listed Unicode block; an empty
		// string returns true.
		boolean result = true;
		char[] chars = content.toCharArray();	//将字符串变成字符数组，循环判断
		for (char c : chars) {
			//获取字符所属的CJK子块
			Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
					block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
					block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
					block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
					//一般来说，如果输入的是中文则使用上面4个区段即可，但如果是中文的符号（非字母和数字），可能会是下面3个区段
					block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
					block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
					block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
				result = false;
				break;
			}
		}
		return result;
	}
}
