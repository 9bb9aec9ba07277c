/*
 * Plays the device and the user around the app in Robolectric. launch builds or resumes the
 * launcher activity, frames advances the main looper's clock one frame at a time, and the input
 * methods send touches, keys, menu choices, clicks, picks, typing and seek drags to the front
 * dialog or activity. After each input, settle runs what is due, pushes the app's own started
 * activities onto stack, records other intents in events, and pops the activities that are
 * finishing. step parses one text command into these calls and clears events first, so each step
 * reports only its own effects.
 */
package com.veldevo.mahjong.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.veldevo.mahjong.Main;
import com.veldevo.mahjong.mahjong;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The device around the app under Robolectric: starts the launcher activity, runs the frame loop by
 * advancing the main looper's clock, and gives a user's input (taps on the 480x800 game screen, keys,
 * the options menu, clicks and typing in the front dialog). Used by the start command and the tests.
 */
public class Host {

	/**
	 * At mdpi one dp is one pixel, so the device screen matches the 480x800 game screen.
	 */
	public static final String QUALIFIERS = "w480dp-h800dp-mdpi";
	public static final int SCREEN_W = 480;
	public static final int SCREEN_H = 800;

	/** A step that cannot be done as written. */
	public static class StepException extends RuntimeException {
		public StepException(String msg) { super(msg); }
	}

	/** ViewAnimator's own code (@Config shadows): Robolectric's shadow keeps the shown child apart from the field getNextView reads. */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/** The app's activities, the launcher activity first, the front one last. */
	public final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Frames at the wall clock's pace (the start command) or at once (tests). */
	public boolean realTime = false;
	/** Left with HOME, until launch. */
	public boolean away = false;
	/** What the app did outside its windows since the last step (pages opened, activities). */
	public final List<String> events = new ArrayList<>();
	/**
	 * Built on the first menuTitles call after a fresh launch and then reused, so
	 * onCreatePanelMenu runs once per activity; menu() reads its item at the index menuTitles
	 * found.
	 */
	private RoboMenu menu;
	/**
	 * Down time of the current gesture: set by each ACTION_DOWN and repeated on the MOVE and UP
	 * events that follow it.
	 */
	private long downTime;
	/**
	 * Wall-clock deadline of the last real-time frame, in epoch milliseconds.
	 */
	private long nextFrame;

	public void step(String line) {
		// The first word picks the action and the rest, if any, is its argument; for example, "tap
		// 240 470" calls tap(240, 470).
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		// Cleared first, so that describe after the step lists only what this step caused.
		events.clear();
		switch (w[0]) {
		case "tap": tap(num(arg, 0), num(arg, 1)); break;
		case "key": key(arg.toUpperCase()); break;
		case "menu": menu(arg); break;
		case "click": click(arg); break;
		case "pick": pick(num(arg, 0)); break;
		case "type": type(arg); break;
		// The label is everything before the last space and the value is the last word, so "seek
		// 音量 5" drags 音量 to 5 even when the label contains spaces.
		case "seek": seek(arg.substring(0, arg.lastIndexOf(' ')), num(arg, -1)); break;
		case "frames": frames(num(arg, 0)); break;
		case "shot": shot(new File(System.getProperty("mahjong.shots", "target/shots")), arg); break;
		case "launch": launch(); break;
		default: throw new StepException("unknown step: " + line);
		}
	}

	/**
	 * Returns word i of arg, or the last word when i is negative; a missing or non-numeric word
	 * throws from the array access or from Integer.parseInt.
	 */
	private static int num(String arg, int i) {
		String[] w = arg.split("\\s+");
		return Integer.parseInt(w[i < 0 ? w.length - 1 : i]);
	}

	/** Starts the app from the launcher, or brings it back after HOME. */
	public void launch() {
		// After HOME, the same front activity is restarted and resumed rather than rebuilt; when
		// the app is already running in front, only settle runs.
		if (away) {
			away = false;
			stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
		} else if (stack.isEmpty()) {
			Application a = RuntimeEnvironment.getApplication();
			// The device knows its media (each sound a day long: a looping one reaches no end in a run, where
			// Robolectric's player doubles its pending events), and the app's task is in front.
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 0));
			// Only what is installed starts (a browser and the store for the pages), as on a device.
			shadowOf(a).checkActivities(true);
			// A browser activity outside the app's package that accepts VIEW intents for web and
			// store links, so checkActivities lets them resolve and settle reports them as opened
			// pages.
			ComponentName viewer = new ComponentName("device.browser", "device.browser.View");
			IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
			pages.addCategory(Intent.CATEGORY_DEFAULT);
			for (String scheme : new String[] { "http", "https", "market" }) {
				pages.addDataScheme(scheme);
			}
			shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
			shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, pages);
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(a, mahjong.class);
			shadowOf((ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
			Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(a, mahjong.class);
			// setup runs the activity through create, start and resume, and it becomes stack[0],
			// the launcher entry.
			stack.add(Robolectric.buildActivity(mahjong.class, i).setup());
			// A new activity needs its own options menu, which is built on the next menuTitles
			// call.
			menu = null;
		}
		settle();
	}

	/** Runs the game loop for n frames of Main.FRAME_MS each. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			if (realTime) {
				long now = Instant.now().toEpochMilli();
				// Keeps a steady pace: the deadline is one frame after the last one, or now if the
				// loop has fallen behind. For example, with a 50 ms frame, a last deadline of 1000
				// and now at 1020, it sleeps 30 ms to 1050; with now at 1100, it sleeps 0 and
				// counts on from 1100.
				nextFrame = Math.max(nextFrame + Main.FRAME_MS, now);
				try {
					Thread.sleep(nextFrame - now);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// Moves the main looper's clock forward one frame and runs every message that falls
			// due, which is how the game's loop steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Main.FRAME_MS));
			settle();
		}
	}

	/** A finger's press and release at (x, y) of the game screen, a frame apart. */
	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** One touch at (x, y) of the game screen, mapped to the view as Main scales and centres it. */
	public void touch(int action, int x, int y) {
		Activity a = front();
		View v = ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
		// Scale to fit the game screen inside the view, with spare space split evenly on both
		// sides. A 480x900 view gives s = 1 and 50 pixels above and below, so game (240, 470)
		// lands at (240, 520) plus the view's offset in the window.
		float s = Math.min(v.getWidth() / (float)SCREEN_W, v.getHeight() / (float)SCREEN_H);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		long t = SystemClock.uptimeMillis();
		downTime = (action == MotionEvent.ACTION_DOWN) ? t : downTime;
		MotionEvent e = MotionEvent.obtain(downTime, t, action, loc[0] + (v.getWidth() - SCREEN_W * s) / 2 + x * s,
				loc[1] + (v.getHeight() - SCREEN_H * s) / 2 + y * s, 0);
		a.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool, so it must not be used after this.
		e.recycle();
		settle();
	}

	/** MENU or BACK to the front window; HOME leaves the app, RESUME (or launch, or any input) returns. */
	public void key(String name) {
		if (name.equals("HOME")) {
			// A second HOME while away, or HOME with no app running, changes nothing.
			if (!away && !stack.isEmpty()) {
				// userLeaving, pause and stop are the calls a task going to the background gets;
				// away then routes the next input through launch.
				stack.get(stack.size() - 1).userLeaving().pause().stop();
				away = true;
			}
			return;
		} else if (name.equals("RESUME")) {
			launch();
			return;
		}
		int code = name.equals("MENU") ? KeyEvent.KEYCODE_MENU : name.equals("BACK") ? KeyEvent.KEYCODE_BACK : -1;
		if (code < 0) {
			throw new StepException("unknown key: " + name);
		}
		// front is read before frontDialog because it brings the app back after HOME, so the
		// dialog found is the one now showing.
		Activity a = front();
		Dialog d = frontDialog();
		boolean handled = false;
		// Down then up, with settle after each, so that work the first event posts runs before the
		// second.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			long t = SystemClock.uptimeMillis();
			KeyEvent e = new KeyEvent(t, t, action, code, 0);
			// A dialog in front takes the key instead of the activity; handled stays true if
			// either event was consumed.
			handled |= (d != null) ? d.dispatchKeyEvent(e) : a.dispatchKeyEvent(e);
			settle();
		}
		// Unhandled, MENU opens the window's options panel.
		if (code == KeyEvent.KEYCODE_MENU && d == null && !handled) {
			events.add("menu: " + String.join(" | ", menuTitles()));
		}
	}

	/** The options menu's items as the window prepares them each time it opens. */
	public List<String> menuTitles() {
		Activity a = front();
		if (menu == null) {
			menu = new RoboMenu(a);
			a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		}
		List<String> titles = new ArrayList<>();
		// onPreparePanel sits in the loop condition, so it runs before each item is read and once
		// more at the end. A false result ends the list there, and a window that refuses the panel
		// on the first call gives an empty list.
		for (int i = 0; a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu) && i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}

	/** Opens the options menu and chooses the item titled title. */
	public void menu(String title) {
		// The menu opens only with no dialog in front; menuTitles also prepares menu, whose item i
		// is then chosen.
		int i = (frontDialog() != null) ? -1 : menuTitles().indexOf(title);
		if (i < 0) {
			throw new StepException("no menu item " + title + (frontDialog() != null ? " (a dialog is in front)" : ""));
		}
		front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		settle();
	}

	/**
	 * Clicks the button, toggle or list item showing text, or the clickable view described by it (an image's
	 * contentDescription), in the front dialog (or window); a field's label focuses it.
	 */
	public void click(String text) {
		for (View v : views(frontRoot())) {
			// Walks the shown views depth-first and takes the first match: a list holding the
			// text, a TextView showing it (resolved to its control by control), or a clickable
			// view described by it.
			AdapterView<?> list = (v instanceof AdapterView) ? (AdapterView<?>)v : null;
			int pos = (list != null) ? items(list).indexOf(text) : -1;
			View c = (v instanceof TextView && text.equals(String.valueOf(((TextView)v).getText()))) ? control(v, View.class)
					: (v.isClickable() && text.equals(String.valueOf(v.getContentDescription()))) ? v : null;
			if (pos >= 0) {
				// With no row view, performItemClick fires the list's item-click listener for that
				// position and its id.
				list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
			} else if (c instanceof EditText) {
				// A field's label focuses the field for a following type, rather than clicking it.
				c.requestFocus();
			} else if (c != null) {
				c.performClick();
			} else {
				// A text whose control cannot be found, such as a plain label, is skipped and the
				// search goes on.
				continue;
			}
			settle();
			return;
		}
		throw new StepException("nothing to click with text " + text);
	}

	/** Selects item n of the gallery in the front dialog (or window), as a finger's swipe or tap brings it to the middle. */
	public void pick(int n) {
		// Lays out the dialogs first, so the gallery has a size before its selection changes.
		layoutDialogs();
		for (View v : views(frontRoot())) {
			// An out-of-range n matches no gallery and ends in StepException.
			if (v instanceof AbsSpinner && n >= 0 && n < ((AbsSpinner)v).getCount()) {
				((AbsSpinner)v).setSelection(n);
				settle();
				return;
			}
		}
		throw new StepException("no gallery item " + n);
	}

	/** Types text into the focused field of the front dialog (or window), as an input method commits it. */
	public void type(String text) {
		View root = frontRoot();
		View f = root.findFocus();
		for (View v : views(root)) {
			// With no focused field, the loop settles on the first EditText in depth order: f
			// takes each view in turn until it is an EditText, then keeps it.
			f = (f instanceof EditText) ? f : v;
		}
		if (!(f instanceof EditText)) {
			throw new StepException("no text field in front");
		}
		EditText et = (EditText)f;
		et.requestFocus();
		// A selection end of -1 (nothing selected) is read as 0, and min and max let a backwards
		// selection work.
		int a = Math.max(0, et.getSelectionStart()), b = Math.max(0, et.getSelectionEnd());
		// Replaces the selection, or inserts at the cursor when both ends are equal: "ab" with the
		// cursor at 2 and the text "c" becomes "abc".
		et.getText().replace(Math.min(a, b), Math.max(a, b), text);
		settle();
	}

	/** Drags the seek bar labelled label to value, as a finger lifted there. */
	public void seek(String label, int value) {
		AbsSeekBar bar = null;
		for (View v : views(frontRoot())) {
			// The first TextView showing label wins; control then finds the seek bar among its
			// ancestors or in its row.
			if (bar == null && v instanceof TextView && label.equals(String.valueOf(((TextView)v).getText()))) {
				bar = control(v, AbsSeekBar.class);
			}
		}
		if (bar == null) {
			throw new StepException("no seek bar by " + label);
		}
		// Laid out so that getWidth gives the bar's real width for the position below.
		layoutDialogs();
		// The touch x inside the padded track, with value clamped to 0..max. A width of 300,
		// padding of 10 on each side, max 15 and value 5 give 10 + 280 * 5 / 15 = 103.3.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* Math.max(0, Math.min(value, bar.getMax())) / (float)bar.getMax();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The coordinates are the bar's own, because the events go straight to it at
			// mid-height.
			MotionEvent e = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
		settle();
	}

	/** The screen as a user sees it: the activity, then each showing dialog over it, centred. */
	public Bitmap screen() {
		View decor = top().getWindow().getDecorView();
		// Before the first layout the decor has no size, so the full screen size is used instead.
		int w = decor.getWidth() > 0 ? decor.getWidth() : SCREEN_W;
		int h = decor.getHeight() > 0 ? decor.getHeight() : SCREEN_H;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		decor.draw(c);
		layoutDialogs();
		for (Dialog d : showingDialogs()) {
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			// A dimming dialog darkens everything below it with black at dimAmount; for example,
			// 0.6 gives alpha 153.
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				c.drawColor(Color.argb((int)(lp.dimAmount * 255), 0, 0, 0));
			}
			View dv = d.getWindow().getDecorView();
			c.save();
			// Each dialog is drawn centred, in the order it came to the front, so later dialogs
			// cover earlier ones.
			c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		return b;
	}

	public void shot(File dir, String name) {
		dir.mkdirs();
		// name becomes the PNG's file name in dir, and an existing file of that name is
		// overwritten.
		File f = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(f)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		events.add("shot: " + f.getPath());
	}

	/** The front dialog's title, message, list items, buttons and fields, or (no dialog). */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		for (String e : events) {
			sb.append("  ").append(e).append('\n');
		}
		// With the app ended or in the background, only that state is reported, not any dialog.
		Dialog d = (stack.isEmpty() || away) ? null : frontDialog();
		if (stack.isEmpty() || away) {
			sb.append(stack.isEmpty() ? "  (app ended)" : "  (app in the background)");
		} else if (d != null) {
			// AlertDialog's shadow holds the title and message set on it; other dialogs give the
			// plain dialog's title.
			CharSequence title = shadowOf(d).getTitle(), msg = null;
			if (d instanceof AlertDialog) {
				title = shadowOf((AlertDialog)d).getTitle();
				msg = shadowOf((AlertDialog)d).getMessage();
			}
			sb.append("  dialog: ").append(title == null || title.length() == 0 ? "(no title)" : title);
			if (msg != null && msg.length() > 0) {
				sb.append("\n    message: ").append(String.valueOf(msg).replace("\n", "\n             "));
			} else if (title == null || title.length() == 0) {
				sb.append(texts(d.getWindow().getDecorView()));		// a dialog of the app's own layout
			}
			sb.append(contents(d.getWindow().getDecorView()));
		} else if (top().getClass() == mahjong.class) {
			sb.append("  (no dialog)");
		} else {
			sb.append("  window: ").append(top().getClass().getSimpleName()).append(contents(top().getWindow().getDecorView()));
		}
		return sb.toString();
	}

	/** The texts shown under root, apart from buttons and fields. */
	private static String texts(View root) {
		List<String> texts = new ArrayList<>();
		for (View v : views(root)) {
			// Buttons and fields are left to contents, and empty texts are dropped.
			if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText) && ((TextView)v).length() > 0) {
				texts.add(String.valueOf(((TextView)v).getText()));
			}
		}
		return texts.isEmpty() ? "" : "\n    text: " + String.join(" | ", texts);
	}

	private static String contents(View root) {
		List<String> buttons = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (View v : views(root)) {
			String label = label(v);
			label = (label != null) ? label + ": " : "";
			// CompoundButton is tested before Button, which it extends, so toggles show their
			// on/off state; for example, a toggle reading OFF after the label サウンド gives [サウンド:
			// OFF (off)].
			if (v instanceof AdapterView) {
				sb.append("\n    list: ").append(String.join(" | ", items((AdapterView<?>)v)));
			} else if (v instanceof CompoundButton) {
				buttons.add("[" + label + ((TextView)v).getText() + (((CompoundButton)v).isChecked() ? " (on)]" : " (off)]"));
			} else if (v instanceof Button) {
				buttons.add("[" + ((TextView)v).getText() + "]");
			} else if (v.isClickable() && v.getContentDescription() != null) {
				buttons.add("[" + v.getContentDescription() + "]");
			} else if (v instanceof EditText) {
				sb.append("\n    field: ").append(label).append('"').append(((EditText)v).getText()).append('"');
			} else if (v instanceof WebView) {
				sb.append("\n    page: ").append(((WebView)v).getUrl());
			} else if (v instanceof AbsSeekBar) {
				// A seek bar reads as label: progress/max, for example 音量: 5/15.
				sb.append("\n    seek: ").append(label).append(((AbsSeekBar)v).getProgress()).append('/').append(((AbsSeekBar)v).getMax());
			}
		}
		return sb + (buttons.isEmpty() ? "" : "\n    buttons: " + String.join(" ", buttons));
	}

	/** The items of the first list in the front dialog (or window). */
	public List<String> listItems() {
		// Only the first list under the front root counts; with none, the result is empty.
		for (View v : views(frontRoot())) {
			if (v instanceof AdapterView) {
				return items((AdapterView<?>)v);
			}
		}
		return List.of();
	}

	private static List<String> items(AdapterView<?> list) {
		List<String> items = new ArrayList<>();
		// A list with no adapter gives no items; each item is shown through String.valueOf.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	/** The game view of the launcher activity. */
	public Main game() {
		// Always the launcher activity's first content child, even when another activity is in
		// front; it must be a Main, or the cast throws.
		return (Main)((ViewGroup)stack.get(0).get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The activity in front; input brings the app back after HOME. */
	public Activity front() {
		// Any input through front brings the app back after HOME, as a user's touch would, whereas
		// top only reads.
		if (away) {
			launch();
		}
		return top();
	}

	public Activity top() {
		if (stack.isEmpty()) {
			throw new StepException("the app is not running (launch starts it)");
		}
		return stack.get(stack.size() - 1).get();
	}

	/** The dialogs showing, in the order they came to the front. */
	public List<Dialog> showingDialogs() {
		List<Dialog> list = new ArrayList<>();
		// A dialog listed more than once moves to the end each time, so each showing dialog
		// appears once, front-most last, and dialogs since dismissed drop out.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			list.remove(d);
			if (d.isShowing()) {
				list.add(d);
			}
		}
		return list;
	}

	public Dialog frontDialog() {
		List<Dialog> list = showingDialogs();
		// The last dialog to come to the front, or null when none is showing.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	private View frontRoot() {
		Activity a = front();
		Dialog d = frontDialog();
		// Inputs search the front dialog's views when there is one, and the activity's otherwise.
		return (d != null ? d.getWindow() : a.getWindow()).getDecorView();
	}

	/** Lays out the showing dialogs that have no size yet, within the screen. */
	private void layoutDialogs() {
		for (Dialog d : showingDialogs()) {
			View dv = d.getWindow().getDecorView();
			// Dialogs already laid out are left alone unless they asked for a new layout, and
			// measuring caps them at the screen's size.
			if (dv.getWidth() == 0 || dv.isLayoutRequested()) {
				dv.measure(View.MeasureSpec.makeMeasureSpec(SCREEN_W, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(SCREEN_H, View.MeasureSpec.AT_MOST));
				dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			}
		}
	}

	/** Runs what is due; follows the activities the app starts (its own) or asks for (pages), and those that end. */
	private void settle() {
		// Runs everything now due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			ComponentName cn = next.getComponent();
			Class<? extends Activity> cls = null;
			try {
				// Only the app's own package is built as an activity; any other intent, such as a
				// page for the browser, is only recorded.
				if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
					cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
				}
			} catch (ClassNotFoundException e) {
				// A class of the app's package that cannot be loaded is recorded here and then
				// reported as opened, like an outside intent.
				events.add("no activity " + cn.getClassName());
			}
			if (cls == null) {
				events.add("opens: " + next.getAction() + " " + (next.getDataString() != null ? next.getDataString() : next));
				continue;
			}
			events.add("starts: " + cls.getSimpleName());
			// The activity left behind is paused and stopped first, unless the app is in the
			// background, where that has already happened.
			if (!away && !stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(Robolectric.buildActivity(cls, next).setup());
			// Starting an activity brings the app to the front, so away is cleared.
			away = false;
			// Idles again so the new activity's posted work runs before the next started intent is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Goes from the top down, so removing one activity does not shift those not yet checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				// Only the front activity is still resumed and needs pausing; those below were
				// stopped when they were covered.
				boolean front = (i == stack.size() - 1) && !away;
				if (front) {
					c.pause().stop();
				}
				c.destroy();
				stack.remove(i);
				// Removing index 0 means the launcher activity finished, which ends the app.
				events.add(i == 0 ? "the app ended" : "closes: " + c.get().getClass().getSimpleName());
				if (front && !stack.isEmpty()) {
					// The uncovered activity is restarted and resumed as the new front.
					stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// With no activity left, the app counts as ended, not as in the background.
		away &= !stack.isEmpty();
	}

	/** The shown views under root, depth first (an AdapterView's rows are its items). */
	public static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		// GONE and INVISIBLE subtrees are skipped whole, so clicks and reads reach only what a
		// user could see.
		if (root.getVisibility() == View.VISIBLE) {
			out.add(root);
			// An AdapterView's child rows are not walked; its items are read through its adapter
			// instead.
			for (int i = 0; root instanceof ViewGroup && !(root instanceof AdapterView) && i < ((ViewGroup)root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup)root).getChildAt(i)));
			}
		}
		return out;
	}

	/** The control a text belongs to: itself or a clickable ancestor, or for a label the first control after it in its row. */
	private static <T extends View> T control(View v, Class<T> type) {
		// First tries the text's own view or an ancestor of type that is clickable, or any seek
		// bar.
		for (Object p = v; p instanceof View; p = ((View)p).getParent()) {
			if (type.isInstance(p) && (((View)p).isClickable() || p instanceof AbsSeekBar)) {
				return type.cast(p);
			}
		}
		// Then a field right after its label in the same parent, such as a label followed by an
		// EditText.
		ViewGroup parent = (ViewGroup)v.getParent();
		View next = parent.getChildAt(parent.indexOfChild(v) + 1);
		if (next instanceof EditText && type.isInstance(next)) {
			return type.cast(next);
		}
		// Last, the first matching control among the row's children after the one holding v,
		// searched depth-first.
		ViewGroup row = row(v);
		for (int i = (row == null) ? 0 : row.indexOfChild(child(row, v)) + 1; row != null && i < row.getChildCount(); i++) {
			for (View c : views(row.getChildAt(i))) {
				if (type.isInstance(c) && (c.isClickable() || c instanceof AbsSeekBar)) {
					return type.cast(c);
				}
			}
		}
		return null;
	}

	/** The text of the label before a control in its row, if any. */
	private static String label(View control) {
		// A field's label is looked for in its direct parent, toggles and seek bars use their row,
		// and other views have no label.
		ViewGroup row = (control instanceof EditText) ? (ViewGroup)control.getParent()
				: (control instanceof CompoundButton || control instanceof AbsSeekBar) ? row(control) : null;
		// Walks back from the child holding the control to the nearest visible plain TextView
		// before it.
		for (int i = (row == null) ? -1 : row.indexOfChild(child(row, control)) - 1; i >= 0; i--) {
			View c = row.getChildAt(i);
			if (c instanceof TextView && !(c instanceof Button) && !(c instanceof EditText) && c.getVisibility() == View.VISIBLE) {
				return String.valueOf(((TextView)c).getText());
			}
		}
		return null;
	}

	/** The row of v: its nearest ancestor with more than one child, if that is a horizontal LinearLayout. */
	private static ViewGroup row(View v) {
		for (Object p = v.getParent(); p instanceof ViewGroup; p = ((ViewGroup)p).getParent()) {
			// Only the first ancestor with more than one child is tried: if it is not a horizontal
			// LinearLayout there is no row, and higher ancestors are not searched.
			if (((ViewGroup)p).getChildCount() > 1) {
				return (p instanceof LinearLayout && ((LinearLayout)p).getOrientation() == LinearLayout.HORIZONTAL) ? (ViewGroup)p : null;
			}
		}
		return null;
	}

	/** The child of row that holds v. */
	private static View child(ViewGroup row, View v) {
		// v must lie under row, which both callers ensure by finding row from v.
		while (v.getParent() != row) {
			v = (View)v.getParent();
		}
		return v;
	}
}
