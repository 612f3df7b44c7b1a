/*
 * Lets the user set the colour and brightness of two eye LEDs and the brightness of a body LED,
 * keeping each value as ints in the current robot's SharedPreferences. Eye colours are held as hue
 * plus saturation and value in percent. They are converted to RGB both for tinting the on-screen
 * colour button and for the LED channel write. Every seek bar drag or step-button press is saved
 * and applied immediately. The save button only sends event 11 on the ChannelManager and closes
 * the screen. onResume connects the driver, and onPause clears repeat messages and disconnects.
 */
package kr.dalbevio.physical;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robot.device.MotorChannel;
import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotDriverFactory;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotServiceClient;
import org.welmetra.android.util.ChannelManager;

public final class LightSettingActivity extends BasePlainActivity implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
  /**
   * Eye colour as {hue, saturation, value}. Hue is passed to Color.HSVToColor as-is, in degrees,
   * while saturation and value are percentages from 0 to 100. The fields are package-private, so
   * other classes in this package can reach them.
   */
  final int[] leftEyeHsv = new int[3];
  final int[] rightEyeHsv = new int[3];
  /**
   * RGB components from 0 to 255, recomputed from the HSV arrays by hsvToRgb before each tint and
   * LED write.
   */
  private final int[] leftEyeRgb = new int[3];
  private final int[] rightEyeRgb = new int[3];
  /**
   * Reused float buffer for Color.HSVToColor, so each conversion allocates no new array.
   */
  private final float[] hsvScratch = new float[3];
  private final LightSettingHandler repeatHandler = new LightSettingHandler(this);
  private int bodyLedBrightness;
  private SharedPreferences prefs;
  private RobotServiceClient robot;
  private ChannelManager controller;
  private TextView headerText;
  private ImageButton leftEyeColorButton;
  private TextView leftEyeValueText;
  private ImageButton leftEyeUpButton;
  private ImageButton leftEyeDownButton;
  private SeekBar leftEyeSeek;
  private ImageButton rightEyeColorButton;
  private TextView rightEyeValueText;
  private ImageButton rightEyeUpButton;
  private ImageButton rightEyeDownButton;
  private SeekBar rightEyeSeek;
  private View bodyLedPanel;
  private TextView bodyLedValueText;
  private ImageButton bodyLedUpButton;
  private ImageButton bodyLedDownButton;
  private SeekBar bodyLedSeek;
  private View bodyLedDivider;
  private Button saveButton;
  private MotorChannel leftEyeLed;
  private MotorChannel rightEyeLed;
  private MotorChannel bodyLed;
  /**
   * Set to 1 for the left eye or 2 for the right eye just before the colour dialog is shown.
   */
  int selectedEye;

  private void tintButton(ImageButton button, int[] rgb) {
    // Forces full alpha and packs the components as 0xAARRGGBB, so {0, 255, 0} becomes 0xFF00FF00.
    // SRC_ATOP paints that colour only where the drawable already has pixels, keeping the icon's
    // shape.
    int color = 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    button.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
  }

  private void hsvToRgb(int[] hsv, int[] rgb) {
    float[] scratch = hsvScratch;
    scratch[0] = hsv[0];
    // Stored percentages are scaled to the 0..1 range HSVToColor expects. For example, {120, 100,
    // 100} becomes {120.0, 1.0, 1.0}, giving 0xFF00FF00 and so rgb {0, 255, 0}.
    scratch[1] = hsv[1] / 100.0F;
    scratch[2] = hsv[2] / 100.0F;
    int color = Color.HSVToColor(scratch);
    // The masks pick out the red, green and blue bytes; the alpha byte is dropped.
    rgb[0] = (0xFF0000 & color) >> 16;
    rgb[1] = (0xFF00 & color) >> 8;
    rgb[2] = color & 0xFF;
  }

  /**
   * Removes all six repeat codes. It is called on release of any step button and from onPause.
   */
  private void stopRepeat() {
    repeatHandler.removeMessages(1);
    repeatHandler.removeMessages(2);
    repeatHandler.removeMessages(3);
    repeatHandler.removeMessages(4);
    repeatHandler.removeMessages(5);
    repeatHandler.removeMessages(6);
  }

  final void saveLeftEye() {
    SharedPreferences p = prefs;
    // Skipped when no current robot set prefs; otherwise all three components are committed
    // together.
    if (p != null) {
      SharedPreferences.Editor ed = p.edit();
      ed.putInt("preferences_left_eye_hue", leftEyeHsv[0]);
      ed.putInt("preferences_left_eye_saturation", leftEyeHsv[1]);
      ed.putInt("preferences_left_eye_value", leftEyeHsv[2]);
      ed.commit();
    }
  }

  final void updateLeftEye() {
    // The label shows only the value component. hsvToRgb must run before the tint and the write,
    // since both read leftEyeRgb.
    leftEyeValueText.setText(new StringBuilder().append(leftEyeHsv[2]).toString());
    hsvToRgb(leftEyeHsv, leftEyeRgb);
    tintButton(leftEyeColorButton, leftEyeRgb);
    MotorChannel led = leftEyeLed;
    // No LED write happens when the robot label bound no eye channel; the label and button tint
    // still update.
    if (led != null) {
      led.write(leftEyeRgb);
    }
  }

  final void saveRightEye() {
    SharedPreferences p = prefs;
    if (p != null) {
      SharedPreferences.Editor ed = p.edit();
      ed.putInt("preferences_right_eye_hue", rightEyeHsv[0]);
      ed.putInt("preferences_right_eye_saturation", rightEyeHsv[1]);
      ed.putInt("preferences_right_eye_value", rightEyeHsv[2]);
      ed.commit();
    }
  }

  final void updateRightEye() {
    rightEyeValueText.setText(new StringBuilder().append(rightEyeHsv[2]).toString());
    hsvToRgb(rightEyeHsv, rightEyeRgb);
    tintButton(rightEyeColorButton, rightEyeRgb);
    MotorChannel led = rightEyeLed;
    if (led != null) {
      led.write(rightEyeRgb);
    }
  }

  private void saveBodyLed() {
    SharedPreferences p = prefs;
    if (p != null) {
      SharedPreferences.Editor ed = p.edit();
      ed.putInt("preferences_body_led_brightness", bodyLedBrightness);
      ed.commit();
    }
  }

  private void updateBodyLed() {
    bodyLedValueText.setText(new StringBuilder().append(bodyLedBrightness).toString());
    MotorChannel led = bodyLed;
    // bodyLed is assigned only for the plain albert label, so for other labels only the text
    // changes.
    if (led != null) {
      led.write(bodyLedBrightness);
    }
  }

  private void applyLights() {
    // Event 11 is all the save button adds, since every value was already committed as it changed.
    controller.sendEvent(11, 0, 0, 0, null);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.left_eye_color:
        selectedEye = 1;
        // showDialog reuses one managed dialog for id 0, so onCreateDialog builds the picker only
        // the first time. selectedEye is the only thing that differs between the two colour
        // buttons.
        showDialog(0);
        break;
      case R.id.right_eye_color:
        selectedEye = 2;
        showDialog(0);
        break;
      case R.id.save:
        applyLights();
        // Closes right after the event; onPause then clears repeats and disconnects.
        finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SmartApplication application = (SmartApplication) getApplication();
    controller = application.getChannelManager();
    setContentView(R.layout.light_setting_page);
    headerText = (TextView) findViewById(R.id.header);
    leftEyeColorButton = (ImageButton) findViewById(R.id.left_eye_color);
    leftEyeValueText = (TextView) findViewById(R.id.left_eye_brightness_value);
    leftEyeUpButton = (ImageButton) findViewById(R.id.left_eye_brightness_up);
    leftEyeDownButton = (ImageButton) findViewById(R.id.left_eye_brightness_down);
    leftEyeSeek = (SeekBar) findViewById(R.id.left_eye_brightness_seek);
    rightEyeColorButton = (ImageButton) findViewById(R.id.right_eye_color);
    rightEyeValueText = (TextView) findViewById(R.id.right_eye_brightness_value);
    rightEyeUpButton = (ImageButton) findViewById(R.id.right_eye_brightness_up);
    rightEyeDownButton = (ImageButton) findViewById(R.id.right_eye_brightness_down);
    rightEyeSeek = (SeekBar) findViewById(R.id.right_eye_brightness_seek);
    bodyLedPanel = findViewById(R.id.body_led_panel);
    bodyLedValueText = (TextView) findViewById(R.id.body_led_brightness_value);
    bodyLedUpButton = (ImageButton) findViewById(R.id.body_led_brightness_up);
    bodyLedDownButton = (ImageButton) findViewById(R.id.body_led_brightness_down);
    bodyLedSeek = (SeekBar) findViewById(R.id.body_led_brightness_seek);
    bodyLedDivider = findViewById(R.id.body_led_divider);
    saveButton = (Button) findViewById(R.id.save);
    saveButton.setOnClickListener(this);
    // With no current robot, prefs and all LED channels stay null. The HSV arrays and body
    // brightness then keep their zero initial values, saves are skipped and no LED writes occur.
    RobotEntry entry = application.getRobotRequestReceiver().getCurrentRobot();
    if (entry != null) {
      String packageName = entry.getPreferencesName();
      prefs = getSharedPreferences(packageName, MODE_PRIVATE);
      // Defaults when nothing is saved are hue 29 with saturation and value 100 for both eyes, and
      // body brightness 100.
      leftEyeHsv[0] = prefs.getInt("preferences_left_eye_hue", 29);
      leftEyeHsv[1] = prefs.getInt("preferences_left_eye_saturation", 100);
      leftEyeHsv[2] = prefs.getInt("preferences_left_eye_value", 100);
      rightEyeHsv[0] = prefs.getInt("preferences_right_eye_hue", 29);
      rightEyeHsv[1] = prefs.getInt("preferences_right_eye_saturation", 100);
      rightEyeHsv[2] = prefs.getInt("preferences_right_eye_value", 100);
      bodyLedBrightness = prefs.getInt("preferences_body_led_brightness", 100);
      String label = entry.getLabel();
      robot = RobotDriverFactory.createDriver(this, label);
      if (robot != null) {
        // Only this label binds the body LED. The pop label binds just the eyes and hides the body
        // panel and divider, and any other label binds no LEDs.
        if ("kr.dalbevio.physical.albert".equals(label)) {
          leftEyeLed = robot.getChannel(2097157);
          rightEyeLed = robot.getChannel(2097158);
          bodyLed = robot.getChannel(2097171);
        } else if ("kr.dalbevio.physical.albert.pop".equals(label)) {
          leftEyeLed = robot.getChannel(3145733);
          rightEyeLed = robot.getChannel(3145734);
          headerText.setText(R.string.hw_light_header_eye_only);
          bodyLedPanel.setVisibility(View.GONE);
          bodyLedDivider.setVisibility(View.GONE);
        }
      }
    }
    leftEyeColorButton.setOnClickListener(this);
    leftEyeSeek.setMax(100);
    // Seek bars are set before their listener is attached, so these initial values fire no
    // callback.
    leftEyeSeek.setProgress(leftEyeHsv[2]);
    leftEyeSeek.setOnSeekBarChangeListener(this);
    leftEyeUpButton.setOnTouchListener(this);
    leftEyeDownButton.setOnTouchListener(this);
    rightEyeColorButton.setOnClickListener(this);
    rightEyeSeek.setMax(100);
    rightEyeSeek.setProgress(rightEyeHsv[2]);
    rightEyeSeek.setOnSeekBarChangeListener(this);
    rightEyeUpButton.setOnTouchListener(this);
    rightEyeDownButton.setOnTouchListener(this);
    bodyLedSeek.setMax(100);
    bodyLedSeek.setProgress(bodyLedBrightness);
    bodyLedSeek.setOnSeekBarChangeListener(this);
    bodyLedUpButton.setOnTouchListener(this);
    bodyLedDownButton.setOnTouchListener(this);
    // Pushes the loaded values to the labels, colour buttons and any bound LEDs once the views
    // exist.
    updateLeftEye();
    updateRightEye();
    updateBodyLed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Each picker gets a LightSettingListener bound to this activity; other ids fall through to
      // the default handling.
      case 0: {
        ColorPickerDialog d = new ColorPickerDialog(this);
        d.setListener(new LightSettingListener(this));
        dialog = d;
      }
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Queued repeat messages are dropped before the driver is disconnected.
    stopRepeat();
    if (robot != null) {
      robot.disconnect();
    }
  }

  @Override
  public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
    int id = view.getId();
    switch (id) {
      case R.id.left_eye_brightness_seek:
        // The value component follows the bar on every change. Only user drags save and apply,
        // because the step methods already save and apply after their own setProgress call.
        leftEyeHsv[2] = progress;
        if (fromUser) {
          saveLeftEye();
          updateLeftEye();
        }
        break;
      case R.id.right_eye_brightness_seek:
        rightEyeHsv[2] = progress;
        if (fromUser) {
          saveRightEye();
          updateRightEye();
        }
        break;
      case R.id.body_led_brightness_seek:
        bodyLedBrightness = progress;
        if (fromUser) {
          saveBodyLed();
          updateBodyLed();
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (robot != null) {
      robot.connect();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar view) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar view) {
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        int id = view.getId();
        // Codes 1 and 2 are left eye up and down, 3 and 4 are right eye up and down, and 5 and 6
        // are body LED up and down. Each step runs at once, and its code is queued 500 ms later.
        switch (id) {
          case R.id.left_eye_brightness_down:
            decreaseLeftEye();
            repeatHandler.sendEmptyMessageDelayed(2, 500L);
            break;
          case R.id.left_eye_brightness_up:
            increaseLeftEye();
            repeatHandler.sendEmptyMessageDelayed(1, 500L);
            break;
          case R.id.right_eye_brightness_down:
            decreaseRightEye();
            repeatHandler.sendEmptyMessageDelayed(4, 500L);
            break;
          case R.id.right_eye_brightness_up:
            increaseRightEye();
            repeatHandler.sendEmptyMessageDelayed(3, 500L);
            break;
          case R.id.body_led_brightness_down:
            decreaseBodyLed();
            repeatHandler.sendEmptyMessageDelayed(6, 500L);
            break;
          case R.id.body_led_brightness_up:
            increaseBodyLed();
            repeatHandler.sendEmptyMessageDelayed(5, 500L);
            break;
        }
      }
        break;
      // ACTION_UP or ACTION_CANCEL clears all six codes, whichever button was released.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        stopRepeat();
      }
        break;
    }
    // Returning false leaves the touch unconsumed, so the button keeps its normal pressed-state
    // handling.
    return false;
  }

  void increaseLeftEye() {
    // At 100 a step gives 101, which is reset to 100 and still saved and written. setProgress runs
    // first so the bar matches the clamped value.
    leftEyeHsv[2]++;
    if (leftEyeHsv[2] > 100) {
      leftEyeHsv[2] = 100;
    }
    leftEyeSeek.setProgress(leftEyeHsv[2]);
    saveLeftEye();
    updateLeftEye();
  }

  void decreaseLeftEye() {
    // At 0 a step gives -1, which is reset to 0. The right-eye and body LED methods below follow
    // the same clamp, sync, save and apply order.
    leftEyeHsv[2]--;
    if (leftEyeHsv[2] < 0) {
      leftEyeHsv[2] = 0;
    }
    leftEyeSeek.setProgress(leftEyeHsv[2]);
    saveLeftEye();
    updateLeftEye();
  }

  void increaseRightEye() {
    rightEyeHsv[2]++;
    if (rightEyeHsv[2] > 100) {
      rightEyeHsv[2] = 100;
    }
    rightEyeSeek.setProgress(rightEyeHsv[2]);
    saveRightEye();
    updateRightEye();
  }

  void decreaseRightEye() {
    rightEyeHsv[2]--;
    if (rightEyeHsv[2] < 0) {
      rightEyeHsv[2] = 0;
    }
    rightEyeSeek.setProgress(rightEyeHsv[2]);
    saveRightEye();
    updateRightEye();
  }

  void increaseBodyLed() {
    // Body brightness is a single 0..100 int written directly to bodyLed, with no HSV conversion.
    bodyLedBrightness++;
    if (bodyLedBrightness > 100) {
      bodyLedBrightness = 100;
    }
    bodyLedSeek.setProgress(bodyLedBrightness);
    saveBodyLed();
    updateBodyLed();
  }

  void decreaseBodyLed() {
    bodyLedBrightness--;
    if (bodyLedBrightness < 0) {
      bodyLedBrightness = 0;
    }
    bodyLedSeek.setProgress(bodyLedBrightness);
    saveBodyLed();
    updateBodyLed();
  }
}
