/*
 * Names the three timing kinds REALTIME, TIMGING and DELAY.
 */
package com.briririo.remote.been;

public enum TimeType
{
	REALTIME,TIMGING, DELAY;
}
