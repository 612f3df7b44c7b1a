/*
 * Shows the current robot's registered peripherals and lets the user start or cancel a scan for
 * new ones. Peripheral-change broadcasts and sensor data from the robot driver both reach the UI
 * through the handler. A change rebuilds the peripherals list that backs the adapter, and a
 * matching sensor event marks a descriptor as animating so its row icon spins. The status listener
 * switches between the list and a connecting panel. onStart wires up the driver, monitoring and
 * receiver, and onStop undoes them and ends any scan.
 */
package kr.dalbevio.physical;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;
import org.welmetra.android.activity.BaseListActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.PeripheralCatalog;
import org.welmetra.android.robot.PeripheralDescriptor;
import org.welmetra.android.robot.PeripheralManager;
import org.welmetra.android.robot.RobotDriverFactory;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.robot.RobotServiceClient;
import org.welmetra.android.util.RobotConnector;
import org.welmetra.android.util.StatusListener;

public final class PeripheralSettingActivity extends BaseListActivity implements View.OnClickListener, DataListener, StatusListener {
  /**
   * These are the what codes for PeripheralHandler; the result message carries the part in arg1
   * and the port in arg2.
   */
  static final int MSG_PERIPHERALS_CHANGED = 100;
  static final int MSG_PERIPHERALS_RESULT = 101;

  final PeripheralHandler handler = new PeripheralHandler(this);
  private final BroadcastReceiver changeReceiver = new PeripheralChangeReceiver(this);
  /**
   * This is the adapter's backing list; it is rebuilt under its own lock, and the adapter is then
   * notified.
   */
  final ArrayList peripherals = new ArrayList();
  
  private RobotServiceClient connection;
  
  private RobotManager robotManager;
  PeripheralManager peripheralManager;
  
  private View peripheralsPanel;
  private View connectingPanel;
  
  private ImageView iconView;
  private ProgressBar progressBar;
  private TextView hintView;
  private TextView headerView;
  
  private Button registrationButton;
  private Button cancelButton;
  
  PeripheralAdapter adapter;
  /**
   * True from the start of a scan until it is cancelled or a peripherals-change message arrives;
   * sensor results are ignored meanwhile.
   */
  boolean registering;
  private RobotConnector connectionWatcher;
  
  /**
   * Pending result messages are dropped first so an earlier spin result is not applied after
   * scanning starts. onDataReceived ignores channel events while registering is true.
   */
  private void startRegistration() {
    handler.removeMessages(MSG_PERIPHERALS_RESULT);
    peripheralManager.startScan();
    iconView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    registrationButton.setVisibility(View.GONE);
    registering = true;
  }
  
  /**
   * Clears registering first so onDataReceived accepts results again. Queued results from the scan period
   * are removed.
   */
  private void stopRegistration() {
    registering = false;
    handler.removeMessages(MSG_PERIPHERALS_RESULT);
    peripheralManager.stopScan();
    iconView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    registrationButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
  }
  
  /**
   * ⛅ int[] 의 형식 peripheral형식 ( type, id, ... )
   */
  private void updatePeripherals(int[] peripherals) {
    // A null array leaves the current list as it is.
    if(peripherals != null) {
      synchronized (this.peripherals) {
        RobotEntry entry = robotManager.getCurrentRobot();
        // Without a current robot, the catalog is asked with priority 1.
        int priority = entry != null ? entry.getPriority() : 1;        
        this.peripherals.clear();
        // Values come in pairs for the catalog, and an odd trailing value is dropped: {3, 7, 5, 9,
        // 4} gives length 4 and the pairs (3, 7) and (5, 9).
        int length = peripherals.length / 2 * 2;
        for (int i = 0; i < length; i += 2) {
          PeripheralDescriptor descriptor = PeripheralCatalog.obtain(peripherals[i], peripherals[i + 1], priority);
          // Pairs that the catalog does not return a descriptor for are skipped.
          if (descriptor != null) {
            this.peripherals.add(descriptor);
          }
        }
      }
    }    
  }

  private void showPanel(int state) {
    // Only state 2 shows the peripherals; every other state shows the connecting panel.
    if (state == 2) {
      peripheralsPanel.setVisibility(View.VISIBLE);
      connectingPanel.setVisibility(View.GONE);
    } else {
      peripheralsPanel.setVisibility(View.GONE);
      connectingPanel.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void onStateChanged(int state) {
    showPanel(state);
  }
  
  /**
   * 주변 기기 상태등에 변화가 생길 시 해당 디바이스
   * @param part 기기의 코드
   * @param port 포트
   * @param data 상황이 변화 한 경우 데이터
   */
  void handleResult(int part, int port, Object data) {
    RobotEntry entry = robotManager.getCurrentRobot();
    int priority = entry != null ? entry.getPriority() : 1;
    
    // The descriptor is looked up from part and port with the same priority rule used for the list
    // entries.
    PeripheralDescriptor descriptor = PeripheralCatalog.obtain(part, port, priority);
    if(descriptor!=null) {
    	switch (part) {
	      case 1:
	    	// Part 1 spins the icon only when the first value of its int array is 1; part 2 spins
	    	// on any event; other parts do nothing.
	    	if( ((int[])data)[0] == 1 ) {
	    		descriptor.setAnimating(true);
	    		adapter.notifyDataSetChanged();
	    	}
	        break;
	      case 2:
	    	  descriptor.setAnimating(true);
		      adapter.notifyDataSetChanged();
	          break;
	      default:
    	}
    }
  }
  
  @Override
  public void onNameFound(String name) {
  }
  
  @Override
  public void onDataReceived(MotorChannel channel, Object data, long time) {
    // This method only filters and posts; the UI work happens in handleResult on the handler.
    if (!registering) {
      int index = channel.getId();
      // Extension peripherals have the top bit set and the part number in bits 20-29.
      if ((index & 0x80000000) != 0) {
        // Masking clears the top bit and the low bits before the shift, so the result is 0 to
        // 1023: 0x80300000 gives part 3, which matches no case.
        int part = (index & 0x3ff00000) >> 20;
        switch (part) {
          case 1:
        	// Only these channels (Button, Fall) of any peripheral id are forwarded for each part;
        	// other channels with the same part number are dropped.
        	if ((index & 0xfff00fff) == -2146435069) {
		      handler.sendMessage(handler.obtainMessage(MSG_PERIPHERALS_RESULT, part, channel.getPort(), data));
        	}
            break;
          case 2:
        	if ((index & 0xfff00fff) == -2145386492) {
			  handler.sendMessage(handler.obtainMessage(MSG_PERIPHERALS_RESULT, part, channel.getPort(), data));
        	}
        	break;
        }
      }
    }
  }
  
  void onPeripheralsChanged(int[] peripherals) {
    // Resets the same buttons that stopRegistration does, then rebuilds the list and redraws the
    // rows, so a change message ends the registering state.
    registering = false;
    iconView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    registrationButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
    updatePeripherals(peripherals);
    adapter.notifyDataSetChanged();
  }
  
  @Override
  public void onErrorCode(int code) {
  }

  @Override
  public void onClick(View view) {
    switch (view.getId())  {
      case R.id.registration:
        // The hint is hidden before scanning, and nothing here shows it again.
        hintView.setVisibility(View.GONE);
        startRegistration();
        break;
      case R.id.cancel:
        stopRegistration();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SmartApplication application = (SmartApplication)getApplication();
    robotManager = application.getRobotRequestReceiver();
    peripheralManager = application.getPeripheralManager();
    connectionWatcher = application.getRobotStateReceiver();
    setContentView(R.layout.peripheral_setting_page);
    peripheralsPanel = findViewById(R.id.peripherals);
    connectingPanel = findViewById(R.id.connecting);
    iconView = (ImageView)findViewById(R.id.icon);
    progressBar = (ProgressBar)findViewById(R.id.progress);
    headerView = (TextView)findViewById(R.id.header);
    hintView = (TextView)findViewById(R.id.hint);
    registrationButton = (Button)findViewById(R.id.registration);
    cancelButton = (Button)findViewById(R.id.cancel);
    registrationButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // Resolve icon image in the header text.
    String text = headerView.getText().toString();
    // The first '*' in the header text is drawn as the delete icon: theme 0 picks the kids
    // drawable, and any other theme picks the white one.
    int start = text.indexOf('*');
    SpannableString spannable = new SpannableString(text);
    int resId = application.getAppearanceSettings().getTheme() == 0 ? R.drawable.ic_btn_delete_kids_normal : R.drawable.ic_btn_delete_white_normal;
    spannable.setSpan(new ImageSpan(this, resId), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    headerView.setText(spannable);
    // The list is filled before the adapter is created, so the first layout already shows the
    // known peripherals.
    int[] ids = peripheralManager.getPeripheralIds();
    updatePeripherals(ids);
    adapter = new PeripheralAdapter(this, this, peripherals);
    setListAdapter(adapter);
    RobotEntry robot = application.getRobotRequestReceiver().getCurrentRobot();
    // Without a current robot no driver exists, so no data listener is added and no icon ever
    // spins.
    if (robot != null) {
      connection = RobotDriverFactory.createDriver(this, robot.getLabel());
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    connectionWatcher.addStatusListener(this);
    // The panel is set from the current state so it is correct before the first status callback.
    showPanel(connectionWatcher.getState());
    if (connection != null) {
      connection.connect();
      connection.addDataListener(this);
    }
    peripheralManager.startMonitoring();
    registerReceiver(changeReceiver, new IntentFilter("roboid.intent.action.PERIPHERALS_CHANGE"));
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    connectionWatcher.removeStatusListener(this);
    if (connection != null) {
      connection.disconnect();
      connection.removeDataListener(this);
    }
    // Called even when not registering, so the scan is stopped and the idle buttons are restored
    // every time the page stops.
    stopRegistration();
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException, and the
      // catch swallows it.
      unregisterReceiver(changeReceiver);
    } catch (Exception e) {
    }
    peripheralManager.dispose();
  }
}
