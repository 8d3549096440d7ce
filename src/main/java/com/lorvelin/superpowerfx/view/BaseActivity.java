/*
 * Base for the app's screens. During onCreate it makes the window fullscreen with no title. It
 * pauses the shared music on every onPause and keeps a paused flag in step with onResume and
 * onPause. It also offers a helper that shows a fullscreen dialog with an OK button.
 */
package com.lorvelin.superpowerfx.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.kujo.superpower.R;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * True before the first onResume and again after each onPause.
   */
  private boolean paused = true;
  
  /**
   * requestWindowFeature must run before any content view is set, so this runs in onCreate
   * straight after super and before a subclass calls setContentView.
   */
  private void setupFullscreen() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
  
  public boolean isPaused() {
    return this.paused;
  }
  
  /**
   * Takes string resource IDs. The OK button only dismisses the dialog, which WindowUtil shows for
   * this activity.
   */
  public void showMessageDialog(int titleRes, int messageRes) {
    WindowUtil.showFullscreenDialog(new AlertDialog.Builder(this).setTitle(titleRes).setMessage(messageRes).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }).create(), this);
  }
  
  public void onBackPressed() {
    super.onBackPressed();
    // Keeps the music playing through the onPause that follows the back button.
    SoundManager.getInstance().blockMusicPause();
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupFullscreen();
  }
  
  protected void onPause() {
    super.onPause();
    SoundManager.getInstance().pauseMusic();
    this.paused = true;
  }
  
  protected void onResume() {
    super.onResume();
    this.paused = false;
  }
}
