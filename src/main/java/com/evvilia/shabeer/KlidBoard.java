/*
 * Builds a soft keyboard from an XML layout, making every key a LatinKey and remembering the key
 * whose first code is 10 so that setImeOptions can later relabel it for the editor's action.
 * setImeOptions only acts after the layout has been parsed, because mEnterKey is set only while
 * keys are created.
 */
package com.evvilia.shabeer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class KlidBoard extends Keyboard {

	private Key mEnterKey;

	public KlidBoard(Context context, int xmlLayoutResId) {  
		super(context, xmlLayoutResId);  
	}
	public KlidBoard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) { 
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
	}

	@Override   
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y,         
			XmlResourceParser parser) {         
		Key key = new LatinKey(res, parent, x, y, parser);         
		// Code 10 is the newline character; if several keys carry it, the last one parsed is kept.
		if (key.codes[0] == 10) {             
			mEnterKey = key;         
		}         
		return key;     
	}

	void setImeOptions(Resources res, int options) {     
		if (mEnterKey == null) {         
			return;     
		}
		int label;
		// Because IME_FLAG_NO_ENTER_ACTION is kept in the mask, IME_ACTION_SEND combined with that
		// flag matches no case and falls to the default return label.
		switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
			case EditorInfo.IME_ACTION_GO:
				label = R.string.label_go;
				break;
			case EditorInfo.IME_ACTION_NEXT:
				label = R.string.label_next;
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				label = R.string.label_search;
				break;
			case EditorInfo.IME_ACTION_SEND:
				label = R.string.label_send;
				break;
			default:
				label = R.string.key_return;
				break;
		}
		// The icon is cleared so that the text label alone stands for the key.
		mEnterKey.icon = null;
		mEnterKey.label = res.getText(label);
	}     
	static class LatinKey extends Keyboard.Key {         
		public LatinKey( Resources res, Keyboard.Row parent, int x, int y,
				XmlResourceParser parser) {             
			super(res, parent, x, y,parser);         
		}         
		@Override         
		public boolean isInside(int x, int y) {             
			// Testing y-10 shifts the cancel key's hit area down by 10 pixels: a touch counts when
			// key.y+10 <= y < key.y+height+10.
			if(codes[0] == Keyboard.KEYCODE_CANCEL)                 
				return super.isInside(x, y-10);             
			return super.isInside(x, y);         
		}     
	}
}
