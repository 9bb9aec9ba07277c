/*
 * Runs a prize-entry exchange on one Activity through a process-wide singleton. The Activity
 * passed to initialize supplies layouts, strings and dialogs, so initialize must come first;
 * before that, executeInputNameAndMail only logs and returns. Valid input closes the form, opens a
 * modal progress dialog and starts a BsHttp request. A Runnable on a main-looper Handler then
 * polls BsHttp's state every POLL_MS until the request settles. mIsOpen is the only guard against
 * overlapping entries, and only the Cancel button or the answer dialog's OK clears it.
 */
package com.veldevo.mahjong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 賞品応募 (名前とメールアドレスの登録)
 * executeInputNameAndMail shows the entry dialog; an empty name or mail is refused with a warning.
 * The entry is posted to url_android_entry_free with BsHttp and the answer is shown. isOpen() is
 * true from the call until the last of these dialogs closes; getEntryName() is then the name of
 * the accepted entry, or null when none was accepted.
 */
public class PrizeManager {

	private static final String TAG = "PrizeManager";
	private static final int POLL_MS = 100;

	private static final PrizeManager self = new PrizeManager();

	private Activity mActivity = null;
	/**
	 * Bound to the main looper, so the polling Runnable and the dialogs it opens always run on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsOpen = false;
	private String mEntryName = null;

	public static PrizeManager get() {
		return self;
	}

	public void initialize(Activity activity) {
		mActivity = activity;
	}

	public boolean isOpen() {
		return mIsOpen;
	}

	public String getEntryName() {
		return mEntryName;
	}

	// 入力ダイアログ表示　type:応募の種類 (1:名前とメールアドレス)
	public void executeInputNameAndMail(final int type) {
		if(mActivity == null || mIsOpen) {
			BsLog.warning(TAG, "executeInputNameAndMail skipped");
			return;
		}
		mIsOpen = true;
		// Cleared on each attempt, so a cancelled or failed entry never reports a name from an
		// earlier accepted entry.
		mEntryName = null;
		View view = LayoutInflater.from(mActivity).inflate(R.layout.prize_name_and_mail_entry, null);
		final EditText nameEdit = (EditText)view.findViewById(R.id.nameEdit);
		final EditText mailEdit = (EditText)view.findViewById(R.id.mailEdit);
		final TextView nameWarning = (TextView)view.findViewById(R.id.nameWarning);
		final TextView mailWarning = (TextView)view.findViewById(R.id.mailWarning);
		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getString(R.string.name_regist_title))
			.setView(view)
			.setCancelable(false)
			.create();
		view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				String mail = mailEdit.getText().toString().trim();
				int nameRes = name.length() == 0 ? R.string.name_warning_no_input : 0;
				// The mail needs an '@' with text before and after its first occurrence. "a@b"
				// passes, while "@b" (index 0) and "a@" (last character) get mail_warning. Both
				// warnings are refreshed on every press, so the warning of a corrected field
				// disappears.
				int mailRes = mail.length() == 0 ? R.string.mail_warning_no_input
					: (mail.indexOf('@') <= 0 || mail.indexOf('@') == mail.length() - 1) ? R.string.mail_warning : 0;
				showWarning(nameWarning, nameRes);
				showWarning(mailWarning, mailRes);
				if(nameRes == 0 && mailRes == 0) {
					// The form closes before sending while mIsOpen stays true, so no second entry
					// can start before the answer dialog's OK.
					dialog.dismiss();
					send(type, name, mail);
				}
			}
		});
		view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel is the one exit that skips the answer dialog, so it clears the flag
				// itself.
				mIsOpen = false;
			}
		});
		dialog.show();
	}

	private void showWarning(TextView view, int resId) {
		// Zero means no problem and hides the view; any other value is a string resource shown in
		// it.
		if(resId == 0) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setText(resId);
			view.setVisibility(View.VISIBLE);
		}
	}

	// 応募の送信 (json={uid, name, mail, type})
	private void send(int type, final String name, String mail) {
		final ProgressDialog progress = new ProgressDialog(mActivity);
		progress.setMessage("通信中・・・");
		progress.setCancelable(false);
		progress.show();
		try {
			JSONObject root = new JSONObject();
			root.put("uid", BsTableGamesAuth3.get().getUID());
			root.put("name", name);
			root.put("mail", mail);
			root.put("type", type);
			// The body is "json=" followed by the URL-encoded JSON text. Any exception while
			// building, encoding or starting the request lands in the catch below.
			BsHttp.get().connect(mActivity.getString(R.string.url_android_entry_free),
				"json=" + URLEncoder.encode(root.toString(), "UTF-8"));
		}
		catch(Exception e) {
			// Failure before polling starts: the progress dialog is removed and the generic error
			// is shown, whose OK still clears mIsOpen.
			progress.dismiss();
			showAnswer(mActivity.getString(R.string.con_error_message));
			return;
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				int state = BsHttp.get().getState();
				// Any state other than OK, NG or TIMEOUT counts as still running and re-posts this
				// same Runnable, with no limit on the number of polls.
				if(state != BsHttp.OK && state != BsHttp.NG && state != BsHttp.TIMEOUT) {
					mHandler.postDelayed(this, POLL_MS);
					return;
				}
				progress.dismiss();
				// The connection-error text remains for NG, TIMEOUT, an unparsable body or a
				// missing field.
				String message = mActivity.getString(R.string.con_error_message);
				if(state == BsHttp.OK) {
					try {
						JSONObject json = new JSONObject(BsHttp.get().getString());
						// ret 1 means accepted and records the name; any other ret shows the
						// server's message after URL-decoding.
						if(json.getInt("ret") == 1) {
							mEntryName = name;
							message = mActivity.getString(R.string.prize_entry_complete);
						}
						else {
							message = URLDecoder.decode(json.getString("message"), "UTF-8");
						}
					}
					catch(Exception e) {
						BsLog.warning(TAG, "answer error " + e);
					}
				}
				// Runs on every outcome, after the body has been read.
				BsHttp.get().cancel();
				showAnswer(message);
			}
		}, POLL_MS);
	}

	private void showAnswer(String message) {
		new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getString(R.string.prize_entry_form))
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The last dialog of the exchange, so a new entry may start from here on.
					mIsOpen = false;
				}
			})
			.show();
	}
}
