/*
 * Lock state of a device, which DeviceMonitor sets from the lock character in a probe reply.
 */
package com.briririo.remote.been;

public enum DeviceLockStatus
{
	LOCK,UNLOCK;
}
