/*
 * Plain data holder for one remote: its ID, name, type, icon, a position number and the ID of the
 * device that owns it, read and written only through getters and setters.
 */
package com.briririo.remote.been;

public class RemoteItem
{
	//遥控器
	private String remoteID, remoteName, remoteType, remoteIcon, ownerDeviceID;
	private int remotePosition;
	
	/**
	 * The no-argument form leaves every string null and remotePosition at 0.
	 */
	public RemoteItem()
	{
	}

	/**
	 * Fills all six fields; remoteID comes first and ownerDeviceID last, after the int position.
	 */
	public RemoteItem(String remoteID,String remoteName, String remoteType, String remoteIcon, int remotePosition,
			String ownerDeviceID)
	{
		this.remoteID=remoteID;
		this.remoteName = remoteName;
		this.remoteType = remoteType;
		this.remoteIcon = remoteIcon;
		this.remotePosition = remotePosition;
		this.ownerDeviceID = ownerDeviceID;
	}
	
	public String getRemoteID()
	{
		return remoteID;
	}

	public void setRemoteID(String remoteID)
	{
		this.remoteID = remoteID;
	}

	public String getRemoteName()
	{
		return remoteName;
	}

	public void setRemoteName(String remoteName)
	{
		this.remoteName = remoteName;
	}

	public String getRemoteType()
	{
		return remoteType;
	}

	public void setRemoteType(String remoteType)
	{
		this.remoteType = remoteType;
	}

	public String getRemoteIcon()
	{
		return remoteIcon;
	}

	public void setRemoteIcon(String remoteIcon)
	{
		this.remoteIcon = remoteIcon;
	}

	public int getRemotePosition()
	{
		return remotePosition;
	}

	public void setRemotePosition(int remotePosition)
	{
		this.remotePosition = remotePosition;
	}

	public String getOwnerDeviceID()
	{
		return ownerDeviceID;
	}

	public void setOwnerDeviceID(String ownerDeviceID)
	{
		this.ownerDeviceID = ownerDeviceID;
	}


}
