/*
 * An empty class with no fields or methods.
 */
package com.briririo.remote.been;

public class NetworkTask
{
}
