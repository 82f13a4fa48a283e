/*
 * Mutable description of one socket task: a time of day, a remaining time, a TimeType, the on or
 * off state to apply and one flag per weekday. With the no-argument constructor every field starts
 * at zero, false or null, and each is changed only through its own setter, none of which check
 * ranges.
 */
package com.briririo.remote.been;

public class SocketTask
{
	private int hour, minute, remainTime;
	private TimeType timeType;
	private boolean statusOn;
	/**
	 * Seven independent weekday flags, Sunday first; nothing links them, so a task with all seven
	 * false can be built.
	 */
	private boolean sun, mon, tues, wed, thur, fri, sat;

	public SocketTask()
	{
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public int getRemainTime()
	{
		return remainTime;
	}

	public void setRemainTime(int remainTime)
	{
		this.remainTime = remainTime;
	}

	public TimeType getTimeType()
	{
		return timeType;
	}

	public void setTimeType(TimeType timeType)
	{
		this.timeType = timeType;
	}

	public boolean isStatusOn()
	{
		return statusOn;
	}

	public void setStatusOn(boolean statusOn)
	{
		this.statusOn = statusOn;
	}

	public boolean isSun()
	{
		return sun;
	}

	public void setSun(boolean sun)
	{
		this.sun = sun;
	}

	public boolean isMon()
	{
		return mon;
	}

	public void setMon(boolean mon)
	{
		this.mon = mon;
	}

	public boolean isTues()
	{
		return tues;
	}

	public void setTues(boolean tues)
	{
		this.tues = tues;
	}

	public boolean isWed()
	{
		return wed;
	}

	public void setWed(boolean wed)
	{
		this.wed = wed;
	}

	public boolean isThur()
	{
		return thur;
	}

	public void setThur(boolean thur)
	{
		this.thur = thur;
	}

	public boolean isFri()
	{
		return fri;
	}

	public void setFri(boolean fri)
	{
		this.fri = fri;
	}

	public boolean isSat()
	{
		return sat;
	}

	public void setSat(boolean sat)
	{
		this.sat = sat;
	}
}
