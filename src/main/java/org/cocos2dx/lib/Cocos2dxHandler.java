/*
 * Runs on the thread of the looper it was built with and turns two kinds of message into alert
 * dialogs over the activity it weakly holds. A message's what picks the dialog, and its obj must
 * be the matching DialogMessage or EditBoxMessage, or the cast fails. The edit-box dialog fills in
 * the given text, applies the length and input-type settings, and on OK passes the text to
 * Cocos2dxHelper.setEditTextDialogResult, which sends it to the native game on the GL thread.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenverex.platform.GlobalString;

import java.lang.ref.WeakReference;

/**
 * Shows the engine's dialogs on the UI thread: message 1 a plain dialog, message 2 a text-entry
 * dialog whose text goes back to the native game.
 */
public class Cocos2dxHandler extends Handler
{
	public final static int HANDLER_SHOW_DIALOG = 1;
	public final static int HANDLER_SHOW_EDITBOX_DIALOG = 2;

	// The engine's input modes: any, e-mail, numeric, phone number, URL, decimal, single line.
	private final static int[] INPUT_TYPES = {
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
		InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
		InputType.TYPE_CLASS_PHONE,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
		InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
		InputType.TYPE_CLASS_TEXT };

	/**
	 * A weak reference, so a queued message does not keep a finished activity alive.
	 */
	private WeakReference<Cocos2dxActivity> mActivity;

	public Cocos2dxHandler(Cocos2dxActivity activity)
	{
		mActivity = new WeakReference<Cocos2dxActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Any other what value is ignored.
		switch(msg.what)
		{
		case HANDLER_SHOW_DIALOG:
			showDialog((DialogMessage) msg.obj);
			break;
		case HANDLER_SHOW_EDITBOX_DIALOG:
			showEditBoxDialog((EditBoxMessage) msg.obj);
			break;
		}
	}

	private void showDialog(DialogMessage dialogMessage)
	{
		new AlertDialog.Builder(mActivity.get())
			.setTitle(dialogMessage.title)
			.setMessage(dialogMessage.message)
			.setPositiveButton(GlobalString.mStrOk, null)
			.create()
			.show();
	}

	private void showEditBoxDialog(EditBoxMessage editBoxMessage)
	{
		final EditText editText = new EditText(mActivity.get());
		editText.setText(editBoxMessage.content);
		// A maxLength of zero or less adds no length limit.
		if(editBoxMessage.maxLength > 0)
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editBoxMessage.maxLength) });
		// An out-of-range mode keeps the EditText's default input type. For example, mode 6 gives
		// single-line text, while 7 or -1 changes nothing.
		if(editBoxMessage.inputMode >= 0 && editBoxMessage.inputMode < INPUT_TYPES.length)
			editText.setInputType(INPUT_TYPES[editBoxMessage.inputMode]);

		new AlertDialog.Builder(mActivity.get())
			.setTitle(editBoxMessage.title)
			.setView(editText)
			.setPositiveButton(GlobalString.mStrOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text goes back only on OK; cancelling or pressing back sends nothing to
					// the game.
					Cocos2dxHelper.setEditTextDialogResult(editText.getText().toString());
				}
			})
			.create()
			.show();
	}

	public static class DialogMessage
	{
		public String title;
		public String message;

		public DialogMessage(String title, String message)
		{
			this.title = title;
			this.message = message;
		}
	}

	public static class EditBoxMessage
	{
		public String title;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;

		public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength)
		{
			this.title = title;
			this.content = content;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
