/*
 * Lets the user choose a sub-range of a video and returns it as the activity result. onCreate
 * wires the player, range slider and timeline view and defers loading the intent's URI; the first
 * prepare sizes the slider to the duration, and every slider change runs updateRange, which moves
 * the playback bounds and enables OK only for lengths of 3000 to 30900 ms. Playback is refused
 * while a call id is held.
 */
package jp.garlero.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseActivity;

import app.model.CallPermitManager;

import kotlin.Pair;

import screen.ScreenType;

import app.util2.Logger;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.CustomFullscreenVideoLayout;
import jp.garlero.ui.customview.RangeVideoView;
import jp.garlero.ui.customview.customVideoViews.TileView;

public class VideoTrimmerActivity extends BaseActivity {
  private TileView timeLine;
  
  private RangeSlider rangeSlider;
  
  private RangeVideoView videoView;
  
  private ImageView playIcon;
  
  private TextView descriptionText;
  
  private Button okButton;
  
  private String videoUri;
  
  /**
   * Video length in milliseconds rounded down to 100 ms; zero until the first successful prepare.
   */
  private int durationMs = 0;
  
  /**
   * Current selection bounds in milliseconds, written by updateRange and read by onClickOk.
   */
  private int startMillis = 0;
  
  private int endMillis = 0;

  private void showPlayIcon() {
    this.playIcon.setVisibility(View.VISIBLE);
  }

  private void onVideoPrepared(@NonNull MediaPlayer player) {
    // Only the first prepare with a positive duration configures the slider; a later prepare
    // returns here so the user's selection is not reset.
    if (this.durationMs > 0) {
      return;
    }
    // A video shorter than three seconds can never give a valid selection, so the screen closes.
    if ((this.durationMs = this.videoView.getDuration()) < 3000.0F) {
      Toast.makeText(this, R.string.trimming_movie_activity_length_validation_short, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // Rounds down to whole 100 ms steps, e.g. 12345 becomes 12300, matching the slider's minimum
    // separation.
    this.durationMs = this.videoView.getDuration() / 100 * 100;
    try {
      this.rangeSlider.setValueFrom(0.0F);
      this.rangeSlider.setValueTo(this.durationMs);
    } catch (Exception e) {
      // retry with the upper bound set first
      this.rangeSlider.setValueTo(this.durationMs);
      this.rangeSlider.setValueFrom(0.0F);
    }
    this.rangeSlider.setMinSeparationValue(100.0F);
    int duration = this.durationMs;
    // The initial selection covers the whole video capped at 30900 ms: a 45000 ms video starts at
    // 0 to 30900, a 20000 ms one at 0 to 20000.
    float end = !(duration > 30900.0F) ? duration : 30900.0F;
    this.rangeSlider.setValues(Float.valueOf(0.0F), Float.valueOf(end));
  }

  private void setTimelineVideo(Uri uri) {
    this.timeLine.setVideo(uri);
  }

  // formats milliseconds as [h:]mm:ss.t
  private String formatTime(float millis) {
    // Each unit comes from the remainder of the larger one: 3725400 ms gives 1 hour with 125400
    // left, 2 minutes with 5400 left, 5 seconds and 4 tenths, so "1:02:05.4"; the hour part is
    // dropped when zero.
    int hours = (int) (millis / 3.6E06F);
    float hourRest = millis % 3.6E06F;
    int minutes = (int) hourRest / 60000;
    float minuteRest = hourRest % 60000.0F;
    int seconds = (int) (minuteRest / 1000.0F);
    int tenths = (int) (minuteRest % 1000.0F / 100.0F);
    String hourPart = hours > 0 ? hours + ":" : "";
    String minutePart = (minutes < 10 ? "0" : "") + minutes;
    return hourPart + minutePart + ":" + (seconds < 10 ? "0" + seconds : "" + seconds) + "." + tenths;
  }

  private boolean onVideoError(MediaPlayer player, int what, int extra) {
    Toast.makeText(this, R.string.trimming_movie_activity_error_file_toast, Toast.LENGTH_LONG).show();
    finish();
    return true;
  }

  private void onVideoCompleted(MediaPlayer player) {
    showPlayIcon();
  }

  private String formatLabel(float value) {
    return formatTime(value);
  }

  private void onRangeChanged(RangeSlider slider, float value, boolean fromUser) {
    List<Float> values = slider.getValues();
    // The slider reports both thumbs; with fewer than two values there is no range yet, so the
    // event is ignored, and the single changed value is never used.
    if (values.size() < 2) {
      return;
    }
    updateRange(values.get(0).floatValue(), values.get(1).floatValue());
  }

  private void loadVideo() {
    try {
      // The timeline and the player each parse the same URI; any exception from either call shows
      // the error toast and closes the screen.
      setTimelineVideo(Uri.parse(this.videoUri));
      this.videoView.setVideoURI(Uri.parse(this.videoUri));
    } catch (Exception e) {
      Logger.logException(e);
      Toast.makeText(this, R.string.trimming_movie_activity_error_file_toast, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected int getTargetType() {
    return ScreenType.NOT_DEFINED.getValue();
  }

  
  public void onClickBackBtn(View view) {
    finish();
  }

  
  /**
   * Start and end are milliseconds from the slider.
   */
  private void updateRange(float start, float end) {
    // Slider floats are truncated to whole milliseconds and pushed to the video view as its
    // playback bounds.
    int startPosition = this.startMillis = (int)start;
    this.endMillis = (int)end;
    this.videoView.setStartPosition(startPosition);
    this.videoView.setEndPosition(this.endMillis);
    int length = this.endMillis - this.startMillis;
    // Length shown as seconds with truncated tenths, e.g. start 1200 and end 16750 give 15550 ms,
    // shown as "15.5".
    String str = length / 1000 + "." + length % 1000 / 100;
    float lengthFloat = length;
    // Both limits are inclusive, so 3000 and 30900 ms are accepted; onClickOk checks the same
    // bounds again.
    if (!(lengthFloat > 30900.0F) && !(lengthFloat < 3000.0F)) {
      this.descriptionText.setText(getString(R.string.trimming_movie_activity_seconds, new Object[] { str }));
      this.okButton.setEnabled(true);
    } else {
      String redText = getString(R.string.trimming_movie_activity_seconds_red_text, new Object[] { str });
      // An out-of-range length goes through a second string resource first, and the combined text
      // is parsed as HTML so markup in those resources renders.
      this.descriptionText.setText(Html.fromHtml(getString(R.string.trimming_movie_activity_seconds, new Object[] { redText })));
      this.okButton.setEnabled(false);
    } 
  }

  
  public void onClickOk(View view) {
    int i = this.endMillis;
    float f = (i - this.startMillis);
    if (f < 3000.0F) {
      String message = getString(R.string.trimming_movie_activity_length_validation_short);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    } else if (f > 30900.0F) {
      String message = getString(R.string.trimming_movie_activity_length_validation_over);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    } else {
      Intent intent = new Intent();
      // Both bounds are sent in milliseconds, as the slider stores them.
      intent.putExtra("INTENT_PARAM_START_SECONDS", this.startMillis);
      intent.putExtra("INTENT_PARAM_END_SECONDS", this.endMillis);
      intent.putExtra("INTENT_PARAM_VIDEO_URI", this.videoUri);
      setResult(RESULT_OK, intent);
      finish();
    } 
  }

  
  public void onClickVideo(View view) {
    if (this.videoView.isPlaying()) {
      this.videoView.pause();
      this.playIcon.setVisibility(View.VISIBLE);
    } else if (CallPermitManager.getInstance().hasCallId()) {
      Toast.makeText(this, R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show();
    } else {
      this.videoView.start();
      this.playIcon.setVisibility(View.GONE);
    } 
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the base activity has redirected, no view is set up, so this and the other lifecycle
    // methods return before touching the null fields.
    if (this.redirected) {
      return;
    }
    setContentView(R.layout.activity_video_trim);
    this.timeLine = (TileView)findViewById(R.id.timeLineView);
    this.rangeSlider = (RangeSlider)findViewById(R.id.rangeSlider);
    this.videoView = (RangeVideoView)findViewById(R.id.videoView);
    this.playIcon = (ImageView)findViewById(R.id.videoViewPlay);
    this.descriptionText = (TextView)findViewById(R.id.editText);
    this.okButton = (Button)findViewById(R.id.okBtn);
    // Requires the launching intent to carry extras, otherwise getExtras() returns null and this
    // line throws.
    this.videoUri = getIntent().getExtras().getString("INTENT_PARAM_VIDEO_URI");
    this.videoView.setOnPreparedListener(player -> onVideoPrepared(player));
    this.videoView.setOnErrorListener((player, what, extra) -> onVideoError(player, what, extra));
    this.videoView.setPlayIconBtnListener(null);
    this.videoView.setCustomFullscreenVideoListener(new CustomFullscreenVideoLayout.PlaybackGuard()
        {
          @Override
          public Pair<Boolean, String> checkPlayback() {
            // Playback is allowed only when no call id is held; the second element carries the
            // calling error message when refused and null otherwise.
            boolean bool = CallPermitManager.getInstance().hasCallId() ^ true;
            String str = bool ? null : VideoTrimmerActivity.this.getString(R.string.activity_call_phone_now_calling_error);
            return new Pair<>(bool, str);
          }
        });
    this.videoView.setOnCompletionListener(player -> onVideoCompleted(player));
    this.rangeSlider.setLabelFormatter(value -> formatLabel(value));
    this.rangeSlider.addOnChangeListener((RangeSlider.OnChangeListener) (slider, value, fromUser) -> onRangeChanged(slider, value, fromUser));
    // Loading is posted to the timeline view so it runs from the main message queue after onCreate
    // returns, not during view setup.
    this.timeLine.post(() -> loadVideo());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.redirected) {
      return;
    }
    this.videoView.markDestroyed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (this.redirected) {
      return;
    }
    CustomFullscreenVideoLayout customFullscreenVideoLayout = this.videoView;
    if (customFullscreenVideoLayout != null && customFullscreenVideoLayout.isPlaying()) {
      // Playback stops when the screen leaves the foreground; onResume then shows the play icon so
      // the user can restart it.
      this.videoView.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (this.redirected) {
      return;
    }
    this.playIcon.setVisibility(View.VISIBLE);
  }
}
