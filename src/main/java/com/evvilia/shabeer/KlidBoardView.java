/*
 * Draws keys as KeyboardView does, then overlays small hint text on chosen keys, and turns long
 * presses on some keys into different key codes sent to the listener. The theme and hint
 * preferences are read once, when the view is built. The hint colour follows the theme, and the
 * hint position follows each key's bounds.
 */
package com.evvilia.shabeer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class KlidBoardView extends KeyboardView {
	/**
	 * This field is assigned inside themenum's initializer and is then read by showHints, so the
	 * declaration order of these fields matters.
	 */
	SharedPreferences sharedPrefs;

	public KlidBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KlidBoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This code is sent to the listener when the cancel key is long pressed.
	 */
	static final int KEYCODE_OPTIONS = 32;
	/**
	 * Field initializers run after the super constructor, so getContext() is usable here. The
	 * theme is stored as a string, so a non-numeric value throws NumberFormatException while the
	 * view is being built.
	 */
	private final int themenum = Integer.parseInt((sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext())).getString("theme", "3"));
	/**
	 * Because this is read only once, a changed preference shows only in a newly created view.
	 */
	private final boolean showHints = sharedPrefs.getBoolean("mshows", true);


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showHints) {
			Paint paint = new Paint();
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(getResources().getDimension(R.dimen.Sline));
			paint.setStrokeWidth(0);
			// The font comes from the assets of App.mInstance, which must already exist before the
			// first draw.
			paint.setTypeface(Typeface.createFromAsset(App.mInstance.getAssets(), "fonts/NotoSerif-Regular.ttf"));
			// Theme 3 gets black hints; every other theme gets a near-white colour.
			if (themenum == 3) paint.setColor(Color.BLACK);
			else paint.setColor(Color.parseColor("#f7f7f7"));
			// For a key 100 wide and 90 high, the hint is centred at x + 28 (100/7 = 14, times 2)
			// and drawn with its baseline at y + 35 (90/3 = 30, plus 90/16 = 5), with integer
			// division throughout.
			for (Keyboard.Key key : getKeyboard().getKeys()) {
				// This is the only hint drawn without checking the label, so it also appears on
				// keys that show only an icon.
				if (key.codes[0] == -1313) {
					canvas.drawText(">:<", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
				}
				// Every other hint appears only on keys that have a text label.
				if (key.label != null) {
					if (key.codes[0] == -6363) {
						// This hint sits lower than the rest: for a key 90 high, its baseline is
						// at y + 30 + 45 = y + 75.
						canvas.drawText("...", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 2), paint);
					}
					if (key.codes[0] == -130) {
						// Drawing an empty string leaves nothing visible, so this code and the
						// other empty-string cases show no hint.
						canvas.drawText("", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -131) {
						canvas.drawText("", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -132) {
						canvas.drawText("", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -144) {
						canvas.drawText("", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					// From here on, each case compares the key's character code and draws a second
					// character as that key's hint.
					if (key.codes[0] == 1570) {
						canvas.drawText("\u0672", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1578) {
						canvas.drawText("\u0637", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1662) {
						canvas.drawText("\u0641", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1580) {
						canvas.drawText("\u062e", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1604) {
						canvas.drawText("\u063a", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1729) {
						canvas.drawText("\u0647", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1670) {
						canvas.drawText("\u062d", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1579) {
						canvas.drawText("\u0640\u0640\u0640\u0640\u0640", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1586) {
						canvas.drawText("\u0636", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1587) {
						canvas.drawText("\u062b", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1746) {
						canvas.drawText("\u06d3", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1740) {
						canvas.drawText("\u0626", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1576) {
						canvas.drawText("\u0651", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1575) {
						canvas.drawText("\u0639", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1608) {
						canvas.drawText("\u0624", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1585) {
						canvas.drawText("\u0691", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1711) {
						canvas.drawText("\u0642", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1583) {
						canvas.drawText("\u0630", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1688) {
						canvas.drawText("\u0635", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1657) {
						canvas.drawText("\u0638", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == 1591) {
						canvas.drawText("\u0638", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
						canvas.drawText("", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -202) {
						canvas.drawText("\u00ab", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -203) {
						// This case uses width/3*2 instead of width/7*2, so on a key 100 wide the
						// hint sits at x + 66, further to the right.
						canvas.drawText("\u00bb", key.x + (key.width / 3 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -205) {
						canvas.drawText("\u2764", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
					if (key.codes[0] == -204) {
						canvas.drawText("\u10e6", key.x + (key.width / 7 * 2), key.y + (key.height / 3) + (key.height / 16), paint);
					}
				}
			}
		}
	}
	/**
	 * Each listed key consumes the long press by returning true and sends the listener a
	 * replacement code with a null codes array. Any other key falls through to KeyboardView's
	 * default long-press handling.
	 */
	@Override
	protected boolean onLongPress(Keyboard.Key key) {
		if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
			getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
			return true;
		} else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
			getOnKeyboardActionListener().onKey(-1313, null);
			return true;
		} else if (key.codes[0] == -9191) {
			getOnKeyboardActionListener().onKey(-9292, null);
			return true;
		} else if (key.codes[0] == -130) {
			getOnKeyboardActionListener().onKey(-133, null);
			return true;
		} else if (key.codes[0] == -131) {
			getOnKeyboardActionListener().onKey(-134, null);
			return true;
		} else if (key.codes[0] == -132) {
			getOnKeyboardActionListener().onKey(-135, null);
			return true;
		} else if (key.codes[0] == 10) {
			// The enter key, whose code is 10, sends -150 when held.
			getOnKeyboardActionListener().onKey(-150, null);
			return true;
		} else if (key.codes[0] == -6363) {
			getOnKeyboardActionListener().onKey(-1717, null);
			return true;
		} else {
			return super.onLongPress(key);
		}
	}
	/**
	 * This delegates to KeyboardView.closing(), which dismisses open previews and popup keyboards.
	 */
	public void closePopups() {
		closing();
	}
}
