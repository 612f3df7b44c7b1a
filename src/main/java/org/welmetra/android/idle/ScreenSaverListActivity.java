/*
 * Screensaver picker that lists type-0 idle entries, tracks the chosen item, and holds a time
 * value between 1 and 60. onResume and onChanged reload the entries, the stored screensaver and
 * the stored time from the IdleController, then refresh the text and the list. The up and down
 * buttons change time by one and clamp it. The finish button saves both values through
 * setScreensaver, and cancel and back only close the page.
 */
package org.welmetra.android.idle;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.activity.BaseListActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

public final class ScreenSaverListActivity extends BaseListActivity implements View.OnClickListener, IdleCallback {
    private SmartApplication app;
    private Button finishButton;
    private Button cancelButton;
    private TextView timeValue;
    private TextView timeTail;
    private ImageButton timeUp;
    private ImageButton timeDown;

    ScreenSaverListAdapter adapter;
    IdleItem screensaver;
    private ArrayList items = new ArrayList();
    /**
     * 3 is used only until the first onChanged replaces it with the controller's value.
     */
    private int time = 3;
    private IdleController manager;

    private void updateTimeText() {
        // Concatenating with "" turns the int into a String; setText(int) would instead treat it
        // as a resource id.
        this.timeValue.setText("" + this.time);
        // The singular tail is used only when time is exactly 1, and the plural tail for every
        // other value.
        if (this.time == 1) {
            this.timeTail.setText(R.string.idle_screensaver_time_tail1);
        } else {
            this.timeTail.setText(R.string.idle_screensaver_time_tails);
        }
    }

    @Override
    public void onChanged() {
        this.items.clear();
        this.items.addAll(this.manager.entriesOfType(0));
        this.screensaver = this.manager.getScreensaver();
        // Button enabled states are changed only in the time_up and time_down cases, not when
        // values are reloaded here.
        this.time = this.manager.getScreensaverTime();
        this.updateTimeText();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.finish: {
                this.manager.setScreensaver(this.screensaver, this.time);
            }
            // falls through to close the page
            case R.id.cancel: {
                this.finish();
                // Without this break, cancel would fall into the time_down case.
                break;
            }
            case R.id.time_down: {
                // Decrement, then clamp: 2 becomes 1, which reaches the floor, so down is disabled
                // and up is re-enabled.
                --this.time;
                if (this.time <= 1) {
                    this.time = 1;
                    this.timeDown.setEnabled(false);
                }
                this.timeUp.setEnabled(true);
                this.updateTimeText();
                break;
            }
            case R.id.time_up: {
                // Increment, then clamp: 59 becomes 60, which reaches the ceiling, so up is
                // disabled and down is re-enabled.
                ++this.time;
                if (this.time >= 60) {
                    this.time = 60;
                    this.timeUp.setEnabled(false);
                }
                this.timeDown.setEnabled(true);
                this.updateTimeText();
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.app = (SmartApplication) this.getApplication();
        this.manager = this.app.addIdleListener(this);
        this.setContentView(R.layout.idle_screensaver_list_page);
        this.timeValue = (TextView) this.findViewById(R.id.time_value);
        this.timeTail = (TextView) this.findViewById(R.id.time_tail);
        this.timeDown = (ImageButton) this.findViewById(R.id.time_down);
        this.timeUp = (ImageButton) this.findViewById(R.id.time_up);
        this.finishButton = (Button) this.findViewById(R.id.finish);
        this.cancelButton = (Button) this.findViewById(R.id.cancel);
        this.timeDown.setOnClickListener(this);
        this.timeUp.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // The adapter shares the items list, so onChanged must refill that same object.
        this.adapter = new ScreenSaverListAdapter(this, this, this.items);
        this.setListAdapter(this.adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate leaves the list empty, so this performs the first load and each later refresh.
        this.onChanged();
    }
}
