/*
 * Runs KlidBoardMain as a service, gives it a fake editor field through InputMethodService's
 * doStartInput, and taps keys in the order KeyboardView sends them: onPress, onKey, onRelease.
 * Preferences are written first with prefs. start then creates a new service so the keyboard reads
 * them. field only swaps the field on the same service, so board state and last board carry over.
 * key, shows and tap look codes up on the board currently shown, so they report a board switch
 * that did not happen.
 */
package com.evvilia.shabeer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The keyboard, through KlidBoardMain started as the system starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evvilia.shabeer")
public class KeyboardTest {
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;

	/** The field: keeps the text it is sent and the key events, and deletes on DEL as an editor does. */
	static class Field extends BaseInputConnection {
		/**
		 * Key codes of each ACTION_DOWN event in order. Committed text goes to the editable
		 * instead.
		 */
		final List<Integer> keys = new ArrayList<>();

		Field() {
			// true makes this a full editor, so BaseInputConnection keeps an Editable that
			// commitText writes into and text reads back.
			super(new View(RuntimeEnvironment.getApplication()), true);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			// Only down events count, so a down and up pair is recorded once.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				keys.add(event.getKeyCode());
				// deleteSurroundingText(1, 0) removes the one character before the cursor.
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) deleteSurroundingText(1, 0);
			}
			return true;
		}

		String text() {
			return getEditable().toString();
		}
	}

	private KlidBoardMain ime;
	/**
	 * Replaced by each start; field is replaced by each field call.
	 */
	private KlidBoardView view;
	private Field field;

	/** The keyboard reads System.currentTimeMillis, which this package's instrumentation ties to the
	 *  looper's clock: it starts at the wall clock's time, as on a phone. */
	@Before
	public void setClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/**
	 * Takes key and value pairs. The strings true and false are stored as booleans, and every
	 * other value as a string.
	 */
	private static void prefs(String... pairs) {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1].equals("true") || pairs[i + 1].equals("false")) {
				editor.putBoolean(pairs[i], Boolean.parseBoolean(pairs[i + 1]));
			} else {
				editor.putString(pairs[i], pairs[i + 1]);
			}
		}
		// Every call also stores quick_edu as false. The guide test does not call prefs, and it is
		// the test that sees LMain start.
		editor.putBoolean("quick_edu", false).commit();
	}

	private void start(int inputType) {
		// A new service each time makes the keyboard read board, theme and style preferences
		// again. onInitializeInterface runs before onCreateInputView, as the system calls them.
		ime = Robolectric.setupService(KlidBoardMain.class);
		ime.onInitializeInterface();
		view = (KlidBoardView) ime.onCreateInputView();
		field(inputType, 0);
	}

	private EditorInfo field(int inputType, int imeOptions) {
		field = new Field();
		EditorInfo info = new EditorInfo();
		info.inputType = inputType;
		info.imeOptions = imeOptions;
		// doStartInput is not public, so reflection is used to make this field the service's input
		// connection. onStartInputView then picks the board for the field's type and options.
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
				ClassParameter.from(InputConnection.class, field),
				ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
		ime.onStartInputView(info, false);
		return info;
	}

	/**
	 * Returns the first key on the shown board whose primary code matches, or null.
	 */
	private Keyboard.Key key(int code) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] == code) return key;
		}
		return null;
	}

	/**
	 * True only when every code is on the shown board; with no codes it is true.
	 */
	private boolean shows(int... codes) {
		for (int code : codes) {
			if (key(code) == null) return false;
		}
		return true;
	}

	/** Taps the key as KeyboardView sends it; the key has to be on the shown board. */
	private void tap(int code) {
		assertNotNull("no key " + code, key(code));
		ime.onPress(code);
		ime.onKey(code, null);
		ime.onRelease(code);
		// One millisecond of looper time runs what the key posted and keeps consecutive taps close
		// together in time.
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
	}

	@Test
	public void fieldsGetTheirBoardsThemeAndStyle() {
		prefs("langset", "1", "theme", "3", "ajib", "false");
		start(InputType.TYPE_CLASS_PHONE);
		// Phone fields get the board with 49 and -4343. Text fields with langset 1 get the board
		// holding 1578.
		assertTrue(shows(49, -4343, 10));
		start(TEXT);
		assertTrue(shows(1578, 1581, -6363));
		assertEquals(0xffeeeeee, ((ColorDrawable) view.getBackground()).getColor());

		prefs("langset", "2", "theme", "2", "ajib", "true");
		start(TEXT);
		assertTrue(shows('q', -1, -322));
		// With ajib true, the q key has a popup resource.
		assertTrue(key('q').popupResId != 0);
		assertEquals(0xff0d2b4e, ((ColorDrawable) view.getBackground()).getColor());
		prefs("theme", "4");
		// A theme change needs a new service, so start is called again.
		start(TEXT);
		assertEquals(0xff1b3d2a, ((ColorDrawable) view.getBackground()).getColor());
	}

	@Test
	public void enterKeyShowsTheFieldsAction() {
		prefs("langset", "2");
		start(TEXT);
		// Changing only imeOptions relabels the enter key, code 10: the search action gets its own
		// label, and no action gets the return arrow.
		field(TEXT, EditorInfo.IME_ACTION_SEARCH);
		assertEquals("جستجو", key(10).label.toString());
		field(TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals("↵", key(10).label.toString());
	}

	@Test
	public void firstInputViewOpensTheGuideOnce() {
		start(TEXT);
		Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LMain.class.getName(), guide.getComponent().getClassName());
		// A second field on the same service starts no guide.
		field(TEXT, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void typesLettersSeparatorsDeleteAndShift() {
		prefs("langset", "1");
		start(TEXT);
		// 1662 is typed and then removed by -5. Enter goes out as a key event, not text, so the
		// field ends with 1576 and a space and saw DEL then ENTER.
		tap(1576);
		tap(32);
		tap(1662);
		tap(-5);
		tap(10);
		assertEquals("ب ", field.text());
		assertEquals(List.of(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER), field.keys);

		// -6363 moves to the board with q, which starts shifted. The period leaves shift off. Two
		// taps of -1 lock capitals through a letter, and after two more taps one letter leaves
		// shift off.
		tap(-6363);
		assertTrue(view.isShifted());
		tap('h');
		tap('i');
		tap('.');
		assertFalse(view.isShifted());
		tap(-1);
		assertTrue(view.isShifted());
		tap(-1);
		assertTrue(view.isShifted());
		tap('o');
		assertTrue("caps lock holds shift", view.isShifted());
		tap(-1);
		tap(-1);
		tap('k');
		assertFalse(view.isShifted());
		tap(-322);
		// Lower-casing makes the check ignore which letters came out as capitals.
		assertEquals("ب hi.ok ", field.text().toLowerCase());
		assertTrue("capitals again after the space", view.isShifted());
	}

	@Test
	public void switchesBoards() {
		prefs("langset", "1", "mssym", "true");
		start(TEXT);
		tap(-6363);
		assertTrue(shows('q'));
		tap(-6363);
		assertTrue(shows(1578));
		// From the 1578 board, -2 shows a symbol page. -9393 steps through three pages, told apart
		// by -121, -99 and -1601, and then wraps to the first.
		tap(-2);
		assertTrue(shows(-121, -9393));
		tap(-9393);
		assertTrue(shows(-99));
		tap(-9393);
		assertTrue(shows(-1601));
		tap(-9393);
		assertTrue(shows(-121, -9393));
		// -32 returns to the letters and types a space, the field's only text.
		tap(-32);
		assertTrue(shows(1578));
		assertEquals(" ", field.text());
		// -2323 leads through the page with -121 and -4343 to the numbers. -4343 and then -2323
		// lead back to the letters.
		tap(-2323);
		assertTrue(shows(-121, -4343));
		tap(-4343);
		assertTrue(shows(49, -4343));
		tap(-4343);
		tap(-2323);
		assertTrue(shows(1578));
	}

	@Test
	public void switchingKeepsTheLanguageAcrossSymbolsAndNumbers() {
		prefs("langset", "2");
		start(TEXT);
		// With the q board, -2 then -2323 reach the numbers, and -2323 again gives the page with
		// 64. Three -9393 taps wrap back to that page, and -2 returns to q, not to 1578.
		tap(-2);
		tap(-2323);
		assertTrue("symbols lead to the Latin numbers", shows(49, -4343));
		tap(-2323);
		assertTrue(shows(64));
		tap(-9393);
		tap(-9393);
		tap(-9393);
		assertTrue("the pages come back to the English symbols", shows(64));
		tap(-2);
		assertTrue(shows('q'));
	}

	@Test
	public void langsetThreeReopensTheLastBoard() {
		// langset 3 starts on the 1578 board. Each new field on the same service then reopens
		// whichever board was shown last, even a symbol page.
		prefs("langset", "3");
		start(TEXT);
		assertTrue(shows(1578));
		tap(-6363);
		field(TEXT, 0);
		assertTrue(shows('q'));
		tap(-2);
		field(TEXT, 0);
		assertTrue(shows(64));
	}

	@Test
	public void backBeforeAnyInputViewIsLeftToTheSystem() {
		ime = Robolectric.setupService(KlidBoardMain.class);
		// Before any input view exists, onKeyDown returns false for back.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void doubleTapsGiveThePairedLetter() {
		prefs("langset", "1", "time", "500");
		start(TEXT);
		// Two taps of a letter replace it with its pair, and a third tap types the plain letter
		// again. The 600 ms idle closes the double-tap window before the next pair. ط is both the
		// pair of ت and a letter with its own pair.
		int[][] pairs = {{'ت', 'ط'}, {'ل', 'غ'}, {'ا', 'ع'}, {'ط', 'ظ'}, {'ز', 'ض'}, {'د', 'ذ'}};
		StringBuilder expected = new StringBuilder();
		for (int[] pair : pairs) {
			tap(pair[0]);
			tap(pair[0]);
			tap(pair[0]);
			expected.append((char) pair[1]).append((char) pair[0]);
			ShadowLooper.idleMainLooper(600, MILLISECONDS);
		}
		assertEquals(expected.toString(), field.text());
		tap('ت');
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		tap('ت');
		// Two taps 600 ms apart, past the 500 ms time, type the letter twice.
		assertEquals(expected + "تت", field.text());
	}

	@Test
	public void stringKeysTypeTheirText() {
		prefs("langset", "1");
		start(TEXT);
		// The expected string is each key's text in tap order, some keys typing more than one
		// character. -9191 is tapped on the letters, and the other keys on the symbol pages
		// reached with -2 and -9393.
		tap(-9191);
		tap(-2);
		for (int code : new int[] {-121, -122, -123, -130, -131, -132, -140, -141, -201}) tap(code);
		tap(-9393);
		for (int code : new int[] {-99, -98, -202, -203, -204, -205}) tap(code);
		tap(-9393);
		for (int code = -1601; code >= -1621; code--) tap(code);
		tap(-6345);
		tap(-6355);
		tap(-6360);
		assertEquals("\u200c۱۲۳۴۵۶۸۹,%ریال 《》♡♥"
				+ "\u064e\u0621\u0650\u064f\u0652\u0627\u064e\u062a\u0627\u0650\u0646\u062a\u0627\u0650\u0627\u064f"
				+ "\u0627\u06cc\u062a\u0627\u064e\u0622\u06ba^\u064b\u064c\u064d\u0627\u0650\u062a\u0621\u064e\u0621\u064f"
				+ "\u0627\u064e\u0646\u062a\u0650\u0627\u06cc\u06ba" + "\u0640".repeat(16), field.text());
	}

	@Test
	public void longPresses() {
		prefs("langset", "2", "mcapsr", "false", "ajib", "true");
		start(TEXT);
		// Long-pressing -1 turns mcapsr on, saves it and shows a toast. A tap of -1 afterwards
		// shows a different toast.
		assertTrue(view.onLongPress(key(-1)));
		assertEquals("تایپ مختلط فعال گردید.", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ime).getBoolean("mcapsr", false));
		tap(-1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("هنگامی که تایپ مختلط"));

		view.onLongPress(key(10));
		tap(-6363);
		view.onLongPress(key(-9191));
		// Together, the long presses on enter and on -9191 from the board with q type this text.
		assertEquals("...\u200d ", field.text());

		view.onLongPress(key(-6363));
		Intent perf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Perf.class.getName(), perf.getComponent().getClassName());
		// Long-pressing -6363 starts Perf in a new, cleared task. A service can start an activity
		// only with NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, perf.getFlags());

		assertTrue(view.onLongPress(key(1662)));
		// Long-pressing 1662 opens a popup, so handleBack has one to close and returns true.
		assertTrue("the popup is open", view.handleBack());
	}

	@Test
	public void mixedTypingDrivesShiftInItsPattern() {
		prefs("langset", "2", "mcapsr", "true");
		start(TEXT);
		boolean[] pattern = new boolean[9];
		for (int i = 0; i < 9; i++) {
			// The fifth press is -5 while onKey still types a. Shift is sampled right after each
			// onPress, and the expected array fixes the pattern mcapsr drives.
			ime.onPress(i == 4 ? -5 : 'a');
			pattern[i] = view.isShifted();
			ime.onKey('a', null);
		}
		assertArrayEquals("delete does not move the pattern",
				new boolean[] {true, true, false, true, false, false, false, true, false}, pattern);
	}

	private List<ShadowCanvas.TextHistoryEvent> hints() {
		// Lays the view out 1080 pixels wide with free height, draws it onto a bitmap canvas and
		// returns every text the shadow canvas recorded, in draw order.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(1080, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		List<ShadowCanvas.TextHistoryEvent> drawn = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) drawn.add(shadowOf(canvas).getDrawnTextEvent(i));
		return drawn;
	}

	@Test
	public void hintsAreDrawnOnHintedKeysInTheThemeColour() {
		prefs("langset", "1", "theme", "3", "mshows", "true");
		start(TEXT);
		List<ShadowCanvas.TextHistoryEvent> hints = hints();
		List<String> texts = new ArrayList<>();
		for (ShadowCanvas.TextHistoryEvent hint : hints) {
			texts.add(hint.text);
			// With theme 3, every drawn text uses this colour and has a typeface set.
			assertEquals(0xff000000, hint.paint.getColor());
			assertNotNull(hint.paint.getTypeface());
		}
		assertTrue(texts.containsAll(List.of("\u0637", "\u0641", "\u062e", "...", "\u0672")));

		prefs("theme", "1");
		start(TEXT);
		// Theme 1 changes the colour, and mshows false draws no text at all.
		assertEquals(0xfff7f7f7, hints().get(0).paint.getColor());
		prefs("mshows", "false");
		start(TEXT);
		assertTrue(hints().isEmpty());
	}

	@Test
	public void swipesDoWhatTheirPreferenceSays() {
		prefs("langset", "1", "swipup", "2", "swipdown", "3", "swipleft", "4", "swipright", "5");
		start(TEXT);
		tap(1576);
		ime.swipeUp();
		ime.swipeRight();
		ime.swipeDown();
		ime.swipeLeft();
		// With settings 2 to 5, the four swipes leave the typed letter in place and record DEL,
		// ENTER and SPACE in that order.
		assertEquals("ب", field.text());
		assertEquals(List.of(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE), field.keys);
		prefs("swipup", "1", "swipdown", "6");
		// The new Field starts with no keys. Swipe settings 1 and 6 take effect on the same
		// service and change neither the text nor the key events.
		field(TEXT, 0);
		ime.swipeUp();
		ime.swipeDown();
		assertEquals("", field.text());
		assertTrue(field.keys.isEmpty());
	}

	@Test
	public void eachPressVibrates() {
		prefs("langset", "1", "vibs", "25", "sound", "true");
		start(TEXT);
		for (int code : new int[] {1576, -5, 10, 32}) {
			ime.onPress(code);
			// Each press, whatever its code, vibrates for the vibs value in milliseconds.
			assertEquals(25, shadowOf((Vibrator) ime.getSystemService(Vibrator.class)).getMilliseconds());
		}
	}

	@Test
	public void hardwareKeys() {
		prefs("langset", "1", "ajib", "true");
		start(TEXT);
		view.onLongPress(key(1662));
		// With the popup open, onKeyDown consumes back and closes the popup, so handleBack then
		// finds nothing to close.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(view.handleBack());

		KeyEvent altSpace = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0, KeyEvent.META_ALT_ON);
		// Alt with Space is consumed and answered with a fixed run of letter key events.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_SPACE, altSpace));
		assertEquals(List.of(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R,
				KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_D), field.keys);
		// Hardware enter and DEL are not consumed and are left to the system.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
	}
}
