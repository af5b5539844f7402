/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which is not
 * part of this tree. It builds what the game activity uses: f, the game's GL view, inside g, the
 * layout that plugins add their views to; it forwards the view's key and motion events to the
 * onGLView* hooks, and does the engine's boot call (the native game calls
 * FrameworkWrapper.startup() once its surface exists). It renders nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {
	/** The game's GL view. */
	protected Cocos2dxGLSurfaceView f;
	/** The layout that holds the GL view and the plugins' views. */
	protected RelativeLayout g;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g = new RelativeLayout(this);
		f = new Cocos2dxGLSurfaceView(this);
		g.addView(f, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(g);
		// the engine's boot: the surface comes up, the native game starts and calls the framework
		g.post(new Runnable() {
			@Override
			public void run() {
				com.hg.framework.FrameworkWrapper.startup();
			}
		});
	}

	public void setFixedEnabled(final boolean enabled) {
	}

	public void onGLViewGenericMotionEvent(final MotionEvent event) {
	}

	public void onGLViewKeyDown(final int keyCode, final KeyEvent event) {
	}

	public void onGLViewKeyUp(final int keyCode, final KeyEvent event) {
	}

	/** The GL view; it keeps whether the game loop runs (resumed) and hands input to the activity. */
	public static class Cocos2dxGLSurfaceView extends GLSurfaceView {
		private boolean running;

		public Cocos2dxGLSurfaceView(final Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		public void onResume() {
			running = true;
		}

		@Override
		public void onPause() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			((Cocos2dxActivity) getContext()).onGLViewKeyDown(keyCode, event);
			return true;
		}

		@Override
		public boolean onKeyUp(final int keyCode, final KeyEvent event) {
			((Cocos2dxActivity) getContext()).onGLViewKeyUp(keyCode, event);
			return true;
		}

		@Override
		public boolean onGenericMotionEvent(final MotionEvent event) {
			((Cocos2dxActivity) getContext()).onGLViewGenericMotionEvent(event);
			return true;
		}
	}
}
