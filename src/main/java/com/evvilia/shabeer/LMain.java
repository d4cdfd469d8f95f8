/*
 * Runs a four-page setup walkthrough that reuses one content area, which showPage rewrites for
 * each page. The next button slides the content out, advances page after 400 ms and slides the new
 * page in; on page 4 it closes the activity. The main button's action depends on the page: it
 * opens input method settings on page 2, shows the input method picker on page 3, and opens Perf
 * on page 4. The page field is state shared by both listeners and by the delayed runnable.
 */
package com.evvilia.shabeer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LMain extends Activity {
	/**
	 * The Handler is created on the main thread, so the delayed page change runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private LinearLayout mQuickLayout;
	/**
	 * Page stays in the range 1 to 4, because next only advances it while it is 3 or less.
	 */
	int page = 1;
	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped so that Calligraphy can apply fonts to the views this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		final Button next = findViewById(R.id.but_next);
		final Button main = findViewById(R.id.main_bt);
		// Must run before any anim() call, because it assigns mQuickLayout, which anim()
		// dereferences.
		showPage(page);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page turns with its content after 400 ms; the button is off until then, so
				// a second tap can't skip a page.
				if (page <= 3) {
					next.setEnabled(false);
					anim(3);
					// showPage and the slide-in run only after the delay, so the slide-out starts
					// on the old content.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							page++;
							showPage(page);
							anim(2);
							next.setEnabled(true);
						}
					}, 400);
				} else if (page == 4) finish();
			}
		});
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page == 2) {
					// If no activity handles this action, startActivity throws and the catch block
					// takes over.
					try {
						startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
					} catch (Exception e) {
						// Fall back to the legacy language settings screen
						Intent i = new Intent();
						i.setAction(Intent.ACTION_MAIN);
						i.setComponent(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));
						startActivity(i);
					}
				} else if (page == 3) {
					InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// getSystemService may return null, in which case nothing is shown.
					if (imeManager != null) imeManager.showInputMethodPicker();
				} else if (page == 4) {
					startActivity(new Intent(LMain.this, Perf.class));
					// This activity finishes, so going back from Perf does not return to the
					// walkthrough.
					finish();
				}
			}
		});
	}
	/**
	 * The parameter shadows the field of the same name. Each call first resets shared view state:
	 * main is made visible, next gets its default text, and both texts and their sizes are reset.
	 * Each page then sets its own content. Page 1 hides main, and page 4 replaces next's text. Any
	 * other value sets only the header.
	 */
	public void showPage(int page) {
		Button next = findViewById(R.id.but_next);
		Button main = findViewById(R.id.main_bt);
		TextView head = findViewById(R.id.header_text);
		ImageView logo = findViewById(R.id.imageView);
		TextView foot = findViewById(R.id.footer_text);
		// mQuickLayout is set here, and anim() uses it.
		mQuickLayout = findViewById(R.id.quick_layout);
		main.setVisibility(View.VISIBLE);
		next.setText("\u062f\u0626\u0645\u0621\u064e \u0628\u0631\u0648");
		// The texts are cleared so the previous page's content does not remain on pages that set
		// only some fields.
		head.setText(null);
		foot.setText(null);
		head.setTextSize(30);
		foot.setTextSize(17);
		switch (page) {
			case 1:
				logo.setVisibility(View.VISIBLE);
				head.setText("\u0648\u0634 \u0622\u062a\u06a9\u06d2!");
				foot.setText("\u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u062f + \u06a9\u0627\u0631\u0645\u0632 \u06a9\u0646\u06af\u0621\u064e \u0634\u0645\u0627 \u0631\u0627 \u062f\u0648 \u06a9\u0627\u0631 \u06a9\u0646\u06af \u0627\u0646\u062a \u062f\u0627\u06ba \u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u062f + \u0634\u0645\u06cc \u06af\u0648\u0627\u0646\u06a9\u0648 \u062a\u06c1\u0627 \u0633\u06cc\u0679\u06cc\u0646\u06af \u0628\u0628\u06cc\u062a.\n\n(\u062f\u0626\u0645\u0621\u064e \u0628\u0631\u0648) \u0633\u0631\u0627 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646 \u0627\u062a.");
				main.setVisibility(View.GONE);
				break;
			case 2:
				head.setText("\u0627\u0648\u0644\u06cc \u0628\u0647\u0631");
				foot.setText("\u062c\u064e\u0647\u0644\u0627 \u0633\u0650\u0679\u06cc\u0646\u06af\u0621\u0650 \u0633\u0631\u0627 \u06a9\u0650\u0644\u06cc\u06a9 \u0628\u0650\u06a9\u0646 \u0627\u0650\u062a\u0621\u064f \u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688+\u0621\u064e \u06af\u0650\u0686\u06cc\u0646 \u0628\u0650\u06a9\u0646 \u0627\u0650\u062a");
				main.setText("\u0633\u0650\u0679\u06cc\u0646\u06af");
				break;
			case 3:
				head.setText("\u062f\u0648\u0645\u06cc \u0628\u0647\u0631");
				foot.setText("\u062c\u064e\u0647\u0644\u0627 \u06af\u0648\u0627\u0646\u06a9\u0648\u06a9\u06cc\u0628\u0648\u0631\u0688\u0621\u0650\u0633\u0631\u0627 \u06a9\u0650\u0644\u06cc\u06a9 \u0628\u0650\u06a9\u0646 \u0627\u0650\u062a \u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688+\u0621\u064e \u06af\u0650\u0686\u06cc\u0646 \u0628\u0650\u06a9\u0646 \u0627\u0650\u062a.");
				main.setText("\u06af\u0648\u0627\u0646\u06a9\u0648\u06a9\u06cc\u0628\u0648\u0631\u0688");
				break;
			case 4:
				head.setText("\u0647\u0644\u0627\u0633!");
				foot.setText("\u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688 + \u0634\u0645\u06d2 \u06af\u0648\u0627\u0646\u06a9\u0648\u06d2 \u062a\u0647\u0627 \u0633\u0650\u0679\u06cc\u0646\u06af \u0628\u06cc\u062a \u0627\u06af\u0627\u06ba \u0644\u0648\u0679\u06d2 \u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688+\u0621\u0650 \u0633\u0650\u0679\u06cc\u0646\u06af\u0621\u064e \u0628\u0631\u0648\u0627\u0650\u062a \u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688+\u0633\u0650\u0679\u06cc\u0646\u06af\u0621\u0650 \u0633\u0631\u0627 \u0628\u0650\u062c\u0646 \u0627\u0650\u062a \u0627\u06af\u0627\u06ba \u0646\u06c1 \u0647\u0644\u0627\u0633\u0621\u0650 \u0633\u0631\u0627 \u0628\u0650\u062c\u0646 \u0627\u0650\u062a.");
				main.setText("\u0628\u0644\u0648\u0686 \u06a9\u06cc\u0628\u0648\u0631\u0688+\u0633\u0650\u0679\u06cc\u0646\u06af");
				next.setText("\u0647\u0644\u0627\u0633");
				break;
			default:
				head.setText("\u067e\u0634\u062a\u0621\u064e \u0628\u0631\u0648");
				break;
		}
	}
	/**
	 * A value of 2 attaches slide-in-from-right and 3 attaches slide-out-to-left; any other value
	 * leaves the layout unchanged.
	 */
	public void anim(int slide) {
		Animation slideIn = AnimationUtils.loadAnimation(LMain.this,R.anim.slide_in_right);
		Animation slideOut = AnimationUtils.loadAnimation(LMain.this, R.anim.slide_out_left);
		if (slide == 2) {
			mQuickLayout.setAnimation(slideIn);
		} else if (slide == 3) {
			mQuickLayout.setAnimation(slideOut);
		}
	}
}
