/*
 * Plain holder for one stored box: its icon, display name, type, box id, IP, network status and
 * lock status. Each field is read and written through a getter and setter pair, none of which
 * check their input.
 */
package com.briririo.remote.been;

public class DeviceItem
{
	/**
	 * icon holds either a full drawable resource name or a picture file path, as the tests store
	 * it; ip is set by neither constructor, so it stays null until setIp is called.
	 */
	private String icon, name, deviceID, ip;
	private DeviceType type;
	private DeviceNetStatus netStatus;
	private DeviceLockStatus lockStatus;

	public DeviceItem()
	{
	}

	public DeviceItem(String icon, String name, DeviceType type, String deviceID, DeviceNetStatus netStatus,
			DeviceLockStatus lockStatus)
	{
		this.icon = icon;
		this.name = name;
		this.type = type;
		this.deviceID = deviceID;
		this.netStatus = netStatus;
		this.lockStatus = lockStatus;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public DeviceType getType()
	{
		return type;
	}

	public void setType(DeviceType type)
	{
		this.type = type;
	}

	public DeviceNetStatus getNetStatus()
	{
		return netStatus;
	}

	public void setNetStatus(DeviceNetStatus netStatus)
	{
		this.netStatus = netStatus;
	}

	public DeviceLockStatus getLockStatus()
	{
		return lockStatus;
	}

	public void setLockStatus(DeviceLockStatus lockStatus)
	{
		this.lockStatus = lockStatus;
	}
}
