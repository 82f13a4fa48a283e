/*
 * Network state of a device; DeviceMonitor moves OFFLINE and WAN_CONNECTED devices to
 * LAN_CONNECTED.
 */
package com.briririo.remote.been;

public enum DeviceNetStatus
{
	NEW,OFFLINE,LAN_CONNECTED,WAN_CONNECTED;
}
