/*
 * Feedback screen that rejects empty text and posts the rest on a worker thread. The result comes
 * back on the UI thread, which re-enables the button and then either closes the screen or shows a
 * failure toast.
 */
package com.elbefen.bjrs.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The feedback screen: the text is sent with NetDataLayer.http_advice on a worker thread.
 */
public class Activity_Advice extends Activity_Base {
	private EditText advice_content_et;
	private Button advice_send_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		titletext.setText("意见反馈");
		advice_content_et = (EditText) findViewById(R.id.advice_content_et);
		advice_send_btn = (Button) findViewById(R.id.advice_send_btn);
		advice_send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = advice_content_et.getText().toString().trim();
				// The text is trimmed first, so input made only of whitespace also counts as
				// empty.
				if (content.isEmpty()) {
					Toast.makeText(Activity_Advice.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				sendAdvice(content);
			}
		});
	}

	/**
	 * The button stays disabled while the request runs, so one tap sends one feedback.
	 */
	private void sendAdvice(final String content) {
		// Disabled before the thread starts, so a second tap cannot start a second request.
		advice_send_btn.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					// The form body is built by concatenation, so the text is URL-encoded here.
					String result = NetDataLayer.http_advice(URLEncoder.encode(content, "UTF-8"));
					// Success needs both a reply that parses as JSON and a CheckData result of 0.
					// A network error, a reply that is not JSON, or any other code leaves success
					// false and leads to the failure toast.
					success = CheckData.checkData(Activity_Advice.this, new JSONObject(result)) == 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean sent = success;
				// Views may only be touched on the UI thread. The button is re-enabled on failure
				// too, so the user can try again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						advice_send_btn.setEnabled(true);
						if (sent) {
							Toast.makeText(Activity_Advice.this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(Activity_Advice.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
