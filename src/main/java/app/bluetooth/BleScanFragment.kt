/*
 * Runs a Bluetooth LE scan for sensors of one device type inside a preference dialog, lists the
 * devices found, and saves the chosen one to the backing BleDevicePreference. onCreate reads the
 * selection and type from the preference and builds the list adapter. onBindDialogView wires up
 * the list, checks for BLE support, a Bluetooth adapter, fine-location permission and an enabled
 * radio, takes a scanner only if every check passes, and then starts scanning. Tapping a row saves
 * that device and dismisses the dialog. Closing the dialog stops the scan and saves a changed
 * selection, and start and stop share the scanning flag and one scanCallback instance.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceDialogFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.analytics.AnalyticsTracker
import app.workout.support.AnalyticsEvent

import com.goebl.myworkouts.bluetooth.BleDevicePreference

import pub.devrel.easypermissions.EasyPermissions

import i.v.v

import org.myworkouts.R

class BleScanFragment : PreferenceDialogFragmentCompat() {
    lateinit var deviceType: String

    lateinit var adapter: DeviceAdapter

    lateinit var placeholderText: TextView

    var leScanner: BluetoothLeScanner? = null

    /**
     * Volatile, so a write on one thread is seen on others; onDialogClosed reads it to decide
     * whether a stop call is needed.
     */
    @Volatile
    var scanning = false
    var scanCallback: ScanCallback? = null
    /**
     * Selection at bind time; a missing value becomes "---", so onDialogClosed can still detect a
     * change away from "no device".
     */
    var originalDeviceNr: String? = null
    @JvmField var resumed = false
    @JvmField var pendingScan = false
    @JvmField var deviceNr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val blePreference: BleDevicePreference = getPreference() as BleDevicePreference
        deviceNr = blePreference.selectedValue
        deviceType = blePreference.deviceType
        // "HRM" gets the heartbeat icon; every other type gets the track icon.
        val iconRes = if (deviceType == "HRM") R.drawable.ic_heartbeat else R.drawable.ic_track_changes_24dp
        adapter = DeviceAdapter({ BleScanFragment.handleDeviceSelected(this, it) }, iconRes)
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val context = getContext() ?: return
        val rv: RecyclerView = view.findViewById(R.id.list)!!
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv.adapter = adapter
        placeholderText = view.findViewById(R.id.text_placeholder)!!
        val blePreference: BleDevicePreference = getPreference() as BleDevicePreference
        // Re-reads the saved value from shared preferences, replacing what onCreate took from
        // selectedValue.
        deviceNr = blePreference.getSharedPreferences().getString(blePreference.getKey(), null)
        originalDeviceNr = deviceNr
        if (originalDeviceNr == null) {
            originalDeviceNr = "---"
        }
        val pm: PackageManager = context.getPackageManager()
        // Stays null unless every check below passes; scanLeDevice then returns early, so a failed
        // check only leaves the list empty.
        leScanner = null
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_LONG).show()
        } else {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            if (bluetoothManager == null) {
                Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show()
            } else {
                val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.getAdapter()
                if (bluetoothAdapter == null) {
                    Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show()
                } else if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(context, R.string.toast_ble_scan_not_possible_without_gps_permissions, Toast.LENGTH_LONG).show()
                } else if (bluetoothAdapter.isEnabled) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner()
                } else {
                    // Asks the user to turn Bluetooth on, but no scanner is taken on this pass, so
                    // nothing is found until the dialog is bound again.
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    context.startActivity(enableBtIntent)
                    Toast.makeText(context, R.string.error_bluetooth_was_not_enabled, Toast.LENGTH_LONG).show()
                }
            }
        }
        val flavor: String = "BLE:$deviceType"
        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensor, flavor)
        // Called even when leScanner is null; scanLeDevice sets scanning and returns without
        // scanning.
        scanLeDevice(true)
    }

    override fun onDialogClosed(_isVisibleToUser: Boolean) {
        // scanning may be true with no scanner, for example when permission is missing;
        // scanLeDevice(false) then returns at the null check.
        if (scanning) {
            scanning = false
            scanLeDevice(false)
        }

        // persist device selection
        if (_isVisibleToUser) {
            // With nothing saved, originalDeviceNr is "---", so any selection made in the dialog
            // differs from it and is persisted.
            if (originalDeviceNr != deviceNr) {
                this.persistDevice()
            }
        }
    }

    fun persistDevice() {
        val device: BleDevice = BleDevice.parse(deviceNr)
        val address: String? = device.address
        // only a device with a valid MAC address is stored
        if (address != null) {
            // Only an address matching MAC_PATTERN is saved, and callChangeListener can still veto
            // the new value.
            if (BleDevice.MAC_PATTERN.matcher(address).matches()) {
                if (getPreference().callChangeListener(deviceNr)) {
                    val blePreference = getPreference() as BleDevicePreference
                    blePreference.setDeviceNr(deviceNr)
                }
            }
        }
    }

    fun scanLeDevice(enable: Boolean) {
        try {
            if (enable) {
                // Set before the scanner null check, so the flag reads true even when no scan
                // actually starts.
                scanning = true
                val scanner: BluetoothLeScanner = leScanner ?: return
                val filters = ArrayList<ScanFilter>()
                val filter: ScanFilter = v.scanFilter(deviceType)
                filters.add(filter)
                // Created once and kept, so stopScan gets the same instance that startScan
                // registered; the scan is matched by its callback.
                if (scanCallback == null) {
                    scanCallback = SensorScanCallback(this)
                }
                scanner.startScan(filters, v.scanSettings(), scanCallback)
            } else {
                scanning = false
                val scanner: BluetoothLeScanner = leScanner ?: return
                if (scanCallback == null) {
                    scanCallback = SensorScanCallback(this)
                }
                scanner.stopScan(scanCallback)
            }
        } catch (e: Exception) {
            Log.e("sample-BleDP", "scanLeDevice enable=$enable failed; e=$e")
        }
    }


    class DeviceAdapter(
        @JvmField val listener: (BleDevice) -> Unit,
        val iconRes: Int
    ) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {
        @JvmField var devices = ArrayList<BleDevice>()

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // Guards against a position past the current list size.
            if (position < itemCount) {
                val device = devices[position]
                holder.icon.setImageResource(iconRes)
                // Devices without an advertised name show "Unknown".
                holder.deviceName.text = device.name ?: "Unknown"
                holder.deviceAddress.text = device.address
                // A fresh listener on each bind carries this row's device, the adapter and the
                // position.
                holder.itemView.setOnClickListener(DeviceClickListener(device, this, position))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
            return DeviceViewHolder(view)
        }

        inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = itemView.findViewById<ImageView>(R.id.icon)!!
            val deviceName: TextView = itemView.findViewById<TextView>(R.id.device_name)!!
            val deviceAddress: TextView = itemView.findViewById<TextView>(R.id.device_address)!!
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(deviceType: String): BleScanFragment {
            val args = Bundle()
            // PreferenceDialogFragmentCompat reads the "key" argument to find the preference that
            // getPreference returns.
            args.putString("key", deviceType)
            val fragment = BleScanFragment()
            fragment.setArguments(args)
            return fragment
        }

        fun handleDeviceSelected(scan: BleScanFragment, device: BleDevice) {
            // Stores the device as its tab string, then saves it right away, before the dialog
            // closes.
            scan.deviceNr = device.toTabString()
            scan.persistDevice()
            scan.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
