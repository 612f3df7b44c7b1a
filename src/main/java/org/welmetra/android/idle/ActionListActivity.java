/*
 * Shows the type-1 idle entries from the IdleController as a single-choice list and stores the
 * chosen one when the user confirms. onCreate registers this activity as an idle listener, which
 * also returns the controller, and builds the adapter over the shared items list. onResume and
 * onChanged refill that list and reload the stored selection. Row taps go through
 * ItemClickListener, which only changes `selected`. The finish button writes `selected` back with
 * setIdleAction, while cancel and back close the page without saving.
 */
package org.welmetra.android.idle;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;

import org.welmetra.android.activity.BaseListActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

public final class ActionListActivity extends BaseListActivity implements View.OnClickListener, IdleCallback {
    private SmartApplication app;
    private Button confirmButton;
    private Button cancelButton;
    ActionListAdapter adapter;
    /**
     * Written by ItemClickListener and read by ActionListAdapter, so it is package-visible; when
     * it is null the adapter checks the first row.
     */
    IdleItem selected;
    private IdleController manager;
    /**
     * The adapter holds this exact list object, so onChanged clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList items = new ArrayList();

    @Override
    public void onChanged() {
        this.items.clear();
        this.items.addAll(this.manager.entriesOfType(1));
        this.selected = this.manager.getIdleAction();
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
                // This may pass null when nothing was stored and no row was tapped, even though
                // the adapter shows the first row as checked.
                this.manager.setIdleAction(this.selected);
            }
            // falls through to close the page
            case R.id.cancel: {
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.app = (SmartApplication) this.getApplication();
        // manager must be set before onResume runs, because onChanged dereferences it.
        this.manager = this.app.addIdleListener(this);
        this.setContentView(R.layout.idle_action_list_page);
        this.confirmButton = (Button) this.findViewById(R.id.finish);
        this.cancelButton = (Button) this.findViewById(R.id.cancel);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // The activity is passed twice: once so the adapter can read `selected`, and once as its
        // Context.
        this.adapter = new ActionListAdapter(this, this, this.items);
        this.setListAdapter(this.adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate leaves items empty, so this call also does the first fill and then repeats it
        // each time the page returns to the front.
        this.onChanged();
    }
}
