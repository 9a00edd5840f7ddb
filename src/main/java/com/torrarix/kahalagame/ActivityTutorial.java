/*
 * Runs the interactive tutorial: a GL view drawn by a SpecRenderer whose GameSettings has the
 * tutorial flag set, with forward and back buttons that step the renderer's GameTutorial. Text
 * updates and finishing are requested through setLegend, setStep, setForward and actionFinish.
 * Each of these packs a command Bundle and posts it to a Handler on the main looper, which applies
 * it to the views. Callers off the UI thread therefore never touch views directly. setForward also
 * tracks the arrow state in nextArrow, so only real changes are sent.
 */
package com.torrarix.kahalagame;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torrarix.utils.CustomExceptionHandler;
import com.torrarix.utils.Util;

public class ActivityTutorial extends AppCompatActivity {

	public GlAnimationView mGlAnimationView;
	public SpecRenderer mGlRenderer;
	public Handler mHandler;
	public boolean nextArrow;
	private Button bForward;
	private TextView tvLegend;
	public TextView tvStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.logInitialize(this, Log.INFO, false, R.string.app_name);
		CustomExceptionHandler.init(this, false, "Kalaha");
		setContentView(R.layout.activity_tutorial);
		App.manageBars(this.getWindow(), false);
		// Pads both sides with the larger horizontal inset, from system bars, cutout or gesture
		// areas, and leaves top and bottom at 0. Example: left 0 and right 48 gives 48 px on each
		// side. Returning CONSUMED stops child views from applying these insets again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.viewTutorialWindow), (v, insets) -> {
			Insets sysBars =
				insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemGestures());
			Util.log(Log.VERBOSE, this, "padding l=" + sysBars.left + " r=" + sysBars.right + " t=" + sysBars.top + " b=" + sysBars.bottom + " padding view ...");
			int p = Math.max(sysBars.left, sysBars.right);
			v.setPadding(p, 0, p, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		mGlAnimationView = findViewById(R.id.viewTutorial);
		bForward = findViewById(R.id.buttonStepForward);
		Button bBack = findViewById(R.id.buttonStepBack);
		tvLegend = findViewById(R.id.textLegend);
		tvStep = findViewById(R.id.textStep);
		// No surface on top window
		mGlAnimationView.setZOrderOnTop(false);
		// 8bits int color format
		mGlAnimationView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		mGlAnimationView.getHolder().setFormat(PixelFormat.RGBA_8888);

		mGlRenderer = new SpecRenderer(this);
		mGlAnimationView.setRenderer(mGlRenderer);
		GameSettings gameSettings = new GameSettings();
		gameSettings.tutorial = true;
		mGlRenderer.gameSettings = gameSettings;

		mHandler = initializeHandler();

		bForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The renderer's game is null until it is created, and clicks in that state are
				// ignored.
				GameTutorial gameTutorial = (GameTutorial) mGlRenderer.game;
				if(gameTutorial != null) {
					gameTutorial.nextStep();
				}
			}
		});
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				GameTutorial gameTutorial = (GameTutorial) mGlRenderer.game;
				if(gameTutorial != null) {
					gameTutorial.previousStep();
				}
			}
		});
		App.referenceSizePixel(getResources());
		App.setTextSize(tvStep, 0.07f);
		App.setTextSize(tvLegend, 0.05f);
		App.setTextSize(bForward, 0.15f);
		App.setTextSize(bBack, 0.15f);
		// nextArrow starts false, so this call always posts the ">" label.
		setForward(true);
	}

	protected Handler initializeHandler() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				Bundle bundle = message.getData();
				// Get arguments
				CharSequence command = bundle.getCharSequence("command");
				// Each command selects one view update. A command that matches none is ignored.
				if(command == "setLegend") {
					tvLegend.setText(bundle.getString("legend"));
				}
				else if(command == "setForward") {
					bForward.setText(bundle.getString("forward"));
				}
				else if(command == "setStep") {
					tvStep.setText(bundle.getString("step"));
				}
				else if(command == "finish") {
					finish();
				}
			}
		};
	}

	/**
	 * Messages are queued on the main looper and handled in the order they were sent.
	 */
	public void sendMessageToActivity(Bundle bundle) {
		Message msg = mHandler.obtainMessage();
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public void setLegend(String legend) {
		Bundle bundle = new Bundle();
		bundle.putCharSequence("command", "setLegend");
		bundle.putString("legend", legend);
		// Send message
		sendMessageToActivity(bundle);
	}

	public void setStep(String step) {
		Bundle bundle = new Bundle();
		bundle.putCharSequence("command", "setStep");
		bundle.putString("step", step);
		// Send message
		sendMessageToActivity(bundle);
	}

	/**
	 * Posts only when the state actually changes. The label is ">" when active and a blank space
	 * otherwise.
	 */
	public void setForward(boolean active) {
		if(active != nextArrow) {
			nextArrow = active;
			Bundle bundle = new Bundle();
			bundle.putCharSequence("command", "setForward");
			bundle.putString("forward", nextArrow ? ">" : " ");
			// Send message
			sendMessageToActivity(bundle);
		}
	}

	/**
	 * Goes through the handler, so finish() runs on the main thread even when requested from
	 * elsewhere.
	 */
	public void actionFinish() {
		Bundle bundle = new Bundle();
		bundle.putCharSequence("command", "finish");
		// Send message
		sendMessageToActivity(bundle);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
