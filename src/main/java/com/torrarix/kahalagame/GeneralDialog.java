/*
 * Shows a modal dialog built from a Bundle: a main message, optional left and right texts and up
 * to three buttons. Its width and text sizes are scaled to App's reference size. newInstance
 * dismisses any earlier dialog and keeps the new one in lastDialog, so only one is tracked at a
 * time. A button click reports the rc argument and the clicked view's id to the listener, then
 * dismisses the dialog. Once the text has had time to be read, the dialog polls the static
 * finishCmd flag so that other code can close it.
 */
package com.torrarix.kahalagame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrarix.utils.Util;

import java.util.Objects;

////////////////////////////////////////////////////////////////////////////////

public class GeneralDialog extends DialogFragment
{
	// -- Only a single interface available for communication with this modal dialog. --

	private GeneralDialogListener listener;

	public interface GeneralDialogListener
	{
		void onFinishGeneralDialog(int rc, int clickedButtonId);
	}

	// -- remember last dialog to avoid two --

	private static GeneralDialog lastDialog;

	/**
	 * Any dismiss failure is logged and ignored, and lastDialog is cleared either way.
	 */
	private static void dismissDialogs()
	{
		if (lastDialog == null) return;
		try
		{
			lastDialog.dismiss();
		}
		catch(Exception e)
		{
			Util.log(Log.ERROR, GeneralDialog.class, "dismissDialogs() error");
		}
		lastDialog = null;
	}

	// -- create dialog and set parameters --

	private int returnCode;

	/**
	 * A width argument equal to this keeps the layout's own width. Bundle.getFloat returns 0 for a
	 * missing key, so leaving out width means normal width.
	 */
	static final float NORMAL_WIDTH = 0f;
	/**
	 * Polled every 200 ms by the shown dialog, until its view is gone. Setting it true closes the
	 * dialog.
	 */
	static boolean finishCmd;

	static GeneralDialog newInstance(GeneralDialogListener listener, Bundle params)
	{
		dismissDialogs();
		GeneralDialog dialog = new GeneralDialog();
		lastDialog = dialog;
		dialog.setArguments(params);
		lastDialog.listener = listener;
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		if (getActivity() != null) EdgeToEdge.enable(getActivity());
		App.manageBars(Objects.requireNonNull(getDialog()).getWindow(), false);

		return inflater.inflate(R.layout.dialog, container/*might be null*/);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		float relWidth = NORMAL_WIDTH;
		if (getArguments() != null) relWidth = getArguments().getFloat("width");
		if (relWidth != NORMAL_WIDTH &&
				getDialog() != null && getDialog().getWindow() != null)
		{
			var params = getDialog().getWindow().getAttributes();
			// For example, a reference size of 1000 px with width 0.8 gives 800 px.
			params.width = (int) (App.getRefSizePix() * relWidth);
			getDialog().getWindow().setAttributes(params);
		}
	}

	@Override
	public void onViewCreated(
		@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// -- get xml's views --

		TextView textMessage = view.findViewById(R.id.textMessage);
		TextView textLeft = view.findViewById(R.id.textLeft);
		TextView textRight = view.findViewById(R.id.textRight);

		Button [] buttons = {
			view.findViewById(R.id.button1),
			view.findViewById(R.id.button2),
			view.findViewById(R.id.button3),
		};

		App.referenceSizePixel(getResources());

		// -- take arguments and apply --

		Bundle args = getArguments();
		// Without arguments, the views keep their layout defaults and no finish polling starts.
		if (args == null) return;

		App.setTextSize(textMessage, args.getFloat("size",  0.05f));

		// Margins are 3% of the reference size. For 1000 px, that is 30 px on the sides and bottom
		// and 15 px on top.
		int dim = (int)(App.getRefSizePix() * 0.03f);
		var p = (LinearLayout.LayoutParams)textMessage.getLayoutParams();
		p.setMargins(dim, dim / 2, dim, dim); //left top right bot in px
		textMessage.setLayoutParams(p);

		String mainText = args.getString("mainText");
		textMessage.setText(mainText);

		// - total text length, used to compute the time before checking finish -

		int longLength = 0;
		if (mainText != null) longLength += mainText.length();
		float sizeSmall = args.getFloat("sizeSmall",  0.05f);

		String textSide = args.getString("leftText");
		if (textSide != null)
		{
			App.setTextSize(textLeft, sizeSmall);
			textLeft.setText(textSide);
			longLength += textSide.length();
		} else textLeft.setVisibility(View.GONE);

		textSide = args.getString("rightText");
		if (textSide != null)
		{
			App.setTextSize(textRight, sizeSmall);
			textRight.setText(textSide);
			longLength += textSide.length();
		} else textRight.setVisibility(View.GONE);

		// buttons loop section

		for (int index = 0; index < 3; buttons[index++].setVisibility(View.GONE));

		returnCode = args.getInt("rc");
		// Expects at most three names, one per button. Buttons without a name stay hidden.
		String[] buttonNames = args.getStringArray("buttons");
		if (buttonNames != null)
			for (int b = 0; b < buttonNames.length; b++)
			{
				buttons[b].setVisibility(View.VISIBLE);
				buttons[b].setText(buttonNames[b]);
				App.setTextSize(buttons[b], 0.05f);
				// The listener may be null. In that case the click only dismisses the dialog.
				buttons[b].setOnClickListener(x -> {
					if (listener != null)
						listener.onFinishGeneralDialog(returnCode, x.getId());
					dismiss();
				});
			}

		// Reset here so that a request left over from an earlier dialog does not close this one.
		finishCmd = false;
		var handler = new Handler(Looper.getMainLooper());
		// Stops rescheduling once the fragment's view is no longer this view, for example after
		// dismissal.
		var code = new Runnable() { public void run() {
			if (finishCmd)
			{
				finishCmd = false;
				dismissDialogs();
			}
			else if (getView() == view) handler.postDelayed(this, 200);
		}};
		// The first check waits 1 s plus 80 ms per character, so 50 characters gives 5000 ms.
		// After that it checks every 200 ms.
		handler.postDelayed(code, 1000 + 80L * longLength);

		// A second after creation, edge-to-edge and bar handling are applied again to the
		// activity's window.
		handler.postDelayed(() -> {
			if (getActivity() == null) return;
			EdgeToEdge.enable(getActivity());
			App.manageBars(getActivity().getWindow(), false);
		}, 1000);

	} // onViewCreated()
}

////////////////////////////////////////////////////////////////////////////////
