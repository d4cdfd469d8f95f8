/*
 * Implements an Android input method that shows Persian and English letter boards, symbol boards
 * and number boards, and turns their keys into text in the focused editor. onCreate gets the
 * system services, onInitializeInterface builds every board from XML according to the theme and
 * layout preferences, and onCreateInputView inflates the view that matches the theme. onStartInput
 * picks a starting board from the field's input class, and onStartInputView shows it, then may
 * replace it using the language preference. onKey sends each code to one action: commit text,
 * switch board, double-tap letter replacement or plain character entry. loadSettings is called
 * again at several points, so preference changes take effect without restarting the service.
 */
package com.evvilia.shabeer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The KeyboardView calls back into this service through onPress, onKey, onText and the swipe
 * methods, because it is registered as that view's action listener.
 */
public class KlidBoardMain extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {

    static final boolean DEBUG = false;
    static final boolean PROCESS_HARD_KEYS = true;
    /**
     * Read by loadSettings with a default of 3. Values 1 to 4 pick the view layout, and 3 also
     * picks the light XML boards.
     */
    private int mTheme;
    private KeyboardView mInputView;
    /**
     * Cleared on every onStartInput.
     */
    private CompletionInfo[] mCompletions;

    /**
     * Holds the text that is shown as the editor's composing region while prediction is on. It is
     * cleared when input starts or finishes, and when the cursor moves away from it.
     */
    private StringBuilder mComposing = new StringBuilder();
    /**
     * When true, hardware keys are translated through translateKeyDown and typed characters
     * collect in mComposing instead of being committed at once.
     */
    private boolean mPredictionOn;
    private KlidBoard mKeyboardFa;
    private KlidBoard mKeyboardEn;
    /**
     * The board that onStartInput chooses from the field's input class and that onStartInputView
     * shows first.
     */
    private KlidBoard mCurKeyboard;
    /**
     * mNum1 and mNum2 are the two number boards. The NSw action swaps between them, and the Num
     * action opens mNum2 only when it starts from the Persian letter board.
     */
    private KlidBoard mNum1;
    private KlidBoard mNum2;
    /**
     * mSym1 is the first symbol board used with English and mSym1Fa is the one used with Persian.
     * Both lead to mSym2 and then mSym3 in the Sym cycle.
     */
    private KlidBoard mSym1;
    private KlidBoard mSym1Fa;
    private KlidBoard mSym2;
    private KlidBoard mSym3;

    /**
     * Loaded once in onCreate. Any code whose char appears in this string commits the composing
     * text and is then sent through sendKey.
     */
    private String mWordSeparators;
    private Vibrator mVibrator;
    /**
     * Vibration length in milliseconds for each nonzero key press, parsed from the "vibs"
     * preference.
     */
    private int mVib;
    /**
     * The four swipe fields hold action codes that runSwipeAction interprets. The default of 1
     * does nothing.
     */
    private int mSwipUp;
    private int mSwipDown;
    private int mSwipLeft;
    private int mSwipRight;
    /**
     * Time of the last unpaired shift press. A value of 0 means no first press is waiting.
     */
    private long mLastShiftTime;
    /**
     * Modifier state kept with MetaKeyKeyListener for hardware keys. It is reset only when a fresh
     * input starts, not on a restart.
     */
    private long mMetaState;
    private boolean mPSound;
    private boolean mShowGuide;
    private boolean mCapsLock;
    /**
     * Position from 1 to 8 in the mixed-caps shift pattern that advanceMixedCaps walks through.
     */
    private int mMixedCapsStep = 1;
    private AudioManager mAudioManager;
    /**
     * True when the ringer is not in normal mode. It is refreshed only by loadSettings, so a
     * ringer change is picked up the next time settings load.
     */
    private boolean mSilentMode;
    /**
     * 1, 2 or 3. switchBoard("LangSet") uses it to choose the board shown when a text field
     * starts.
     */
    private int mLangSet;
    /**
     * True when the last letter board was English. The symbol and number paths use it to decide
     * which letter or symbol board to go back to.
     */
    private boolean mLangEn;
    /**
     * The width used when the boards were last built, so that onInitializeInterface can skip
     * rebuilding them when the width has not changed.
     */
    private int mLastDisplayWidth;
    /**
     * Window in milliseconds for both the letter double-tap and the caps lock double-shift, parsed
     * from the "time" preference with a default of 500.
     */
    private int mDoubleTapTime;
    private boolean mMixedCaps;
    private boolean mAutoCaps;
    private boolean mSpaceToLetters;
    /**
     * mSym and mNum record whether switchBoard left a symbol board or a number board showing. They
     * decide where the CM, Num and LangSet actions go next.
     */
    private boolean mSym;
    private boolean mNum;
    /**
     * Selects the "ajib" XML letter layouts in place of the qwerty ones.
     */
    private boolean mAjib;
    /**
     * Created with the service and used to post the delayed commit of the paired letter on a
     * double tap.
     */
    private Handler mHandler = new Handler();

    /**
     * Timestamps of the last first tap for each double-tap letter. A value of 0 means no tap is
     * waiting to be paired.
     */
    private long mTe, mLam, mZe, mTa, mAa, mDal;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with Calligraphy lets its font substitution apply to views
        // this service inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    private static final int Dialogs = 0;

    public void onCreate() {
        super.onCreate();
        mWordSeparators = getResources().getString(R.string.word_separators);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // loadSettings reads the ringer mode through mAudioManager, so this assignment has to
        // happen before loadSettings is first called.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public void onInitializeInterface() {
        // loadSettings must run first because mTheme and mAjib decide which XML layouts are loaded.
        loadSettings();
        // The first call always builds the boards because mKeyboardEn is still null. Later calls
        // return early unless getMaxWidth differs from the width last recorded.
        if (mKeyboardEn != null) {
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;
            mLastDisplayWidth = displayWidth;
        }
        // Theme 3 loads the light XML variants. Every other theme value shares the default XML
        // set.
        if (mTheme == 3) {
            if (mAjib) {
                mKeyboardFa = new KlidBoard(this, R.xml.fa_ajib_light);
                mKeyboardEn = new KlidBoard(this, R.xml.en_ajib_light);
            } else {
                mKeyboardFa = new KlidBoard(this, R.xml.qwerty_fa_light);
                mKeyboardEn = new KlidBoard(this, R.xml.qwerty_en_light);
            }
            mSym1 = new KlidBoard(this, R.xml.qwerty_sym1_light);
            mSym1Fa = new KlidBoard(this, R.xml.sym1_fa_light);
            mSym2 = new KlidBoard(this, R.xml.qwerty_sym2_light);
            mSym3 = new KlidBoard(this, R.xml.qwerty_sym3_light);
            mNum1 = new KlidBoard(this, R.xml.number_light);
            mNum2 = new KlidBoard(this, R.xml.number_fa_light);
        } else {
            if (mAjib) {
                mKeyboardFa = new KlidBoard(this, R.xml.fa_ajib);
                mKeyboardEn = new KlidBoard(this, R.xml.en_ajib);
            } else {
                mKeyboardFa = new KlidBoard(this, R.xml.qwerty_fa);
                mKeyboardEn = new KlidBoard(this, R.xml.qwerty_en);
            }
            mSym1 = new KlidBoard(this, R.xml.qwerty_sym1);
            mSym1Fa = new KlidBoard(this, R.xml.sym1_fa);
            mSym2 = new KlidBoard(this, R.xml.qwerty_sym2);
            mSym3 = new KlidBoard(this, R.xml.qwerty_sym3);
            mNum1 = new KlidBoard(this, R.xml.number);
            mNum2 = new KlidBoard(this, R.xml.number_fa);
        }
    }

    @Override public View onCreateInputView() {
        // Settings are read again here so that mTheme reflects the current preference when the
        // layout is chosen.
        loadSettings();
        if (mTheme == 1)
            mInputView = (KeyboardView) getLayoutInflater().inflate(
                    R.layout.input, null);
        else if (mTheme == 2)
            mInputView = (KeyboardView) getLayoutInflater().inflate(
                    R.layout.input_2, null);
        else if (mTheme == 3)
            mInputView = (KeyboardView) getLayoutInflater().inflate(
                    R.layout.input_3, null);
        else if (mTheme == 4)
            mInputView = (KeyboardView) getLayoutInflater().inflate(
                    R.layout.input_4, null);
        mInputView.setOnKeyboardActionListener(this);
        // The Persian board is only the first one shown. onStartInputView later replaces it with
        // mCurKeyboard or the LangSet choice.
        mInputView.setKeyboard(mKeyboardFa);
        return mInputView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Per-field state is reset. The meta state is kept on a restart so that modifiers held in
        // the same field stay in effect.
        mComposing.setLength(0);
        if (!restarting) mMetaState = 0;
        mPredictionOn = false;
        mCompletions = null;
        // Number, date-time and phone fields start on mNum1. Text fields and every other class
        // start on the English letter board.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
            case InputType.TYPE_CLASS_PHONE:
                mCurKeyboard = mNum1;
                break;
            case InputType.TYPE_CLASS_TEXT:
                mCurKeyboard = mKeyboardEn;
                mPredictionOn = false;
                int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mPredictionOn = false;
                }
                // updateShiftKeyState does something only when the English board is the one shown,
                // so here it sets the initial caps for that board.
                if (attribute.inputType != InputType.TYPE_NULL) {
                    updateShiftKeyState(attribute);
                }
                break;
            default:
                mCurKeyboard = mKeyboardEn;
                updateShiftKeyState(attribute);
        }
        // The field's imeOptions are passed to the chosen board before the view is shown.
        mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        mComposing.setLength(0);
        // Hiding the candidates and going back to the English board gives the next field a known
        // starting point. closing() dismisses any key popups the view has open.
        setCandidatesViewShown(false);
        mCurKeyboard = mKeyboardEn;
        if (mInputView != null) {
            mInputView.closing();
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // Settings are reloaded each time the view is shown, so changes to the guide flag,
        // language preference and caps options apply right away.
        loadSettings();
        mInputView.setKeyboard(mCurKeyboard);
        mInputView.closing();
        // The guide activity opens once. Writing quick_edu as false with a synchronous commit
        // makes the next loadSettings read false, and FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from a service.
        if (mShowGuide) {
            Intent intent = new Intent(KlidBoardMain.this, LMain.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("quick_edu", false);
            editor.commit();
        }
        // Only text fields go through the LangSet choice. Number, date-time and phone fields keep
        // the number board from onStartInput.
        if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            switchBoard("LangSet");
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // If the cursor moves away from the end of the composing region, that region is finished
        // in place. For example, with composing text ending at 10 and a tap at offset 4,
        // newSelStart 4 differs from 10, so the buffer is cleared.
        if (mComposing.length() > 0 &&
                (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            mComposing.setLength(0);
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    private boolean translateKeyDown(int keyCode, KeyEvent event) {
        // Order matters here. handleKeyDown adds any modifier this key changes, getUnicodeChar
        // applies the current modifiers, and adjustMetaAfterKeypress then clears one-shot
        // modifiers so they affect only this key.
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, event);
        int c = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        InputConnection ic = getCurrentInputConnection();
        // A result of 0 means the key has no printable character. Returning false lets onKeyDown
        // fall back to the default handling.
        if (c == 0 || ic == null) {
            return false;
        }
        // A dead key arrives with the combining flag set. The mask keeps only the accent
        // character, which is then treated like a normal character.
        if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
        }
        // If the last composing character and this character combine through getDeadChar, the
        // accent is removed from the buffer and the combined character is typed in its place.
        if (mComposing.length() > 0) {
            char accent = mComposing.charAt(mComposing.length() - 1);
            int composed = KeyEvent.getDeadChar(accent, c);

            if (composed != 0) {
                c = composed;
                mComposing.setLength(mComposing.length() - 1);
            }
        }
        // The translated character follows the same path as a soft key press, with no alternate
        // codes.
        onKey(c, null);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first Back event is offered to the view, which consumes it when it has
                // something such as a popup to close.
                if (event.getRepeatCount() == 0 && mInputView != null) {
                    if (mInputView.handleBack()) {
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);

            // Returning false leaves Enter to the default key handling.
            case KeyEvent.KEYCODE_ENTER:

                return false;

            case KeyEvent.KEYCODE_SPACE:
                // Alt+Space types the word "android".
                if ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
                        keyDownUp(KeyEvent.KEYCODE_A);
                        keyDownUp(KeyEvent.KEYCODE_N);
                        keyDownUp(KeyEvent.KEYCODE_D);
                        keyDownUp(KeyEvent.KEYCODE_R);
                        keyDownUp(KeyEvent.KEYCODE_O);
                        keyDownUp(KeyEvent.KEYCODE_I);
                        keyDownUp(KeyEvent.KEYCODE_D);
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_DEL:
                // When composing text exists, Delete trims the buffer through handleBackspace
                // instead of reaching the editor.
                if (mComposing.length() > 0) {
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
                return super.onKeyDown(keyCode, event);

        }

        // Other keys are translated only while prediction is on. Otherwise they go to the default
        // handling.
        if (mPredictionOn && translateKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases are tracked only while prediction is on, the same condition under which
        // translateKeyDown tracks presses.
        if (mPredictionOn) {
            mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Commits the buffer with the cursor after it and empties the buffer. When the buffer is empty
     * it does nothing, so callers can call it without checking first.
     */
    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, 1);
            mComposing.setLength(0);
        }
    }

    /**
     * Acts only when the English board is shown. Shift turns on when caps lock is set or when the
     * field's cursor caps mode is nonzero, and the caps mode is asked for only when the current
     * editor has a non-null input type.
     */
    private void updateShiftKeyState(EditorInfo attr) {
        if (attr != null
                && mInputView != null && mKeyboardEn == mInputView.getKeyboard()) {
            int caps = 0;
            EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShifted(mCapsLock || caps != 0);
        }
    }

    /**
     * Sends a down event and then an up event, which the editor treats as one complete key press.
     */
    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * '\n' becomes an Enter key event and digits become digit key events, with everything else
     * committed as a character. For example, '7' is 55, and 55 - 48 + KEYCODE_0 (7) gives 14,
     * which is KEYCODE_7.
     */
    private void sendKey(int keyCode) {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    @Override
    public void onUpdateExtractingVisibility(EditorInfo ei) {
        // Setting this flag before the default logic runs keeps the fullscreen extract editor from
        // being used.
        ei.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        super.onUpdateExtractingVisibility(ei);
    }

    /**
     * The branches are tested in order, so a code that is a word separator never reaches any later
     * branch. Codes that match no branch are typed through handleCharacter.
     */
    public void onKey(int primaryCode, int[] keyCodes) {
        // Reset the double-tap timers of every letter except the one just pressed.
        if (primaryCode != 1578) mTe = 0;
        // Example: typing the first letter and then the ل key quickly clears mTe, so the next tap
        // on the first letter counts as a new first tap rather than a double tap.
        if (primaryCode != 1604) mLam = 0;
        if (primaryCode != 1575) mAa = 0;
        if (primaryCode != 1591) mTa = 0;
        if (primaryCode != 1586) mZe = 0;
        if (primaryCode != 1583) mDal = 0;
        // Composing text is committed first so that it ends up in front of the separator.
        if (isWordSeparator(primaryCode)) {
            if (mComposing.length() > 0) {
                commitTyped(getCurrentInputConnection());
            }
            sendKey(primaryCode);
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else if (primaryCode == -322 && mInputView != null) {
            onKey(32, keyCodes);
            if (mAutoCaps)
                if (!mMixedCaps) {
                    mInputView.setShifted(true);
                }
        } else if (primaryCode == -10 && mInputView != null) {
            onKey(10, keyCodes);
            if (mAutoCaps)
                if (!mMixedCaps) {
                    mInputView.setShifted(true);
                }
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            // Shift does something only on the English board. While mixed caps is on, the press
            // shows a long message and leaves shift as it is.
            if (mInputView.getKeyboard() == mKeyboardEn) {
                if (!mMixedCaps) {
                    handleShift();
                } else {
                    Toast.makeText(this,
                            "هنگامی که تایپ مختلط فعال است,کلید شیفت بی اثر است.\n" +
                                    "برای غیر فعال کردن این حال کلید شیفت را فشار دهید و نگه دارید.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && mInputView != null) {
            switchBoard("CM");
        } else if (primaryCode == -6363 && mInputView != null) {
            switchBoard("Lang");
        } else if (primaryCode == -2323 && mInputView != null) {
            switchBoard("Num");
        } else if (primaryCode == -4343 && mInputView != null) {
            switchBoard("NSw");
        } else if (primaryCode == -9393 && mInputView != null) {
            switchBoard("Sym");
        } else if (primaryCode == -1313) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            // commit() stores the toggled value before loadSettings reads it back into mMixedCaps.
            if (mMixedCaps) {
                editor.putBoolean("mcapsr", false);
                editor.commit();
                Toast.makeText(this, "تایپ مختلط غیر فعال گردید.", Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean("mcapsr", true);
                editor.commit();
                Toast.makeText(this, "تایپ مختلط فعال گردید.", Toast.LENGTH_SHORT).show();
            }
            loadSettings();
        } else if (primaryCode == -1717) {
            // NEW_TASK is needed because the activity is started from a service, and CLEAR_TASK
            // removes any task left open from an earlier launch.
            Intent intent = new Intent(this, Perf.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (primaryCode == -1515 && mInputView != null) {
            // This key does nothing.
        } else if (primaryCode == -6355 && mInputView != null) {
            // -6355 types five copies of U+0640, -6360 types ten, and -6345 types one.
            typeText("\u0640\u0640\u0640\u0640\u0640");
        } else if (primaryCode == 1578 && mInputView != null) {
            // A second tap within mDoubleTapTime replaces the letter with its paired letter.
            long eventTime = System.currentTimeMillis();
            // With mDoubleTapTime 500, a first tap at 1000 stores 1000; a second tap at 1300 passes
            // 1500 > 1300 and swaps the letter, while a tap at 1600 starts a new first tap.
            if ((mTe + mDoubleTapTime) > eventTime) {
                // When the tap is a double tap, handleBackspace removes the first letter. With an
                // empty buffer it sends a Delete key event, and the paired letter is committed 1
                // ms later on the handler, after this call returns. Resetting mTe to 0 makes a
                // third quick tap count as a new first tap.
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("ط", 1);
                    }
                }, 1);
                mTe = 0;
            } else {
                mTe = eventTime;
                getCurrentInputConnection().commitText("ت", 1);
            }
        } else if (primaryCode == 1604 && mInputView != null) {
            // The same double-tap rule as the key above, with its own timestamp and its own pair
            // of letters.
            long eventTime = System.currentTimeMillis();
            if ((mLam + mDoubleTapTime) > eventTime) {
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("غ", 1);
                    }
                }, 1);
                mLam = 0;
            } else {
                mLam = eventTime;
                getCurrentInputConnection().commitText("ل", 1);
            }
        } else if (primaryCode == 1575 && mInputView != null) {
            // The same double-tap rule, using mAa.
            long eventTime = System.currentTimeMillis();
            if ((mAa + mDoubleTapTime) > eventTime) {
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("ع", 1);
                    }
                }, 1);
                mAa = 0;
            } else {
                mAa = eventTime;
                getCurrentInputConnection().commitText("ا", 1);
            }
        } else if (primaryCode == 1591 && mInputView != null) {
            // The same double-tap rule, using mTa. Its single-tap letter matches the letter that a
            // double tap on the first key produces.
            long eventTime = System.currentTimeMillis();
            if ((mTa + mDoubleTapTime) > eventTime) {
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("ظ", 1);
                    }
                }, 1);
                mTa = 0;
            } else {
                mTa = eventTime;
                getCurrentInputConnection().commitText("ط", 1);
            }
        } else if (primaryCode == 1586 && mInputView != null) {
            // The same double-tap rule, using mZe.
            long eventTime = System.currentTimeMillis();
            if ((mZe + mDoubleTapTime) > eventTime) {
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("ض", 1);
                    }
                }, 1);
                mZe = 0;
            } else {
                mZe = eventTime;
                getCurrentInputConnection().commitText("ز", 1);
            }
        } else if (primaryCode == 1583 && mInputView != null) {
            // The same double-tap rule, using mDal.
            long eventTime = System.currentTimeMillis();
            if ((mDal + mDoubleTapTime) > eventTime) {
                handleBackspace();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getCurrentInputConnection().commitText("ذ", 1);
                    }
                }, 1);
                mDal = 0;
            } else {
                mDal = eventTime;
                getCurrentInputConnection().commitText("د", 1);
            }
        } else if (primaryCode == -6360 && mInputView != null) {
            typeText("\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640");
        } else if (primaryCode == -6345 && mInputView != null) {
            typeText("\u0640");
        } else if (primaryCode == -9191 && mInputView != null) {
            // -9191 types U+200C, and -9292 types U+200D followed by a space.
            typeText("\u200c");
        } else if (primaryCode == -9292 && mInputView != null) {
            typeText("\u200d ");
        } else if (primaryCode == -121 && mInputView != null) {
            typeText("۱");
        } else if (primaryCode == -122 && mInputView != null) {
            typeText("۲");
        } else if (primaryCode == -123 && mInputView != null) {
            typeText("۳");
        } else if (primaryCode == -130 && mInputView != null) {
            typeText("۴");
        } else if (primaryCode == -131 && mInputView != null) {
            typeText("۵");
        } else if (primaryCode == -132 && mInputView != null) {
            typeText("۶");
        } else if (primaryCode == -133 && mInputView != null) {
            for (int repeat = 1; repeat < 86; repeat++)
                typeText("");
        } else if (primaryCode == -134 && mInputView != null) {
            typeText("");
        } else if (primaryCode == -135 && mInputView != null) {
            typeText("");
        } else if (primaryCode == -150 && mInputView != null) {
            typeText("...");
        } else if (primaryCode == -140 && mInputView != null) {
            typeText("۸");
        } else if (primaryCode == -141 && mInputView != null) {
            typeText("۹");
        } else if (primaryCode == -201 && mInputView != null) {
            typeText(",");
        } else if (primaryCode == -202 && mInputView != null) {
            typeText("\u300a");
        } else if (primaryCode == -203 && mInputView != null) {
            typeText("\u300b");
        } else if (primaryCode == -204 && mInputView != null) {
            typeText("\u2661");
        } else if (primaryCode == -205 && mInputView != null) {
            typeText("\u2665");
        } else if (primaryCode == -1601 && mInputView != null) {
            typeText("\u064e");
        } else if (primaryCode == -1602 && mInputView != null) {
            typeText("\u0621\u0650");
        } else if (primaryCode == -1603 && mInputView != null) {
            typeText("\u064f");
        } else if (primaryCode == -1604 && mInputView != null) {
            typeText("\u0652");
        } else if (primaryCode == -1605 && mInputView != null) {
            typeText("\u0627\u064e\u062a");
        } else if (primaryCode == -1606 && mInputView != null) {
            typeText("\u0627\u0650\u0646\u062a");
        } else if (primaryCode == -1607 && mInputView != null) {
            typeText("\u0627\u0650");
        } else if (primaryCode == -1608 && mInputView != null) {
            typeText("\u0627\u064f");
        } else if (primaryCode == -1609 && mInputView != null) {
            typeText("\u0627\u06cc\u062a");
        } else if (primaryCode == -1610 && mInputView != null) {
            typeText("\u0627\u064e");
        } else if (primaryCode == -1611 && mInputView != null) {
            typeText("\u0622\u06ba");
        } else if (primaryCode == -1612 && mInputView != null) {
            typeText("^");
        } else if (primaryCode == -1613 && mInputView != null) {
            typeText("\u064b");
        } else if (primaryCode == -1614 && mInputView != null) {
            typeText("\u064c");
        } else if (primaryCode == -1615 && mInputView != null) {
            typeText("\u064d");
        } else if (primaryCode == -1616 && mInputView != null) {
            typeText("\u0627\u0650\u062a");
        } else if (primaryCode == -1617 && mInputView != null) {
            typeText("\u0621\u064e");
        } else if (primaryCode == -1618 && mInputView != null) {
            typeText("\u0621\u064f");
        } else if (primaryCode == -1619 && mInputView != null) {
            typeText("\u0627\u064e\u0646\u062a");
        } else if (primaryCode == -1620 && mInputView != null) {
            typeText("\u0650");
        } else if (primaryCode == -1621 && mInputView != null) {
            typeText("\u0627\u06cc\u06ba");
        } else if (primaryCode == -99 && mInputView != null) {
            typeText("%");
        } else if (primaryCode == -98 && mInputView != null) {
            typeText("\u0631\u06cc\u0627\u0644 ");
        } else if (primaryCode == -32 && mInputView != null) {
            // -32 types a space and then, if the mssym preference is on, runs CM. CM toggles mSym,
            // so from a symbol board this goes back to letters, but from a letter board it moves
            // to symbols.
            onKey(32, keyCodes);
            if (mSpaceToLetters) switchBoard("CM");
        } else {
            // Any code that no earlier branch matched is treated as a plain character.
            handleCharacter(primaryCode, keyCodes);
        }
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The batch edit makes the composing commit and the new text apply to the editor as one
        // change.
        ic.beginBatchEdit();
        if (mComposing.length() > 0) {
            commitTyped(ic);
        }
        ic.commitText(text, 0);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    public void setSuggestions(
            List<String> suggestions, boolean completions, boolean typedWordValid) {
        // Shows the candidates view when there are suggestions or when the extract view is shown.
        // In any other case it leaves the view as it is.
        if (suggestions != null && suggestions.size() > 0) {
            setCandidatesViewShown(true);
        } else if (isExtractViewShown()) {
            setCandidatesViewShown(true);
        }
    }

    private void handleBackspace() {
        // There are three cases. With more than one composing character, the last one is dropped
        // and the rest is shown again, so "ab" becomes "a". With exactly one, the buffer is
        // cleared and an empty commit removes the region. With none, a Delete key event goes to
        // the editor.
        int length = mComposing.length();
        if (length > 1) {
            mComposing.delete(length - 1, length);
            getCurrentInputConnection().setComposingText(mComposing, 1);
        } else if (length > 0) {
            mComposing.setLength(0);
            getCurrentInputConnection().commitText("", 0);
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL);
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void handleShift() {
        if (mInputView == null) {
            return;
        }
        // Calling checkToggleCapsLock first matters. Press 1 turns shift on, and a quick press 2
        // turns caps lock on, which keeps shift on. Later presses keep shift on until another
        // quick pair turns caps lock off, and then shift goes off.
        if (mKeyboardEn == mInputView.getKeyboard()) {
            checkToggleCapsLock();
            mInputView.setShifted(mCapsLock || !mInputView.isShifted());
        }
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        if (isInputViewShown()) {
            // The character is uppercased only when the view is showing and shifted, so lowercase
            // codes on the English board become capitals.
            if (mInputView.isShifted()) {
                primaryCode = Character.toUpperCase(primaryCode);
            }
        }
        // With prediction on, the character grows the composing region. Otherwise it is committed
        // at once. Either way the shift state is updated afterwards.
        if (mPredictionOn) {
            mComposing.append((char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else {
            getCurrentInputConnection().commitText(
                    String.valueOf((char) primaryCode), 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
        }
    }

    private void handleClose() {
        // The composing text is committed before hiding so that it is not lost when the view
        // closes.
        commitTyped(getCurrentInputConnection());
        requestHideSelf(0);
        mInputView.closing();
    }

    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        // Two shift presses within mDoubleTapTime milliseconds toggle caps lock. Resetting to 0 makes
        // a third quick press start a new pair instead of toggling again.
        if (mLastShiftTime + mDoubleTapTime > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }

    private String getWordSeparators() {
        return mWordSeparators;
    }

    public boolean isWordSeparator(int code) {
        // The code is cast to a char, and the result is true when that single character appears
        // anywhere in the separator string.
        return getWordSeparators().contains(String.valueOf((char) code));
    }

    /**
     * Each swipe direction runs the action code that loadSettings read for it.
     */
    public void swipeRight() {
        runSwipeAction(mSwipRight);
    }

    public void swipeLeft() {
        runSwipeAction(mSwipLeft);
    }

    public void swipeDown() {
        runSwipeAction(mSwipDown);
    }

    public void swipeUp() {
        runSwipeAction(mSwipUp);
    }

    /**
     * Every nonzero code vibrates for mVib milliseconds. Sound also needs the sound preference and
     * a normal ringer mode, which is read only in loadSettings.
     */
    public void onPress(int primaryCode) {
        if (primaryCode != 0) {
            mVibrator.vibrate(mVib);
        }
        if (mPSound && primaryCode != 0 && !mSilentMode) {
            // Delete, newline and space have their own click sounds, and every other code uses the
            // standard sound.
            int sound = AudioManager.FX_KEYPRESS_STANDARD;
            switch (primaryCode) {
                case Keyboard.KEYCODE_DELETE:
                    sound = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case '\n':
                    sound = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case ' ':
                    sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
            }
            mAudioManager.playSoundEffect(sound, 1.0f);
        }
        // Shift, delete, the mode change key and the language key do not advance the mixed-caps
        // pattern.
        if (mMixedCaps && primaryCode != 0 &&
                primaryCode != Keyboard.KEYCODE_SHIFT && primaryCode != Keyboard.KEYCODE_DELETE
                && primaryCode != -6363 && primaryCode != Keyboard.KEYCODE_MODE_CHANGE) {
            advanceMixedCaps();
        }
    }

    public void onRelease(int primaryCode) {
    }

    public void loadSettings() {
        // The numeric preferences are stored as strings, and Integer.parseInt throws
        // NumberFormatException if a stored value is not a decimal integer. The defaults are no
        // swipe action, 13 ms vibration, language setting 3, theme 3 and a 500 ms double-tap
        // window.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Any ringer mode other than normal, such as silent or vibrate, turns off key sounds until
        // settings are read again.
        mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
        mPSound = prefs.getBoolean("sound", true);
        mShowGuide = prefs.getBoolean("quick_edu", true);
        mSwipUp = Integer.parseInt(prefs.getString("swipup", "1"));
        mSwipDown = Integer.parseInt(prefs.getString("swipdown", "1"));
        mSwipLeft = Integer.parseInt(prefs.getString("swipleft", "1"));
        mSwipRight = Integer.parseInt(prefs.getString("swipright", "1"));
        mVib = Integer.parseInt(prefs.getString("vibs", "13"));
        mLangSet = Integer.parseInt(prefs.getString("langset", "3"));
        mTheme = Integer.parseInt(prefs.getString("theme", "3"));
        mDoubleTapTime = Integer.parseInt(prefs.getString("time", "500"));
        mMixedCaps = prefs.getBoolean("mcapsr", false);
        mAutoCaps = prefs.getBoolean("mcapsing", true);
        mSpaceToLetters = prefs.getBoolean("mssym", true);
        mAjib = prefs.getBoolean("ajib", true);
    }

    public void runSwipeAction(int action) {
        // 1 does nothing, 2 types a period, 3 sends Enter, 4 sends a Space key event, 5 deletes
        // and 6 commits any composing text and hides the keyboard. Any other value does nothing.
        switch (action) {
            case 1:
                break;
            case 2:
                typeText(".");
                break;
            case 3:
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            case 4:
                keyDownUp(KeyEvent.KEYCODE_SPACE);
                break;
            case 5:
                handleBackspace();
                break;
            case 6:
                handleClose();
                break;
            default:
                break;
        }
    }

    /**
     * Board switching is tracked by the mSym, mNum and mLangEn flags as well as by the shown board,
     * so each branch has to keep those flags in step. A board that matches no branch is left as it
     * is.
     */
    public void switchBoard(String action) {
        Keyboard current = mInputView.getKeyboard();
        // Lang switches between the two letter boards and updates mLangEn. From any other board,
        // current stays the same and that board is set again.
        if (action == "Lang") {
            if (current == mKeyboardEn) {
                current = mKeyboardFa;
                mLangEn = false;
            } else if (current == mKeyboardFa) {
                if (mAutoCaps)
                    if (!mMixedCaps) {
                        mInputView.setShifted(true);
                    }
                current = mKeyboardEn;
                mLangEn = true;
            }
            mInputView.setKeyboard(current);
            // After the switch, shift is turned on only when the board now shown is mCurKeyboard,
            // which onStartInput sets to the English board for text fields.
            if (mAutoCaps)
                if (!mMixedCaps && current == mCurKeyboard) {
                    mInputView.setShifted(true);
                }
        } else if (action == "NSw") {
            // NSw swaps between the two number boards. On any other board it sets the same board
            // again.
            if (current == mNum1) {
                current = mNum2;
            } else if (current == mNum2) {
                current = mNum1;
            }
            mInputView.setKeyboard(current);
        } else if (action == "Sym") {
            // Sym steps through mSym1 or mSym1Fa, then mSym2, then mSym3, and then back to the
            // first symbol board for the language in mLangEn.
            if (current == mSym1 || current == mSym1Fa) {
                mInputView.setKeyboard(mSym2);
            } else if (current == mSym2) {
                mInputView.setKeyboard(mSym3);
            } else if (current == mSym3) {
                if (mLangEn) {
                    mInputView.setKeyboard(mSym1);
                } else {
                    mInputView.setKeyboard(mSym1Fa);
                }
            }
        } else if (action == "CM") {
            // Toggles between letters and symbols. When symbols are entered from a board that is
            // not a letter board, mSym is still set but the board does not change.
            if (mSym) {
                mSym = false;
                if (!mLangEn) {
                    current = mKeyboardFa;
                } else {
                    current = mKeyboardEn;
                }
            } else {
                mSym = true;
                if (current == mKeyboardEn) {
                    mLangEn = true;
                    current = mSym1;
                } else if (current == mKeyboardFa) {
                    mLangEn = false;
                    current = mSym1Fa;
                }
            }
            mInputView.setKeyboard(current);
        } else if (action == "LangSet") {
            // 1 always opens Persian and 2 always opens English. 3 restores the last mode from the
            // mSym and mLangEn flags.
            if (mLangSet == 1) {
                mInputView.setKeyboard(mKeyboardFa);
            } else if (mLangSet == 2) {
                mInputView.setKeyboard(mKeyboardEn);
                if (mAutoCaps)
                    if (!mMixedCaps) {
                        mInputView.setShifted(true);
                    }
            } else if (mLangSet == 3) {
                if (mSym) {
                    if (mLangEn) {
                        mInputView.setKeyboard(mSym1);
                    } else {
                        mInputView.setKeyboard(mSym1Fa);
                    }
                } else {
                    if (mLangEn) {
                        mInputView.setKeyboard(mKeyboardEn);
                        if (mAutoCaps)
                            if (!mMixedCaps) {
                                mInputView.setShifted(true);
                            }
                    } else {
                        mInputView.setKeyboard(mKeyboardFa);
                    }
                }
            }
        } else if (action == "Num") {
            // Example: on the Persian letters with both flags false, Num sets mNum and mLangEn
            // false and shows mNum2. Pressing Num again clears mNum and goes back to mKeyboardFa.
            // From a symbol board, Num instead moves between mNum1 and that language's first
            // symbol board.
            if (mSym) {
                if (mNum) {
                    mNum = false;
                    if (mLangEn) {
                        current = mSym1;
                    } else {
                        current = mSym1Fa;
                    }
                } else {
                    mNum = true;
                    current = mNum1;
                }
            } else {
                if (mNum) {
                    mNum = false;
                    if (!mLangEn) {
                        current = mKeyboardFa;
                    } else {
                        current = mKeyboardEn;
                    }
                } else {
                    mNum = true;
                    if (current == mKeyboardEn) {
                        mLangEn = true;
                        current = mNum1;
                    } else if (current == mKeyboardFa) {
                        mLangEn = false;
                        current = mNum2;
                    }
                }
            }
            mInputView.setKeyboard(current);
        }
    }

    /**
     * Drives mixed typing on the English board. mMixedCapsStep cycles 1 to 8 and gives the shift
     * pattern on, on, off, on, off, off, on, off, then starts again at 1. The counter does not move
     * while any other board is shown.
     */
    public void advanceMixedCaps() {
        if (mKeyboardEn == mInputView.getKeyboard()) {
            boolean shifted = false;
            // onPress runs this when the key goes down, before onKey delivers it, so the shift
            // state set here decides the case of that same key. Step 8 leaves shifted false and
            // starts the cycle again at 1.
            switch (mMixedCapsStep) {
                case 1:
                    mMixedCapsStep++;
                    shifted = true;
                    break;
                case 2:
                    mMixedCapsStep++;
                    shifted = true;
                    break;
                case 3:
                    mMixedCapsStep++;
                    shifted = false;
                    break;
                case 4:
                    mMixedCapsStep++;
                    shifted = true;
                    break;
                case 5:
                    mMixedCapsStep++;
                    shifted = false;
                    break;
                case 6:
                    mMixedCapsStep++;
                    shifted = false;
                    break;
                case 7:
                    mMixedCapsStep++;
                    shifted = true;
                    break;
                case 8:
                    mMixedCapsStep = 1;
                    break;
            }
            mInputView.setShifted(shifted);
        }
    }

    public void typeText(String text) {
        // Commits straight to the editor with the cursor after the text, without touching
        // mComposing or the shift state.
        getCurrentInputConnection().commitText(text, 1);
    }

}
