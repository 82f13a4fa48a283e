/*
 * Holds the settings of one key: a tag, the device and remote it belongs to, a display name and
 * icon, a start position stored with a screen width and height, a combination-key flag, and up to
 * six key codes with five delays. It only stores and returns values, and nothing here checks that
 * the fields agree with each other, for example whether keyCode2 onward are set only when
 * isCombinationKey is true.
 */
package com.briririo.remote.been;

public class KeyItem
{
	/**
	 * Strings not passed to a constructor stay null; the partial constructors fill only the tag,
	 * the owners, and then either the name or the flag with the first code.
	 */
	private String name, icon, ownerDevice, ownerRemote, keyCode1, keyCode2,keyCode3, keyCode4,keyCode5, keyCode6;
	private boolean isCombinationKey;
	/**
	 * In the full constructor each delayN follows keyCodeN and comes before the next code, so
	 * there is one delay fewer than codes; ints that are not set stay 0.
	 */
	private int startX, startY,delay1,delay2,delay3,delay4,delay5;
	/**
	 * Kept next to startX and startY; no conversion between position and screen size happens in
	 * this class.
	 */
	private int screenWidth, screenHeight;
	private String tag;

	/**
	 * Leaves every field at its default (null strings, 0 ints, false flag), so callers must fill
	 * it through the setters.
	 */
	public KeyItem()
	{
	}

	/**
	 * For a plain named key: isCombinationKey stays false and no key code is set.
	 */
	public KeyItem(String tag, String ownerDevice, String ownerRemote, String name)
	{
		this.tag = tag;
		this.ownerDevice = ownerDevice;
		this.ownerRemote = ownerRemote;
		this.name = name;
	}

	/**
	 * Sets only the flag, so name and all key codes stay null.
	 */
	public KeyItem(String tag, String ownerDevice, String ownerRemote, boolean isCombinationKey)
	{
		this.tag = tag;
		this.ownerDevice = ownerDevice;
		this.ownerRemote = ownerRemote;
		this.isCombinationKey = isCombinationKey;
	}

	/**
	 * Adds the first key code, but name stays null.
	 */
	public KeyItem(String tag, String ownerDevice, String ownerRemote, boolean isCombinationKey, String keyCode1)
	{
		this.tag = tag;
		this.ownerDevice = ownerDevice;
		this.ownerRemote = ownerRemote;
		this.isCombinationKey = isCombinationKey;
		this.keyCode1 = keyCode1;
	}

	/**
	 * Same as the previous constructor, plus a name.
	 */
	public KeyItem(String tag, String ownerDevice, String ownerRemote, boolean isCombinationKey, String keyCode1, String name)
	{
		this.tag = tag;
		this.ownerDevice = ownerDevice;
		this.ownerRemote = ownerRemote;
		this.isCombinationKey = isCombinationKey;
		this.keyCode1 = keyCode1;
		this.name = name;
	}
	/**
	 * Sets every field; the parameters alternate code and delay from keyCode1/delay1 through
	 * keyCode5/delay5 and end with keyCode6, so two swapped ints or strings would still compile.
	 */
	public KeyItem(String tag, String ownerDevice, String ownerRemote, String name, String icon, int screenWidth,
			int screenHeight, int startX, int startY, boolean isCombinationKey, String keyCode1,int delay1, String keyCode2,int delay2,
			String keyCode3,int delay3, String keyCode4,int delay4, String keyCode5,int delay5, String keyCode6)
	{
		this.tag = tag;
		this.ownerDevice = ownerDevice;
		this.ownerRemote = ownerRemote;
		this.name = name;
		this.icon = icon;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.startX = startX;
		this.startY = startY;
		this.isCombinationKey = isCombinationKey;
		this.keyCode1 = keyCode1;
		this.delay1=delay1;
		this.keyCode2 = keyCode2;
		this.delay2=delay2;
		this.keyCode3 = keyCode3;
		this.delay3=delay3;
		this.keyCode4 = keyCode4;
		this.delay4=delay4;
		this.keyCode5 = keyCode5;
		this.delay5=delay5;
		this.keyCode6 = keyCode6;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getOwnerDevice()
	{
		return ownerDevice;
	}

	public void setOwnerDevice(String ownerDevice)
	{
		this.ownerDevice = ownerDevice;
	}

	public String getOwnerRemote()
	{
		return ownerRemote;
	}

	public void setOwnerRemote(String ownerRemote)
	{
		this.ownerRemote = ownerRemote;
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

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}

	public int getStartX()
	{
		return startX;
	}

	public void setStartX(int startX)
	{
		this.startX = startX;
	}

	public int getStartY()
	{
		return startY;
	}

	public void setStartY(int startY)
	{
		this.startY = startY;
	}

	/**
	 * Follows boolean bean naming: the getter is isCombinationKey() and the setter is
	 * setCombinationKey(), and both use the isCombinationKey field.
	 */
	public boolean isCombinationKey()
	{
		return isCombinationKey;
	}

	public void setCombinationKey(boolean isCombinationKey)
	{
		this.isCombinationKey = isCombinationKey;
	}

	public String getKeyCode1()
	{
		return keyCode1;
	}

	public void setKeyCode1(String keyCode1)
	{
		this.keyCode1 = keyCode1;
	}

	public int getDelay1()
	{
		return delay1;
	}

	public void setDelay1(int delay1)
	{
		this.delay1 = delay1;
	}

	public String getKeyCode2()
	{
		return keyCode2;
	}

	public void setKeyCode2(String keyCode2)
	{
		this.keyCode2 = keyCode2;
	}

	public int getDelay2()
	{
		return delay2;
	}

	public void setDelay2(int delay2)
	{
		this.delay2 = delay2;
	}

	public String getKeyCode3()
	{
		return keyCode3;
	}

	public void setKeyCode3(String keyCode3)
	{
		this.keyCode3 = keyCode3;
	}

	public int getDelay3()
	{
		return delay3;
	}

	public void setDelay3(int delay3)
	{
		this.delay3 = delay3;
	}

	public String getKeyCode4()
	{
		return keyCode4;
	}

	public void setKeyCode4(String keyCode4)
	{
		this.keyCode4 = keyCode4;
	}

	public int getDelay4()
	{
		return delay4;
	}

	public void setDelay4(int delay4)
	{
		this.delay4 = delay4;
	}

	public String getKeyCode5()
	{
		return keyCode5;
	}

	public void setKeyCode5(String keyCode5)
	{
		this.keyCode5 = keyCode5;
	}

	public int getDelay5()
	{
		return delay5;
	}

	public void setDelay5(int delay5)
	{
		this.delay5 = delay5;
	}

	public String getKeyCode6()
	{
		return keyCode6;
	}

	public void setKeyCode6(String keyCode6)
	{
		this.keyCode6 = keyCode6;
	}



}
