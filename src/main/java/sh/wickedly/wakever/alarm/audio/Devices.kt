package sh.wickedly.wakever.alarm.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager

// Finds the Bluetooth A2DP output device with the given address.

fun AudioManager.bluetoothOutput(address: String, name: String? = null): AudioDeviceInfo? =
    getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { device ->
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP &&
            device.address.equals(address, ignoreCase = true)
    }
