/*
 * Handles a row's delete button by asking the owning activity's peripheral manager to disconnect
 * the bound peripheral, using its type and id.
 */
package kr.dalbevio.physical;

import android.view.View;

import org.welmetra.android.robot.PeripheralDescriptor;

/**
 * Listener for delete click event.
 */
class DeleteClickListener implements View.OnClickListener {
  final PeripheralAdapter adapter;
  private final PeripheralDescriptor item;
  
  DeleteClickListener(PeripheralAdapter adapter, PeripheralDescriptor item) {
    this.adapter = adapter;
    this.item = item;
  }
  
  @Override
  public void onClick(View view) {
    adapter.activity.peripheralManager.disconnect(item.getType(), item.getId());
  }
}
