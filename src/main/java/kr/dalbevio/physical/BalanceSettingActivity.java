/*
 * Lets the user tune a robot's speed, kept to 0..100 by the seek bar and step clamps, and a
 * balance value kept to -100..100, storing both in the current robot's SharedPreferences. onCreate
 * loads the saved values, picks two wheel channels by robot label and wires the controls. Each
 * step method and the seek bar save a value first and then show it. Showing speed writes it to the
 * wheels while running; showing balance sends it through the ChannelManager. onResume connects the
 * driver, and onPause stops the wheels, drops queued repeat messages and disconnects.
 */
package kr.dalbevio.physical;

import android.content.SharedPreferences;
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

public final class BalanceSettingActivity extends BasePlainActivity implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
  /**
   * Delayed messages 1 to 4 are queued here from onTouch and removed on release and in onPause.
   */
  private final BalanceSettingHandler repeatHandler = new BalanceSettingHandler(this);
  private SharedPreferences prefs;
  private RobotServiceClient robot;
  private ChannelManager balanceController;
  private MotorChannel leftWheel;
  private MotorChannel rightWheel;
  private TextView speedValueText;
  private ImageButton speedUpButton;
  private ImageButton speedDownButton;
  private SeekBar speedSeek;
  private TextView balanceValueText;
  private ImageButton balanceUpButton;
  private ImageButton balanceDownButton;
  private Button startButton;
  private Button stopButton;
  private Button saveButton;
  private int speed;
  private int balance;
  private boolean running;

  /**
   * Does nothing when prefs is null, which happens when onCreate found no current robot; commit
   * writes synchronously.
   */
  private void saveSpeed(int newSpeed) {
    SharedPreferences p = prefs;
    if (p != null) {
      SharedPreferences.Editor ed = p.edit();
      ed.putInt("preferences_robot_balance_speed", newSpeed);
      ed.commit();
    }
  }

  /**
   * setProgress fires onProgressChanged with fromUser false, which only copies the value back into
   * speed, so this does not recurse. The wheels receive the value only while running, and both get
   * the same speed.
   */
  private void showSpeed(int newSpeed) {
    speedValueText.setText(new StringBuilder().append(newSpeed).toString());
    speedSeek.setProgress(newSpeed);
    if (running) {
      MotorChannel left = leftWheel, right = rightWheel;
      if (left != null && right != null) {
        left.write(newSpeed);
        right.write(newSpeed);
      }
    }
  }

  private void saveBalance(int newBalance) {
    SharedPreferences p = prefs;
    if (p != null) {
      SharedPreferences.Editor ed = p.edit();
      ed.putInt("preferences_robot_balance_value", newBalance);
      ed.commit();
    }
  }

  private void showBalance(int newBalance) {
    // Positive values get a leading plus sign: 5 shows as +5, -3 as -3 and 0 as 0.
    if (newBalance > 0) {
      balanceValueText.setText(new StringBuilder().append("+").append(newBalance).toString());
    } else {
      balanceValueText.setText(new StringBuilder().append(newBalance).toString());
    }
    // Every shown balance is also sent as event 2 on the shared ChannelManager.
    balanceController.sendEvent(2, newBalance, 0, 0, null);
  }

  /**
   * running is set first so that later speed changes made through showSpeed also reach the wheels.
   */
  private void startRunning() {
    running = true;
    stopButton.setVisibility(View.VISIBLE);
    startButton.setVisibility(View.GONE);
    MotorChannel left = leftWheel, right = rightWheel;
    if (left != null && right != null) {
      left.write(speed);
      right.write(speed);
    }
  }

  /**
   * Sends 0 to both wheels. onPause calls this before disconnecting, so the last speed written
   * does not stay on the wheels.
   */
  private void stopRunning() {
    running = false;
    startButton.setVisibility(View.VISIBLE);
    stopButton.setVisibility(View.GONE);
    MotorChannel left = leftWheel, right = rightWheel;
    if (left != null && right != null) {
      left.write(0);
      right.write(0);
    }
  }

  private void resetBalance() {
    // Event 3 carries the balance from before it is cleared, so this must come before the reset.
    // showBalance is not used here, so no event 2 follows.
    balanceController.sendEvent(3, balance, 0, 0, null);
    balance = 0;
    balanceValueText.setText("0");
    saveBalance(balance);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.start:
        startRunning();
        break;
      case R.id.stop:
        stopRunning();
        break;
      case R.id.save:
        resetBalance();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display awake while this screen is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SmartApplication application = (SmartApplication) getApplication();
    balanceController = application.getChannelManager();
    setContentView(R.layout.balance_setting_page);
    speedValueText = (TextView) findViewById(R.id.speed_value);
    speedUpButton = (ImageButton) findViewById(R.id.speed_up);
    speedDownButton = (ImageButton) findViewById(R.id.speed_down);
    speedSeek = (SeekBar) findViewById(R.id.speed_seek);
    balanceValueText = (TextView) findViewById(R.id.balance_value);
    balanceUpButton = (ImageButton) findViewById(R.id.balance_up);
    balanceDownButton = (ImageButton) findViewById(R.id.balance_down);
    startButton = (Button) findViewById(R.id.start);
    stopButton = (Button) findViewById(R.id.stop);
    saveButton = (Button) findViewById(R.id.save);
    speedSeek.setMax(100);
    // Set before the listener is attached, so this initial value triggers no callback.
    speedSeek.setProgress(50);
    speedSeek.setOnSeekBarChangeListener(this);
    // Without a current robot, prefs and the wheel channels stay null. Saves are then skipped, the
    // wheels get no writes, and speed and balance keep their field defaults of 0.
    RobotEntry entry = application.getRobotRequestReceiver().getCurrentRobot();
    if (entry != null) {
      String packageName = entry.getPreferencesName();
      prefs = getSharedPreferences(packageName, MODE_PRIVATE);
      speed = prefs.getInt("preferences_robot_balance_speed", 50);
      balance = prefs.getInt("preferences_robot_balance_value", 0);
      showSpeed(speed);
      showBalance(balance);
      String label = entry.getLabel();
      robot = RobotDriverFactory.createDriver(this, label);
      if (robot != null) {
        // A label matching none of these leaves both wheels null, so start, stop and speed changes
        // touch only the UI.
        if ("kr.dalbevio.physical.alpha".equals(label)) {
          leftWheel = robot.getChannel(1048579);
          rightWheel = robot.getChannel(1048580);
        } else if ("kr.dalbevio.physical.albert".equals(label)) {
          leftWheel = robot.getChannel(2097155);
          rightWheel = robot.getChannel(2097156);
        } else if ("kr.dalbevio.physical.albert.pop".equals(label)) {
          leftWheel = robot.getChannel(3145731);
          rightWheel = robot.getChannel(3145732);
        }
      }
    }
    speedUpButton.setOnTouchListener(this);
    speedDownButton.setOnTouchListener(this);
    balanceUpButton.setOnTouchListener(this);
    balanceDownButton.setOnTouchListener(this);
    startButton.setOnClickListener(this);
    stopButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stopping comes first so that 0 is written to the wheels before disconnect is called.
    stopRunning();
    repeatHandler.removeMessages(1);
    repeatHandler.removeMessages(2);
    repeatHandler.removeMessages(3);
    repeatHandler.removeMessages(4);
    if (robot != null) {
      robot.disconnect();
    }
  }

  @Override
  public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
    int id = view.getId();
    switch (id) {
      case R.id.speed_seek:
        // The field follows the bar on every change, but only user drags save and show. Updates
        // made by showSpeed's own setProgress stop after the assignment.
        speed = progress;
        if (fromUser) {
          saveSpeed(speed);
          showSpeed(speed);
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
      // One step is taken at once and a message is queued 500 ms later.
      case MotionEvent.ACTION_DOWN: {
        int id = view.getId();
        // Message codes pair with actions: 1 speed up, 2 speed down, 3 balance up, 4 balance down.
        switch (id) {
          case R.id.speed_down:
            decreaseSpeed();
            repeatHandler.sendEmptyMessageDelayed(2, 500L);
            break;
          case R.id.speed_up:
            increaseSpeed();
            repeatHandler.sendEmptyMessageDelayed(1, 500L);
            break;
          case R.id.balance_down:
            decreaseBalance();
            repeatHandler.sendEmptyMessageDelayed(4, 500L);
            break;
          case R.id.balance_up:
            increaseBalance();
            repeatHandler.sendEmptyMessageDelayed(3, 500L);
            break;
        }
      }
        break;
      // All four message codes are cleared, whichever button was released.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        repeatHandler.removeMessages(1);
        repeatHandler.removeMessages(2);
        repeatHandler.removeMessages(3);
        repeatHandler.removeMessages(4);
      }
        break;
    }
    // Returning false leaves the event unconsumed, so the button still runs its normal press
    // handling.
    return false;
  }

  void increaseSpeed() {
    // At 100 a step gives 101, which is reset to 100; that value is still saved and shown.
    speed++;
    if (speed > 100) {
      speed = 100;
    }
    saveSpeed(speed);
    showSpeed(speed);
  }

  void decreaseSpeed() {
    speed--;
    if (speed < 0) {
      speed = 0;
    }
    saveSpeed(speed);
    showSpeed(speed);
  }

  void increaseBalance() {
    balance++;
    if (balance > 100) {
      balance = 100;
    }
    saveBalance(balance);
    showBalance(balance);
  }

  /**
   * At -100 a step gives -101, which is reset to -100 and then saved and sent like any other
   * value.
   */
  void decreaseBalance() {
    balance--;
    if (balance < -100) {
      balance = -100;
    }
    saveBalance(balance);
    showBalance(balance);
  }
}
