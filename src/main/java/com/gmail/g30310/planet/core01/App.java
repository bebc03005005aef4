/*
 * Static helpers for the app: they save and apply a UI locale, cache an integer SeTargetType
 * preference, write bitmaps as uncompressed TGA files, render text into texture images described
 * by IniProfile entries, expand placeholders in display text, and run a load-penalty timer kept in
 * SharedPreferences. Several methods share static state: DefaultLocale is captured by the first
 * SetLocale call, SeTargetType holds whatever SetSeTargetType last loaded or set, and _penaltyTime
 * holds the value computed by the last isUserLoadPenalty that passed the isSecure check. The
 * texture builders resolve resource names, draw with a Canvas and hand the bitmap to one of the
 * TGA writers.
 */
package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App {
	public static boolean EnableGooglePlay = true;
	public static final int SeTargetType_Default = 0;

	/** penalty time (sec) */
	static final long PenaltyTimeSec = 60 * 60;

	/** remaining penalty time (sec) */
	static long	_penaltyTime;
	public static final int PrefDef_SeTargetType = 0;
	public static final String PrefKey_SeTargetType = "config_se_target";
	public static final String PrefKey_Locale = "config_locale";
	public static final String PrefDef_Locale= "def";
	public static final String LocaleDefault= "def";
	public static final String LocaleJA= "ja";
	public static final String LocaleTC= "tc";
	public static final String LocaleTC2= "rtw";
	public static final String LocaleUS= "us";
	/**
	 * Captured from Locale.getDefault() on the first SetLocale(Context, String) call, before this
	 * class changes the default, so "def" can restore the system locale after another locale was
	 * applied.
	 */
	private static Locale DefaultLocale;
	private static int SeTargetType;
	static final String tagUserLoadPenalty = "ulp";
	static final String tagUserLoadPenaltyResult = "ulpr";

	/**
	 * Only "ja", "tc" and "us" are stored as given; null or any other string, including "rtw", is
	 * stored as "def". commit writes synchronously.
	 */
	public static void SaveLocale(Context context, String locale) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (locale != null) {
			switch (locale) {
				case LocaleJA:
				case LocaleTC:
				case LocaleUS:
					break;
				default:
					locale = PrefDef_Locale;
			}
		} else {
			locale = PrefDef_Locale;
		}

		pref.edit().putString(PrefKey_Locale, locale).commit();
	}
	public static String LoadLocale(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "def" when nothing was saved.
		return pref.getString(PrefKey_Locale, PrefDef_Locale);
	}

	/**
	 * Array order matches the indices used by GetLocaleIndex and GetLocaleString: 0 default, 1 ja,
	 * 2 us, 3 tc.
	 */
	public static int[] GetLocaleTextId() {
		return new int[] {
				R.string.app_config_locale_default,
				R.string.app_config_locale_ja,
				R.string.app_config_locale_us,
				R.string.app_config_locale_zh_rtw
		};
	}
	/**
	 * A switch on a String throws NullPointerException for null, so locale must be non-null;
	 * unknown strings map to 0, e.g. "rtw" gives 0 and "us" gives 2.
	 */
	public static int GetLocaleIndex(String locale) {
		switch (locale) {
			case LocaleJA: return 1;
			case LocaleUS: return 2;
			case LocaleTC: return 3;
			default: return 0;
		}
	}
	/**
	 * Inverse of GetLocaleIndex; any value outside 1..3, such as -1 or 4, yields "def".
	 */
	public static String GetLocaleString(int v) {
		switch (v) {
			case 1: return LocaleJA;
			case 2: return LocaleUS;
			case 3: return LocaleTC;
		}
		return LocaleDefault;
	}

	/**
	 * Applies the saved locale string and returns it, so the caller can tell which setting is now
	 * active.
	 */
	public static String SetLocale(Context context) {
		String	result = App.LoadLocale(context);
		App.SetLocale(context, result);
		return result;
	}

	/**
	 * A null locale leaves theLocale at the current default, so the current default is applied
	 * again; "def" and unknown strings fall back to DefaultLocale. The chosen locale becomes the
	 * JVM default and is pushed into this context's resources through a fresh Configuration.
	 */
	public static void SetLocale(Context context, String locale) {
		Locale theLocale = Locale.getDefault();
		if (DefaultLocale == null) {
			DefaultLocale = theLocale;
		}
		if (locale != null) {
			switch (locale) {
				case LocaleJA:
					theLocale = Locale.JAPANESE;
					break;
				case LocaleUS:
					theLocale = Locale.US;
					break;
				case LocaleTC:
					theLocale = Locale.TRADITIONAL_CHINESE;
					break;
				default:
					theLocale = DefaultLocale;
					break;
			}
		}
		Locale.setDefault(theLocale);

		Configuration config = new Configuration();
		config.locale = theLocale;
		context.getResources().updateConfiguration(config, null);
	}

	public static int[] GetSeTargetTypeTextId() {
		return new int[] {
				R.string.app_config_se_target0,
				R.string.app_config_se_target1,
				R.string.app_config_se_target2
		};
	}
	public static int[] GetContrastTypeTextId() {
		return new int[] {
				R.string.app_config_contrast_soft,
				R.string.app_config_contrast_normal,
				R.string.app_config_contrast_high,
				R.string.app_config_contrast_vivid
		};
	}
	private static void SaveSeTargetType(Context context, int v) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(PrefKey_SeTargetType, v).commit();
	}
	private static int LoadSeTargetType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PrefKey_SeTargetType, SeTargetType_Default);
	}
	/**
	 * Refreshes the cached value from preferences; returns 0 when nothing was saved.
	 */
	static int SetSeTargetType(Context context) {
		SeTargetType = LoadSeTargetType(context);
		return SeTargetType;
	}
	/**
	 * Updates the cache first, then persists it synchronously, so GetSeTargetType sees the new
	 * value even before the commit finishes.
	 */
	static int SetSeTargetType(Context context, int v) {
		SeTargetType = v;
		SaveSeTargetType(context, SeTargetType);
		return SeTargetType;
	}
	/**
	 * Returns 0 (the static default) until one of the SetSeTargetType overloads has run.
	 */
	static int GetSeTargetType() {
		return SeTargetType;
	}

	/**
	 * Writes an 18-byte header for image type 2 (uncompressed true color) followed by raw pixels.
	 * getPixels yields ARGB ints, so the low byte is blue, which gives the BGR(A) byte order TGA
	 * expects. Width and height are stored as 16-bit little-endian values, e.g. 300 becomes bytes
	 * 0x2C, 0x01; sizes above 65535 are truncated.
	 */
	public static void WriteTGA(Bitmap src, File file) throws IOException {
		int width = src.getWidth();
		int height = src.getHeight();

		boolean has_alpha = src.hasAlpha();
        int pixels[] = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        int pixelSize = has_alpha ? 4 : 3;

        int		i, bi, x, y;
        byte[] data = new byte[pixelSize * width * height];
        if (has_alpha) {
        	// BGRA
        	for (bi = 0, y = height - 1; y >= 0; --y) {
	        	// Alpha path: rows go from the bottom row up, pixels left to right, which matches
	        	// the bottom-left origin the descriptor declares.
	        	for (x = 0; x < width; ++x, bi += pixelSize) {
	        		i = x + y * width;
	        		data[bi+0] = (byte)((pixels[i] >> 0) & 255);
	        		data[bi+1] = (byte)((pixels[i] >> 8) & 255);
	        		data[bi+2] = (byte)((pixels[i] >> 16) & 255);
	        		data[bi+3] = (byte)((pixels[i] >> 24) & 255);
	        	}
        	}
        } else {
        	// BGR
        	for (i = 0, bi =  pixelSize * width * height -1; bi >= 0; bi -= pixelSize, ++i) {
        		// Non-alpha path fills data from its last byte backwards: pixel 0 (top-left) lands
        		// in the final three bytes, so the file holds the whole image reversed, bottom row
        		// first and each row right to left.
        		data[bi-2] = (byte)((pixels[i] >> 0) & 255);
        		data[bi-1] = (byte)((pixels[i] >> 8) & 255);
        		data[bi-0] = (byte)((pixels[i] >> 16) & 255);
        	}
        }

        byte head[] = new byte[18];
        head[0] = (byte)0;
        head[1] = (byte)0;
        head[2] = (byte)2;
        head[3] = (byte)0;
        head[4] = (byte)0;
        head[5] = (byte)0;
        head[6] = (byte)0;
        head[7] = (byte)0;
        head[8] = (byte)0;
        head[9] = (byte)0;
        head[10] = (byte)0;
        head[11] = (byte)0;
        head[12] = (byte)((src.getWidth() >> 0) & 0xff);
        head[13] = (byte)((src.getWidth() >> 8) & 0xff);
        head[14] = (byte)((src.getHeight() >> 0) & 0xff);
        head[15] = (byte)((src.getHeight() >> 8) & 0xff);
        head[16] = (byte)(has_alpha ? 32 : 24);
        // The low four bits hold the alpha bits per pixel: 8 with alpha, 0 without. Bit 4 marks
        // rows stored right to left, as the BGR path writes them; BGRA rows go left to right.
        head[17] = (byte)(has_alpha ? 8 : 0x10);

        // Mode "rw" does not truncate an existing file, so setLength trims bytes left over from a
        // longer earlier file.
        RandomAccessFile saveFile = new RandomAccessFile(file, "rw");
        saveFile.write(head);
        saveFile.write(data);
        saveFile.setLength(saveFile.getFilePointer());
        saveFile.close();
	}
	/**
	 * Writes an 8-bit grayscale TGA whose gray value is each pixel's alpha channel, rows bottom to
	 * top with descriptor 0 (bottom-left origin, left to right).
	 */
	public static void WriteTGA_BW(Bitmap src, File file) throws IOException {
		int width = src.getWidth();
		int height = src.getHeight();

		int pixels[] = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		int pixelSize = 1;

		int x, y, i, bi;
		byte[] data = new byte[pixelSize * width * height];
		for (bi = 0, y = height - 1; y >= 0; --y) {
			for (x = 0; x < width; ++x, bi += pixelSize) {
				i = x + y * width;
				// Shift 24 takes the alpha byte, so any fully opaque pixel becomes 255 whatever
				// its color.
				data[bi+0] = (byte)((pixels[i] >> 24) & 255);
			}
		}

		byte head[] = new byte[18];
		head[0] = (byte)0;
		head[1] = (byte)0;
		head[2] = (byte)3;			// 3: uncompressed grayscale
		head[3] = (byte)0;
		head[4] = (byte)0;
		head[5] = (byte)0;
		head[6] = (byte)0;
		head[7] = (byte)0;
		head[8] = (byte)0;
		head[9] = (byte)0;
		head[10] = (byte)0;
		head[11] = (byte)0;
		head[12] = (byte)((src.getWidth() >> 0) & 0xff);
		head[13] = (byte)((src.getWidth() >> 8) & 0xff);
		head[14] = (byte)((src.getHeight() >> 0) & 0xff);
		head[15] = (byte)((src.getHeight() >> 8) & 0xff);
		head[16] = (byte)8;
		head[17] = (byte)0;

		RandomAccessFile saveFile = new RandomAccessFile(file, "rw");
		saveFile.write(head);
		saveFile.write(data);
		saveFile.setLength(saveFile.getFilePointer());
		saveFile.close();
	}

	/**
	 * Reads section "" keys "t" (text resource name), "n" (item name), "i" (icon), "l" (layout
	 * letters), "shadow" and "p" (output path), draws white text on the icon drawable and writes
	 * it with WriteTGA. Returns false if any step throws, for example when the path cannot be
	 * opened.
	 */
	public static boolean CreateTexture0(GameActivity gameActivity, IniProfile data) {
		try {
			Context context = gameActivity.getApplicationContext();
			Resources resources = context.getResources();

			int resId = R.drawable.empty;
			String text = data.getString("", "t", ""),
					name = "";
			// An empty "t" selects memo mode, which wraps the resource "gameitem_name_" + n
			// instead of drawing a single line.
			boolean on_memo = text.length() == 0;
			if (!on_memo) {
				try {
					int id = resources.getIdentifier(text, "string", context.getPackageName());
					// getIdentifier returns 0 when no resource is found, and getString then
					// throws, so text keeps the raw key.
					text = resources.getString(id);
				} catch (Exception e) {
					// skip
				}
			} else {
				try {
					name = "gameitem_name_" + data.getString("", "n", "");
					name = name.toLowerCase(Locale.getDefault());
					int id = resources.getIdentifier(name, "string", context.getPackageName());
					// On failure name keeps the lowercased "gameitem_name_..." key and that key is
					// drawn.
					name = resources.getString(id);
				} catch (Exception e) {
					// skip
				}
			}

			try {
				// get resId
				String sicon = data.getString("", "i", "");
				sicon = "gameitem_icon_" + sicon;
				int id = resources.getIdentifier(sicon, "drawable", context.getPackageName());
				// An id of 0 means no such drawable, so the blank R.drawable.empty stays in use.
				if (id != 0) {
					resId = id;
				}
			} catch (Exception e) {
				// skip
			}

			// create texture
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Canvas can only draw into a mutable bitmap, so decoding must request one.
			opt.inMutable = true;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, opt);

			// Example with a 256 by 256 icon: text size 51.2, left margin 2.56, first baseline at
			// 56.32.
			float textSize = bitmap.getHeight() * 0.2f;
			float margin = bitmap.getWidth() * 0.01f;
			float margin2 = bitmap.getWidth() * 0.22f;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			Canvas canvas = new Canvas(bitmap);
			if (on_memo) {
				// memo mode
				paint.setTextSize(textSize);
				int x = (int) margin, y = (int) margin2;
				// breakText counts how many characters of the rest fit in the full canvas width;
				// the loop draws them, moves down one text height and stops when it returns 0,
				// either at the end of the name or when not even one character fits.
				int n = Integer.MAX_VALUE;
				int lineHeight = (int) textSize;
				for (int begin = 0, width = canvas.getWidth(); n != 0;) {
					n = paint.breakText(name.substring(begin), true, width, null);
					if (n != 0) {
						String line = name.substring(begin, begin + n);
						paint.setColor(Color.WHITE);
						canvas.drawText(line, x, y, paint);

						begin += n;
						y += lineHeight;
					}
				}

			} else {
				// simple mode

				String t = data.getString("", "l", "cv");
				// Layout letters in "l": 'a' enlarges the text, 'c' centers it and 'r'
				// right-aligns it, otherwise it is left-aligned; 't' puts it at the top and 'b' at
				// the bottom, otherwise it is vertically centered. The default "cv" centers both
				// ways.
				boolean has_shadow = data.getBoolean("", "shadow", true);

				// get text size
				if (t.indexOf('a') != -1) {
					// full
					paint.setTextSize(bitmap.getHeight() * 0.7f);
				} else {
					// 1.4 times 20% gives 28% of the bitmap height.
					paint.setTextSize(textSize * 1.4f);
				}

				// get text position
				int x = canvas.getWidth() / 2,
						y = (int)(((float)canvas.getHeight() / 2) - ((paint.descent() - paint.ascent()) / 2) - paint.ascent());
				// left/center/right
				if (t.indexOf('c') != -1) {
					// The y computed above centers the text box: with height 256, ascent -40 and
					// descent 10, y = 128 - 25 + 40 = 143.
					paint.setTextAlign(Paint.Align.CENTER);
				} else if (t.indexOf('r') != -1) {
					paint.setTextAlign(Paint.Align.RIGHT);
					x = canvas.getWidth();
				} else {
					paint.setTextAlign(Paint.Align.LEFT);
					x = 0;
				}
				// top/bottom
				if (t.indexOf('t') != -1) {
					// With the baseline at -ascent, the tallest glyphs touch the top edge.
					y = (int)(-paint.ascent());
				} else if (t.indexOf('b') != -1) {
					// With the baseline at height - descent, descenders end at the bottom edge.
					y = (int)(canvas.getHeight() - paint.descent());
				}

				// draw shadow
				if (has_shadow) {
					paint.setColor(Color.BLACK);
					// The black copy is drawn first, one pixel right and down, so the white text
					// drawn next covers it and leaves a shadow edge.
					canvas.drawText(text, x + 1f, y + 1f, paint);
				}

				// draw text
				paint.setColor(Color.WHITE);
				canvas.drawText(text, x, y, paint);
			}

			String path = data.getString("", "p", "");
			// WriteTGA chooses 32 or 24 bits from bitmap.hasAlpha(), so the decoded icon decides
			// the file format.
			WriteTGA(bitmap, new File(path));

			try {Thread.sleep(100);} catch (InterruptedException e) {}

			return true;
		}
		catch (Exception e) {
			//ignore
		}
		return false;
	}

	/**
	 * Draws the text at four times the requested size, halves it twice with a filtering paint so
	 * edges are anti-aliased, and writes the result as a grayscale TGA of alpha coverage. Example:
	 * width and height 64 give a 256 by 256 canvas, then 128 by 128, then 64 by 64.
	 */
	public static boolean CreateTexture(GameActivity gameActivity, IniProfile data) {
		try {
			Context context = gameActivity.getApplicationContext();
			Resources resources = context.getResources();

			String text = data.getString("", "t", "");
			int width = data.getInt("", "width", 64),
					height = data.getInt("", "height", 64);
			boolean on_memo = text.length() == 0;
			String name = "";

			if (!on_memo) {
				try {
					int id = resources.getIdentifier(text, "string", context.getPackageName());
					text = resources.getString(id);
				} catch (Exception e) {
					// skip
				}
			} else {
				try {
					name = "gameitem_name_" + data.getString("", "n", "");
					name = name.toLowerCase(Locale.getDefault());
					int id = resources.getIdentifier(name, "string", context.getPackageName());
					name = resources.getString(id);
				} catch (Exception e) {
					// skip
				}
			}

			// create texture
			Bitmap bitmap = Bitmap.createBitmap(width * 4, height * 4, Bitmap.Config.ARGB_8888);

			// With a 256-pixel canvas: textSize 51.2, memo text size 102.4, memo line height 92.
			float textSize = bitmap.getHeight() * 0.2f;
			float margin = bitmap.getWidth() * 0.01f;
			float margin2 = bitmap.getWidth() * 0.22f;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			Canvas canvas = new Canvas(bitmap);

			paint.setColor(Color.TRANSPARENT);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

			if (on_memo) {
				// memo mode
				paint.setTextSize(textSize * 2);
				int x = (int) margin, y = (int) margin2;
				int n = Integer.MAX_VALUE;
				int lineHeight = (int)(textSize * 1.8f);
				// Each pass drops one leading space, measures how much of the rest fits, and draws
				// a line until breakText returns 0 at the end of the name.
				for (int begin = 0, limit = canvas.getWidth(); n != 0;) {
					String rest = name.substring(begin);
					// skip space
					if (!rest.isEmpty() && rest.charAt(0) == ' ') {
						++begin;
						rest = name.substring(begin);
					}

					n = paint.breakText(rest, true, limit, null);
					if (n != 0) {
						String line = name.substring(begin, begin + n);

						// check the string including space
						if (begin + n < name.length()) {
							// skip start space
							int ix = line.substring(1).indexOf(' ') + 1;
							// has space
							if (ix > 0) {
								// When the rest does not all fit, the line is cut at the first
								// space after its first character. Example: "Big red ball" with
								// "Big red" fitting gives line "Big", and the next pass starts at
								// "red ball".
								line = name.substring(begin, begin + ix);
								// ix + 1 also steps over the space that ended the line.
								n = ix + 1;
							}
						}

						paint.setColor(Color.WHITE);
						canvas.drawText(line, x, y, paint);

						y += lineHeight;
						begin += n;
					}
				}

			} else {
				// simple mode

				paint.setTextSize(textSize * 2);
				String t = data.getString("", "l", "cv");

				// get text size
				if (t.indexOf('a') != -1) {
					// full
					float size, mag;
					// 'a' starts at 70% of the canvas height and shrinks in proportion if the text
					// is wider than 90% of the width. Example: canvas 256, width 460.8 gives scale
					// 0.5 and size 89.6.
					float target = 0.9f;
					float btarget = bitmap.getHeight() * 0.7f;
					float ctarget = canvas.getWidth() * target;
					paint.setTextSize(btarget);
					float w = paint.measureText(text);
					if (ctarget < w) {
						if (w > 1) {
							mag = ctarget / w;
							size = btarget * mag;
							paint.setTextSize(size);
						}
					}
				} else {
					// 28% of the four-times height, as in CreateTexture0; this mode draws no
					// shadow.
					paint.setTextSize(textSize * 1.4f);
				}

				// get text position
				int x = canvas.getWidth() / 2,
						y = (int)(((float)canvas.getHeight() / 2) - ((paint.descent() - paint.ascent()) / 2) - paint.ascent());
				// left/center/right
				if (t.indexOf('c') != -1) {
					paint.setTextAlign(Paint.Align.CENTER);
				} else if (t.indexOf('r') != -1) {
					paint.setTextAlign(Paint.Align.RIGHT);
					x = canvas.getWidth();
				} else {
					paint.setTextAlign(Paint.Align.LEFT);
					x = 0;
				}
				// top/bottom
				if (t.indexOf('t') != -1) {
					y = (int)(-paint.ascent());
				} else if (t.indexOf('b') != -1) {
					y = (int)(canvas.getHeight() - paint.descent());
				}

				// draw text
				paint.setColor(Color.WHITE);
				canvas.drawText(text, x, y, paint);
			}

			// save texture

			String path = data.getString("", "p", "");
			File file = new File(path);
			Bitmap bitmap1, bitmap2;
			Rect rect1, rect2, rect3;
			rect1 = new Rect(0, 0, width * 4, height * 4);
			rect2 = new Rect(0, 0, width * 2, height * 2);
			rect3 = new Rect(0, 0, width, height);

			// downscale in two steps
			bitmap1 = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap1);
			// The paint still has filtering on and opaque white color, so scaling is smoothed and
			// alpha is not reduced.
			canvas.drawBitmap(bitmap, rect1, rect2, paint);

			bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap2);
			canvas.drawBitmap(bitmap1, rect2, rect3, paint);

			// Only alpha is kept, so text pixels become bright and empty areas stay 0.
			WriteTGA_BW(bitmap2, file);

			// Frees pixel memory only after the file is written; on an exception the bitmaps are
			// left to the garbage collector.
			bitmap1.recycle();
			bitmap2.recycle();
			bitmap.recycle();

			try {Thread.sleep(100);} catch (InterruptedException e) {}

			return true;
		}
		catch (Exception e) {
			//ignore
		}
		return false;
	}

    /**
     * A value in quotes is used literally with its first and last characters removed; otherwise it
     * names a string resource. The result is then expanded: {#name} becomes another string
     * resource and {$key} a value from profile in category.
     */
    public static String getText(Context context, IniProfile profile, String category,
			String text) {
    	// Keeps the original name for "..", which is needed because text is overwritten below.
    	final String key = text;
    	try {
	    	if (text.startsWith("\"")) {
	    		text = text.substring(1, text.length() - 1);
	    	} else {
	    		int id = context.getResources().getIdentifier(text, "string", context.getPackageName());
	    		text = context.getResources().getString(id);
	    	}
	    	boolean f = true;
	    	// Repeats while a pass found any placeholder, so nested references resolve, but stops
	    	// after 8 passes so self-referencing strings cannot loop forever.
	    	for (int i = 0; f && i < 8; ++i) {
	    		f = false;
	    		String ref;
				String ref0;
				// get from string resources
	    		Pattern	pattern = Pattern.compile("\\{\\#.+?\\}");
	    		Matcher matcher = pattern.matcher(text);
	    		while (matcher.find()) {
	    			f = true;
	    			ref = matcher.group();
	    			ref0 = ref.substring(2, ref.length()-1);
					// ".." refers to the original key without its last '_' part
					if(ref0.equals("..")) {
						int n0 = key.lastIndexOf('_');
						if(n0 != -1){
							// Example: key "item_sword_desc" makes "{#..}" refer to "item_sword".
							ref0 = key.substring(0, n0);
						}
					}
	    			int id = context.getResources().getIdentifier(ref0, "string", context.getPackageName());
	    			// A missing resource throws here, which ends all expansion and returns the
	    			// text as expanded so far.
	    			ref0 = context.getResources().getString(id);
	    			text = text.replace(ref, ref0);
	    		}
	    		// get from ini
	    		pattern = Pattern.compile("\\{\\$.+?\\}");
	    		matcher = pattern.matcher(text);
	    		while (matcher.find()) {
	    			f = true;
	    			ref = matcher.group();
	    			// substring(1, length - 1) of "{$gold}" gives "$gold", so the ini key is
	    			// looked up with its '$'; a missing key yields "" and the placeholder is
	    			// removed.
	    			ref0 = profile.getString(category, ref.substring(1, ref.length()-1), "");
	    			text = text.replace(ref, ref0);
	    		}
	    	}
    	} catch (Exception e) {
	    	// ignore
    	}

        return text;
    }

	/**
	 * Clears the stored deadline and recomputes, which starts a fresh penalty period. apply
	 * updates the in-memory preferences at once, so isUserLoadPenalty reads the 0.
	 */
	static void UserLoadPenalty(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.putLong(tagUserLoadPenalty, 0);
		editor.apply();

		isUserLoadPenalty(context);
	}
    /**
     * Value from the last isUserLoadPenalty call that passed the isSecure check; 0 before any such
     * call, and negative once the deadline has passed.
     */
    static long GetUserLoadPenaltyTime() {
    	return _penaltyTime;
    }

	/**
	 * Returns true while a penalty is active, and always true when AppTimeCheatGuard reports an
	 * insecure clock, in which case _penaltyTime is not updated. Times use the units of
	 * GetLocalTime, which PenaltyTimeSec treats as seconds.
	 */
	static boolean isUserLoadPenalty(final Context context) {
		if (!AppTimeCheatGuard.isSecure()) {
			return true;
		}

		SharedPreferences	pref = PreferenceManager.getDefaultSharedPreferences(context);

		long	t_current = AppTimeCheatGuard.GetLocalTime();
		long	t_penalty = pref.getLong(tagUserLoadPenalty, 0);
		boolean	f_penalty = pref.getBoolean(tagUserLoadPenaltyResult, false);

		// re-calculate the penalty time
		boolean is_new_timer = false;
		// A missing deadline or one more than 86400 ahead of now is replaced by now + 3600.
		// Example: now 1000 and nothing stored gives deadline 4600 and remaining time 3600.
		if (t_penalty == 0 || (t_penalty - t_current) > 60 * 60 * 24) {
			t_penalty = t_current + App.PenaltyTimeSec;
			is_new_timer = true;
		}
		// get the remain time
		_penaltyTime = t_penalty - t_current;
		// check the time
		boolean result = t_current < t_penalty;
		// check for save data
		if (is_new_timer || f_penalty != result) {
			// save the file
			SharedPreferences.Editor editor = pref.edit();
			// Writes only for a new timer or a changed result. Example: deadline 4600 checked at
			// 5000 gives -400, the result turns false, and the change is saved.
			editor.putLong(tagUserLoadPenalty, t_penalty);
			editor.putBoolean(tagUserLoadPenaltyResult, result);
			editor.apply();
		}

		return result;
	}
}
