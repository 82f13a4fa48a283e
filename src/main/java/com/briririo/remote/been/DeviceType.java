/*
 * The three device kinds that DeviceMonitor matches against the mode character in a reply.
 */
package com.briririo.remote.been;

public enum DeviceType
{
	REMOTE,
	SOCKET,
	AIR_CLEANER,
}
