/*
 * Contract for a panel view: set up from any arguments, refresh part of the view, and clear
 * recorded keys.
 */
package com.briririo.remote.been;

public interface RemotePanel
{
	public void initView(Object... objects);
	public void refreshPartView();
	public void onKeyRecordClear();
}
