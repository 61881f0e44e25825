/*
 * Holds static helpers for display text: highlighting a keyword with colored spans, turning a
 * millisecond duration into localized hours and minutes, rewriting vertical punctuation forms into
 * horizontal ones, and putting each ASCII letter and digit on its own line. The methods are
 * independent of each other and share no state except a single static Toast reused by the toast
 * helper.
 */
package com.raldavik.bookreader.pdb2.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.raldavik.bookreader.pdb2.R;

public class CommonUtils {
	private static Toast mToast = null;
	
	/**
	 * Highlights case-insensitive matches that start the text or follow a space. For target "The
	 * Old Man" and keyword "o", the prefix check fails, " o" is found at 3, and the span covers 4
	 * to 5, the "O" of "Old". Span length comes from the keyword, not the lowercased copy.
	 */
	private static SpannableString getDisplayedString(String target, CharSequence keyword,
			int color_fg, int color_bg) {
		SpannableString displayedString;        
        String tempString = target.toLowerCase();
        String word = keyword.toString().toLowerCase();
        int len = keyword.length();
        int affectedPosition = -1;
        
        displayedString = new SpannableString(target);
        
        if (tempString.startsWith(word)) {
        	displayedString.setSpan(new ForegroundColorSpan(color_fg),
        			0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	displayedString.setSpan(new BackgroundColorSpan(color_bg),
        			0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        // The leading space restricts later matches to word starts; the span then skips that space
        // by starting one character later.
        word = " " + word;
        while ((affectedPosition = tempString.indexOf(word, affectedPosition+1)) > -1) {
        	displayedString.setSpan(new ForegroundColorSpan(color_fg),
        			affectedPosition+" ".length(), affectedPosition+" ".length()+len,
        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	displayedString.setSpan(new BackgroundColorSpan(color_bg),
        			affectedPosition+" ".length(), affectedPosition+" ".length()+len,
        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		
		return displayedString;
	}
	
	/**
	 * Highlights every case-insensitive occurrence, wherever it falls. The search resumes one
	 * character after each hit, so overlapping matches are all marked; "aaa" with keyword "aa"
	 * gets spans at 0 to 2 and 1 to 3.
	 */
	public static SpannableString getDisplayedStringMatchAll(String target, CharSequence keyword,
			int color_fg, int color_bg) {
		SpannableString displayedString;        
        String tempString = target.toLowerCase();
        String word = keyword.toString().toLowerCase();
        int len = keyword.length();
        int affectedPosition = -1;
        
        displayedString = new SpannableString(target);
        
        while ((affectedPosition = tempString.indexOf(word, affectedPosition+1)) > -1) {
        	displayedString.setSpan(new ForegroundColorSpan(color_fg),
        			affectedPosition, affectedPosition+len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	displayedString.setSpan(new BackgroundColorSpan(color_bg),
        			affectedPosition, affectedPosition+len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		
		return displayedString;
	}
	
	/**
	 * Converts milliseconds to whole minutes and hours using plural or singular string resources.
	 * For 3,900,000 ms: 3900 seconds, 65 minutes, so 1 hour and 5 minutes gives text_hour(1) plus
	 * " " plus text_minutes(5). Durations under 60 seconds, zero or negative all show 0 minutes.
	 */
	public static String getTimeString(Context context, long time) {
		String text = null;
		int second;
		if (time > 0) {
			second = (int)(time / 1000);
			if (second >= 60) {
				int hour;
				int minute = second / 60;
				
				if (minute >= 60) {
					hour = minute / 60;
					minute = minute % 60;
					if (hour > 1) {
						text = context.getString(R.string.text_hours, hour);
					} else {
						text = context.getString(R.string.text_hour, hour);
					}
					
					// A zero minute remainder is left out, so 7,200,000 ms shows only the two-hour
					// text.
					if (minute > 1) {
						text += " ";
						text += context.getString(R.string.text_minutes, minute);
					} else if (minute > 0) {
						text += " ";
						text += context.getString(R.string.text_minute, minute);
					}
				} else if (minute > 1) {
					text = context.getString(R.string.text_minutes, minute);
				} else {
					text = context.getString(R.string.text_minute, minute);
				}
			} else {
				text = context.getString(R.string.text_minute, 0);
			}
		} else {
			text = context.getString(R.string.text_minute, 0);
		}
		return text;
	}
	
	/**
	 * Carriage returns are removed so only '\n' line breaks remain, then each vertical
	 * presentation form is replaced with its horizontal counterpart; two different characters both
	 * become an em dash.
	 */
	public static String convertSymbols(String text) {
		text = text.replace("\r", "");
		text = text.replace('\ufe31', '\u2014');	// PRESENTATION FORM FOR VERTICAL EM DASH
		text = text.replace('\uff5c', '\u2014');	// FULLWIDTH VERTICAL LINE
		text = text.replace('\ufe35', '\u0028');	// PRESENTATION FORM FOR VERTICAL LEFT PARENTHESIS
		text = text.replace('\ufe36', '\u0029');	// PRESENTATION FORM FOR VERTICAL RIGHT PARENTHESIS
		text = text.replace('\ufe3f', '\u3008');	// PRESENTATION FORM FOR VERTICAL LEFT ANGLE BRACKET
		text = text.replace('\ufe40', '\u3009');	// PRESENTATION FORM FOR VERTICAL RIGHT ANGLE BRACKET
		text = text.replace('\ufe3d', '\u300a');	// PRESENTATION FORM FOR VERTICAL LEFT DOUBLE ANGLE BRACKET
		text = text.replace('\ufe3e', '\u300b');	// PRESENTATION FORM FOR VERTICAL RIGHT DOUBLE ANGLE BRACKET
		text = text.replace('\ufe39', '\u3014');	// PRESENTATION FORM FOR VERTICAL LEFT TORTOISE SHELL BRACKET
		text = text.replace('\ufe3a', '\u3015');	// PRESENTATION FORM FOR VERTICAL RIGHT TORTOISE SHELL BRACKET
		text = text.replace('\ufe3b', '\u3010');	// PRESENTATION FORM FOR VERTICAL LEFT BLACK LENTICULAR BRACKET
		text = text.replace('\ufe3c', '\u3011');	// PRESENTATION FORM FOR VERTICAL RIGHT BLACK LENTICULAR BRACKET
		text = text.replace('\ufe41', '\u300c');	// PRESENTATION FORM FOR VERTICAL LEFT CORNER BRACKET
		text = text.replace('\ufe42', '\u300d');	// PRESENTATION FORM FOR VERTICAL RIGHT CORNER BRACKET
		text = text.replace('\ufe43', '\u300e');	// PRESENTATION FORM FOR VERTICAL LEFT WHITE CORNER BRACKET
		text = text.replace('\ufe44', '\u300f');	// PRESENTATION FORM FOR VERTICAL RIGHT WHITE CORNER BRACKET
		return text;
	}
	
	/**
	 * Appends a newline after every ASCII letter and digit. Added newlines are never themselves
	 * replaced, so each character gets exactly one: "AB 1" becomes "A\nB\n 1\n".
	 */
	public static String convertAlphabets(String text) {
		text = text.replace("A", "A\n");
		text = text.replace("B", "B\n");
		text = text.replace("C", "C\n");
		text = text.replace("D", "D\n");
		text = text.replace("E", "E\n");
		text = text.replace("F", "F\n");
		text = text.replace("G", "G\n");
		text = text.replace("H", "H\n");
		text = text.replace("I", "I\n");
		text = text.replace("J", "J\n");
		text = text.replace("K", "K\n");
		text = text.replace("L", "L\n");
		text = text.replace("M", "M\n");
		text = text.replace("N", "N\n");
		text = text.replace("O", "O\n");
		text = text.replace("P", "P\n");
		text = text.replace("Q", "Q\n");
		text = text.replace("R", "R\n");
		text = text.replace("S", "S\n");
		text = text.replace("T", "T\n");
		text = text.replace("U", "U\n");
		text = text.replace("V", "V\n");
		text = text.replace("W", "W\n");
		text = text.replace("X", "X\n");
		text = text.replace("Y", "Y\n");
		text = text.replace("Z", "Z\n");
		text = text.replace("a", "a\n");
		text = text.replace("b", "b\n");
		text = text.replace("c", "c\n");
		text = text.replace("d", "d\n");
		text = text.replace("e", "e\n");
		text = text.replace("f", "f\n");
		text = text.replace("g", "g\n");
		text = text.replace("h", "h\n");
		text = text.replace("i", "i\n");
		text = text.replace("j", "j\n");
		text = text.replace("k", "k\n");
		text = text.replace("l", "l\n");
		text = text.replace("m", "m\n");
		text = text.replace("n", "n\n");
		text = text.replace("o", "o\n");
		text = text.replace("p", "p\n");
		text = text.replace("q", "q\n");
		text = text.replace("r", "r\n");
		text = text.replace("s", "s\n");
		text = text.replace("t", "t\n");
		text = text.replace("u", "u\n");
		text = text.replace("v", "v\n");
		text = text.replace("w", "w\n");
		text = text.replace("x", "x\n");
		text = text.replace("y", "y\n");
		text = text.replace("z", "z\n");
		text = text.replace("1", "1\n");
		text = text.replace("2", "2\n");
		text = text.replace("3", "3\n");
		text = text.replace("4", "4\n");
		text = text.replace("5", "5\n");
		text = text.replace("6", "6\n");
		text = text.replace("7", "7\n");
		text = text.replace("8", "8\n");
		text = text.replace("9", "9\n");
		text = text.replace("0", "0\n");
		text = text.replace("\n" + " ", "\n" + "\u3000");	// "\u3000" is Ideographic Space
		return text.trim();
	}
	
	/**
	 * Reuses one static Toast: after the first call, the current toast is cancelled and its text
	 * replaced, so quick repeated calls replace the message instead of queueing. The toast keeps
	 * the context it was first created with.
	 */
	public static void showStaticShortToast(Context context, int resId) {
		if (mToast == null) {
			mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			mToast.cancel();
			mToast.setText(context.getString(resId));
			mToast.show();
		}
	}
}
