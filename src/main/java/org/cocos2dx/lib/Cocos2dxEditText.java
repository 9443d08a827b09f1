package org.cocos2dx.lib;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.fenverex.util.GameHelper;

/**
 * The game's text field. When its keyboard closes with the done action, the native game is told
 * on the GL thread.
 */
public class Cocos2dxEditText extends EditText
{
	public Cocos2dxEditText(Context context)
	{
		super(context);
	}

	@Override
	public void onEditorAction(int actionCode)
	{
		super.onEditorAction(actionCode);
		// Only the done action is reported. queueEvent runs the native call on the GL thread, not
		// on the UI thread that delivers this action.
		if(actionCode == EditorInfo.IME_ACTION_DONE)
		{
			Cocos2dxActivity.mGLSurfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					GameHelper.nativeOnImeClose();
				}
			});
		}
	}
}
