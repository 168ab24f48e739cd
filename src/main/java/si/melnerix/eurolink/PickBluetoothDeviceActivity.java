/*
 * Lists Bluetooth devices for the user to pick and returns the chosen BluetoothDevice under the
 * extra "bt_device_extrakey" with RESULT_OK. If Bluetooth is off, onCreate asks the system to
 * enable it and initDeviceList runs when that request returns; otherwise it runs at once.
 * initDeviceList shows bonded devices first. The broadcast receiver then appends devices found by
 * discovery, skipping some device classes and any address already listed. onDestroy cancels
 * discovery and unregisters the receiver only if initDeviceList ran.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PickBluetoothDeviceActivity extends Activity {
	
	/**
	 * Backing list for the adapter; stays null until initDeviceList runs, and onDestroy checks it
	 * to decide on cleanup.
	 */
	private List<BluetoothDevice> discoveredDevices;
	
	private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int deviceClass = device.getBluetoothClass().getMajorDeviceClass();
				
				// Devices of these classes are ignored
				if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO || 
						deviceClass == BluetoothClass.Device.Major.HEALTH || 
						deviceClass == BluetoothClass.Device.Major.PHONE || 
						deviceClass == BluetoothClass.Device.Major.TOY || 
						deviceClass == BluetoothClass.Device.Major.WEARABLE) {
					return;
				}

				// Devices are matched by address, so a bonded device that discovery finds again,
				// or a repeated broadcast, is not listed twice.
				for (BluetoothDevice nextDevice : discoveredDevices) {
					if (device.getAddress().equals(nextDevice.getAddress())) {
						return;
					}
				}
				
				discoveredDevices.add(device);
				
				refreshDeviceList();
			}
		}
	};

	private void initDeviceList() {
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    // Broadcasts arrive on the main thread, so none is handled before the list below exists.
	    registerReceiver(deviceFoundReceiver, filter);

		discoveredDevices = new ArrayList<BluetoothDevice>();
		findViewById(R.id.noVisibleDevicesWarning).setVisibility(View.VISIBLE);

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		for (BluetoothDevice device : pairedDevices) {
			// Only devices that are bonded or bonding are listed.
			if (device.getBondState() != BluetoothDevice.BOND_NONE) {
				discoveredDevices.add(device);
			}
		}
		
		refreshDeviceList();

		// Discovery runs asynchronously, and each device it finds arrives through
		// deviceFoundReceiver.
		mBluetoothAdapter.startDiscovery();
	}

	private void refreshDeviceList() {
		
		// Once any device is listed the warning is hidden, and only initDeviceList shows it again.
		if (discoveredDevices.size() > 0) {
			findViewById(R.id.noVisibleDevicesWarning).setVisibility(View.GONE);
		}
		
		ListView deviceList = (ListView) findViewById(R.id.visibleDevices);
		
		// A new adapter over the same list is built on every change.
		ArrayAdapter<BluetoothDevice> adapter = 
				new ArrayAdapter<BluetoothDevice>(
						this,
						R.layout.bluetoothdevice_listitem,
						R.id.deviceName, 
						discoveredDevices) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// This is to enable us to define a custom view for each device 

				View userRow = super.getView(position, convertView, parent);

				BluetoothDevice item = getItem(position);
				
				TextView deviceName = (TextView) userRow.findViewById(R.id.deviceName);
				deviceName.setText(item.getName());
				
				return userRow;
			}
			
		};

		deviceList.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the enable-Bluetooth request from onCreate; the list is set up
		// whatever the result code.
		if (requestCode == 1) {
			initDeviceList();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pickbluetoothdevice);
        
        StructureDisplayActivity.setStripedBackground(this, findViewById(R.id.device_structure_root));
        
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
                
        ((ListView) findViewById(R.id.visibleDevices)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice clickedItem = (BluetoothDevice) parent.getItemAtPosition(position);
				Intent dataIntent = new Intent();
				// BluetoothDevice is Parcelable, so the device object itself travels in the
				// result.
				dataIntent.putExtra("bt_device_extrakey", clickedItem);
				setResult(RESULT_OK, dataIntent);
				finish();
			}
        });
        
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, 1);
		} else {
			initDeviceList();
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// initDeviceList registers the receiver and starts discovery only once Bluetooth is on.
    	if (discoveredDevices != null) {
    		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    		this.unregisterReceiver(deviceFoundReceiver);
    	}
    }

}
